/*
 * Sets the app-wide calculating and updating flags on the main thread, runs the database
 * recalculation in the background, then clears both flags and calls the optional callback, which
 * therefore runs with the flags already false.
 */
package ch.belvanor.ladycycle.task;

import android.content.Context;
import android.os.AsyncTask;

import ch.belvanor.ladycycle.LadyCycle;

/**
 * Rebuilds the cycles from the stored days in the background and then tells the callback.
 */
public class RecalculationTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onRecalculated();
    }

    private final Callback callback;

    public RecalculationTask(Context context, Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        LadyCycle.calculating = true;
        LadyCycle.isUpdating = true;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        LadyCycle.database.recalculate();
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        LadyCycle.calculating = false;
        LadyCycle.isUpdating = false;
        // A null callback is allowed; the flags are still cleared.
        if (callback != null) {
            callback.onRecalculated();
        }
    }
}
