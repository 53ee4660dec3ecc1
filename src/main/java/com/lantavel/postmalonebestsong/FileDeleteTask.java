/*
 * Deletes the given paths on a background thread and passes one combined success flag to an
 * optional callback on the main thread.
 */
package com.lantavel.postmalonebestsong;

import android.os.AsyncTask;

import java.io.File;

/**
 * 在后台删除文件，并在主线程上报告结果。
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        // &= keeps trying every path after a failure; the result is true only if all deletions
        // succeed, and true when no paths are given.
        for (String path : paths)
            success &= new File(path).delete();
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null)
            callback.onComplete(success);
    }
}
