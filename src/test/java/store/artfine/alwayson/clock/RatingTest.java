/*
 * Drives the app's rating prompt through Robolectric and checks what each choice saves and starts.
 * A test either waits on the clock screen until the prompt appears or shows it directly, then taps
 * stars and dialog buttons. Each test checks the saved rating status or the intent that is
 * started. The helpers always act on the most recent AlertDialog, so each step works on whichever
 * dialog was shown last. press calls idle after every click, so the next dialog or started
 * activity is ready to check.
 */
package store.artfine.alwayson.clock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import store.artfine.alwayson.clock.activity.MainActivity;
import store.artfine.alwayson.clock.common.RatingDialog;

public class RatingTest extends AppTest {

    /**
     * Returns null until some AlertDialog has been shown in the test, which the first test relies
     * on.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static CharSequence title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle();
    }

    /** Taps a star, then the OK button that the tap shows. */
    private static void rate(int star) {
        AlertDialog stars = dialog();
        stars.findViewById(star).performClick();
        // The OK button starts out invisible, so seeing it here proves the star tap was handled
        // before OK is pressed.
        assertEquals(View.VISIBLE, stars.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        press(AlertDialog.BUTTON_POSITIVE);
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    @Test
    public void afterTwentyMinutesTheStarsLeadHighRatingsToTheStore() {
        MainActivity activity = startClock();
        // Waiting one second short of 20 minutes shows no dialog, and the one extra second brings
        // it, so the prompt comes at 20 minutes exactly.
        wait(Duration.ofMinutes(20).minusSeconds(1));
        assertEquals(null, dialog());
        wait(Duration.ofSeconds(1));
        assertEquals("Rate the app", title(dialog()).toString());
        assertEquals(View.INVISIBLE, dialog().getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());

        rate(R.id.ivStarFour);
        // Four stars save status 1, and a further OK press starts the market link for the app's
        // own package.
        assertEquals(1, RatingDialog.getRatingStatus(app));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=store.artfine.alwayson.clock", nextStarted(activity).getDataString());
    }

    @Test
    public void lowRatingsLeadToTheFeedbackMail() {
        MainActivity activity = startClock();
        // Shows the prompt at once instead of waiting out the 20 minutes.
        RatingDialog.showRatingDialog(activity);
        rate(R.id.ivStarThree);
        assertEquals("Tell us what to improve", title(dialog()).toString());
        press(AlertDialog.BUTTON_POSITIVE);
        // The started intent carries the mail intent in EXTRA_INTENT, and the checks below apply
        // to that inner intent.
        Intent mail = nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
    }

    /** Starts the clock with that rating status and tells whether the prompt comes 20 minutes on. */
    private boolean prompts(int status) {
        RatingDialog.setRatingStatus(app, status);
        // The latest dialog stays the same object until a new one is shown, so an identity check
        // after the wait tells whether a prompt came.
        AlertDialog before = dialog();
        startClock();
        wait(Duration.ofMinutes(20));
        return dialog() != before;
    }

    @Test
    public void laterRepeatsThePromptWhileRatedOrNoStopsIt() {
        // Status -1 prompts, and Later (neutral) saves 0, which prompts again. No (negative) saves
        // 2, and neither 2 nor the rated status 1 brings a prompt.
        assertEquals(true, prompts(-1));
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(0, RatingDialog.getRatingStatus(app));
        assertEquals(true, prompts(0));
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, RatingDialog.getRatingStatus(app));
        assertEquals(false, prompts(2));
        assertEquals(false, prompts(1));
    }
}
