/*
 * Decides whether to ask the user to rate the app, shows a five-star dialog after a delay, and
 * sends the answer either to the app's store listing or to an email feedback form. The answer is
 * kept as an int status under key_rating_status in the "settings" preferences file. handleRating
 * reads that status and, if the user was never asked or postponed, posts showRatingDialog on the
 * main looper twenty minutes later. The static handler and runnable track that one pending prompt;
 * cancelPendingPrompt removes it, and each new scheduling call replaces it. Confirming a star
 * count stores 1, Later stores 0 and No stores 2, so only Later lets a later handleRating call
 * schedule the prompt again.
 */
package store.artfine.alwayson.clock.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import store.artfine.alwayson.clock.R;

public class RatingDialog {
    /**
     * These fields are static, so one pending prompt is tracked across all activities; both are
     * null when nothing is scheduled.
     */
    private static Handler handler;
    private static Runnable promptRunnable;

    private enum RatingEvent {
        RATE_MARKET, RATE_MARKET_NO, SEND_MAIL, NO_SEND_MAIL, NOT_WONT, LATER
    }

    /**
     * Returns -1 when the status has never been written.
     */
    public static int getRatingStatus(Context context) {
        return getIntValue(context, "key_rating_status", -1);
    }

    /**
     * Removing the callback before clearing the fields stops an already posted prompt from
     * running. When nothing is pending, the method only resets both fields to null.
     */
    public static void cancelPendingPrompt() {
        if (handler != null && promptRunnable != null) {
            DialogUtils.logWarning("*removeHandler dialog");
            handler.removeCallbacks(promptRunnable);
        }
        handler = null;
        promptRunnable = null;
    }

    public static void handleRating(final Activity activity) {
        DialogUtils.logWarning("handleRating");
        try {
            int status = getRatingStatus(activity);
            // Only status -1 or 0 sets this. Status 1, 2 or any other stored value leaves it
            // false, so no prompt is posted.
            boolean isExpired = false;
            // -1: never shown, 0: postponed, 1: already rated, 2: declined
            switch (status) {
                case -1:
                    DialogUtils.logDebug("++ Отзыв: показать диалог - не вызывался");
                    isExpired = true;
                    break;
                case 1:
                    DialogUtils.logDebug("++ Отзыв: уже отправлен");
                    break;
                case 2:
                    DialogUtils.logDebug("++ Отзыв: не хочет отправлять");
                    break;
                case 0:
                    DialogUtils.logDebug("++ Отзыв: показать диалог - был отложен");
                    isExpired = true;
                    break;
                default:
                    break;
            }
            if (isExpired) {
                // Cancelling first makes a repeated call replace the earlier timer, so several
                // prompts do not stack up.
                cancelPendingPrompt();
                handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(promptRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // The activity is checked when the delay ends, so one that finished during
                        // the wait gets no dialog. The handler already runs on the main looper, so
                        // runOnUiThread runs the body at once.
                        if (activity != null && !activity.isFinishing()) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        showRatingDialog(activity);
                                        DialogUtils.logWarning("*PostDelay: 1200sec");
                                    } catch (Throwable t) {
                                        DialogUtils.logError("*Ошибка при открытии диалога " + t.getMessage());
                                    }
                                }
                            });
                        }
                    }
                }, 1200000L); //20 minutes
            }
        } catch (Throwable t) {
            // Any failure while reading the status or scheduling ends here, so handleRating does
            // not throw to its caller.
            DialogUtils.logError("*Ошибка в рейтинге " + t.getMessage());
            t.printStackTrace();
        }
    }

    public static void setRatingStatus(Context context, int ratingStatus) {
        putIntValue(context, "key_rating_status", ratingStatus);
    }

    private static void putIntValue(Context context, String key, int value) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    private static int getIntValue(Context context, String key, int defValue) {
        return getPrefs(context).getInt(key, defValue);
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static void showRatingDialog(final Activity activity) {
        // The counter gives the five stars the tags 1 to 5 in array order.
        int tag = 1;
        // This is a one-element array so the anonymous listeners can change the chosen rating. It
        // holds -1 until a star is tapped.
        final int[] rating = new int[]{-1};
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppTheme_Dialog);
        builder.setTitle(R.string.rate_title)
                .setView(R.layout.rate_app)
                .setPositiveButton(R.string.rate_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Status 1 is stored whatever the star count, so users who give a low
                        // rating are not asked again either. For example, 4 or 5 stars open the
                        // store dialog and 1 to 3 open the feedback dialog.
                        setRatingStatus(activity, 1);
                        dialog.cancel();
                        if (rating[0] > 3) {
                            showMarketDialog(activity, rating[0]);
                        } else {
                            showFeedbackDialog(activity, rating[0]);
                        }
                    }
                })
                .setNeutralButton(R.string.rate_later, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Storing 0 lets the next handleRating call schedule the prompt again.
                        setRatingStatus(activity, 0);
                        onRatingEvent(RatingEvent.LATER, -10);
                    }
                })
                .setNegativeButton(R.string.rate_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Storing 2 means handleRating never schedules the prompt again.
                        setRatingStatus(activity, 2);
                        onRatingEvent(RatingEvent.NOT_WONT, -13);
                    }
                });
        AlertDialog ad = builder.create();
        // The stars and buttons are looked up after show, because the AlertDialog builds its
        // content only when shown; before that, getButton returns null.
        ad.show();
        final ImageView[] stars = {(ImageView) ad.findViewById(R.id.ivStarOne), (ImageView) ad.findViewById(R.id.ivStarTwo),
                (ImageView) ad.findViewById(R.id.ivStarThree), (ImageView) ad.findViewById(R.id.ivStarFour),
                (ImageView) ad.findViewById(R.id.ivStarFive)};
        // the confirm button stays hidden until a star is picked
        final Button okButton = ad.getButton(AlertDialog.BUTTON_POSITIVE);
        // Hiding OK until a star is tapped means the OK handler always sees a rating from 1 to 5,
        // never -1.
        okButton.setVisibility(View.INVISIBLE);
        for (ImageView star : stars) {
            star.setTag(tag);
            star.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // For example, tapping the third star reads tag 3, so rating becomes 3 and
                    // starRes becomes star3.
                    rating[0] = (Integer) v.getTag();
                    int starRes;
                    switch (rating[0]) {
                        case 1:
                            starRes = R.drawable.star1;
                            break;
                        case 2:
                            starRes = R.drawable.star2;
                            break;
                        case 3:
                            starRes = R.drawable.star3;
                            break;
                        case 4:
                            starRes = R.drawable.star4;
                            break;
                        case 5:
                            starRes = R.drawable.star5;
                            break;
                        // Only tags 1 to 5 are set above, so the stars never reach this branch.
                        default:
                            starRes = -1;
                            break;
                    }
                    // Stars below index rating[0] get the drawable for that count and the rest get
                    // star0. With 3, stars 0 to 2 show star3 and stars 3 and 4 show star0, so
                    // choosing a lower star also clears the higher ones.
                    Drawable filled = v.getResources().getDrawable(starRes);
                    Drawable empty = v.getResources().getDrawable(R.drawable.star0);
                    for (int i = 0; i < rating[0]; i++) {
                        stars[i].setImageDrawable(filled);
                    }
                    for (int i = rating[0]; i < stars.length; i++) {
                        stars[i].setImageDrawable(empty);
                    }
                    okButton.setVisibility(View.VISIBLE);
                }
            });
            tag++;
        }
    }

    private static void onRatingEvent(RatingEvent event, int r) {
        switch (event) {
            case RATE_MARKET:
                break;
            case RATE_MARKET_NO:
                break;
            case SEND_MAIL:
                break;
            case NO_SEND_MAIL:
                break;
            case NOT_WONT:
                break;
            case LATER:
                break;
        }
    }

    /**
     * Shows a picture with a confirm button that opens this app's listing through the market URI
     * scheme. If no installed app handles that scheme, ActivityNotFoundException is caught and the
     * store's web page is opened instead.
     */
    private static void showMarketDialog(final Activity activity, final int r) {
        ImageView iv = new ImageView(activity);
        iv.setImageDrawable(activity.getResources().getDrawable(R.drawable.happy));
        // Only the top gets padding, 20 pixels, which separates the picture from the title.
        iv.setPadding(0, 20, 0, 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppTheme_Dialog);
        builder.setTitle(R.string.rate_title_main)
                .setView(iv)
                .setPositiveButton(R.string.rate_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        final String appPackageName = activity.getPackageName();
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                        onRatingEvent(RatingEvent.RATE_MARKET, r);
                    }
                })
                .setNegativeButton(R.string.rate_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onRatingEvent(RatingEvent.RATE_MARKET_NO, r);
                    }
                });
        AlertDialog ad = builder.create();
        ad.show();
    }

    /**
     * Shows a picture and a contact message. Sending opens a chooser limited to apps that handle
     * mailto, with a subject that holds the star count, the SDK level and the device name, and a
     * body taken from a string resource.
     */
    private static void showFeedbackDialog(final Activity activity, final int r) {
        ImageView iv = new ImageView(activity);
        iv.setImageDrawable(activity.getResources().getDrawable(R.drawable.sad));
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppTheme_Dialog);
        builder.setTitle(R.string.rate_feedback)
                .setMessage(R.string.contact_us)
                .setView(iv)
                .setPositiveButton(R.string.rate_send, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@mail.example", null));
                        email.putExtra(Intent.EXTRA_SUBJECT, "review " + r + " star " + Build.VERSION.SDK_INT + ' ' + Build.DEVICE + " 1.0.7");
                        email.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.rate_text_email));
                        activity.startActivity(Intent.createChooser(email, "Select applications to send feedback"));
                        onRatingEvent(RatingEvent.SEND_MAIL, r);
                    }
                })
                .setNegativeButton(R.string.rate_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onRatingEvent(RatingEvent.NO_SEND_MAIL, r);
                    }
                });
        AlertDialog ad = builder.create();
        ad.show();
    }

}
