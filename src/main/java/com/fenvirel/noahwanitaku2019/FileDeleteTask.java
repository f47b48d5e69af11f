/*
 * Deletes the given paths on a background thread and passes one combined result to the optional
 * listener on the main thread.
 */
package com.fenvirel.noahwanitaku2019;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and reports whether all of them went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteListener {
        void onResult(boolean succeeded);
    }

    private final DeleteListener listener;

    public FileDeleteTask(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean succeeded = true;
        for (String path : paths) {
            // &= does not short-circuit, so every path is still tried after a failure. No paths
            // gives true; one failed delete out of three gives false.
            succeeded &= new File(path).delete();
        }
        return succeeded;
    }

    @Override
    protected void onPostExecute(Boolean succeeded) {
        if (listener != null) {
            listener.onResult(succeeded);
        }
    }
}
