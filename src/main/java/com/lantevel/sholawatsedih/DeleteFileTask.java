/*
 * Runs one File.delete on an AsyncTask worker and passes its boolean result to a Callback on the
 * main thread.
 */
package com.lantevel.sholawatsedih;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the file params[0] off the main thread and reports the result on it. */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onComplete(boolean result);
    }

    private final Callback callback;

    public DeleteFileTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // Only params[0] is used; false covers a missing file and a failed delete alike.
        return new File(params[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onComplete(result);
    }
}
