package com.ixlerel.apk.nuk_project.ALghazali.INS;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread; the callback runs on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        /**
         * @param result true when every file is gone
         */
        void onComplete(boolean result);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (final String path : paths) {
            final File file = new File(path);
            if (!file.delete() && file.exists()) {
                result = false;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (null != callback) {
            callback.onComplete(result);
        }
    }
}
