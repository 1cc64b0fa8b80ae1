package store.artfine.alwayson.clock.common;

import android.app.Activity;
import android.os.AsyncTask;

/**
 * Runs work off the UI thread and hands its result to callback on the UI thread. The callback is
 * skipped once the task is cancelled or the activity that started it is gone.
 */
public class ThemeApplyTask extends AsyncTask<Void, Void, Boolean> {

    public interface ApplyWork {
        boolean doWork();
    }

    public interface ApplyCallback {
        void onDone(boolean result);
    }

    /**
     * Both work and callback must be set before execute. Otherwise the background step or
     * onPostExecute meets null.
     */
    public ApplyWork work;
    public ApplyCallback callback;
    private Activity activity;
    /**
     * Whether cancelTask may interrupt the work while it runs.
     */
    private boolean interrupt;

    public ThemeApplyTask(Activity activity, boolean interrupt) {
        this.activity = activity;
        this.interrupt = interrupt;
    }

    public void cancelTask() {
        // With true the running thread is interrupted; with false doWork runs to its end. In both
        // cases AsyncTask then skips onPostExecute.
        cancel(interrupt);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return work.doWork();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (activity == null || activity.isDestroyed()) return;
        callback.onDone(result);
    }
}
