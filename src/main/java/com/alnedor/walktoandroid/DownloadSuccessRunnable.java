/*
 * Success callback given to the progression sync. It queues the loading indicator to be hidden and
 * reloads the activity's walk list.
 */
package com.alnedor.walktoandroid;

import android.os.Handler;
import android.os.Looper;

class DownloadSuccessRunnable implements Runnable {
    final DownloadChapterRunnable downloadChapterRunnable;

    DownloadSuccessRunnable(DownloadChapterRunnable downloadChapterRunnable) {
        this.downloadChapterRunnable = downloadChapterRunnable;
    }

    @Override
    public void run() {
        // Only posted, so the hide runs later on the main looper, after the loadWalks call below
        // has started.
        new Handler(Looper.getMainLooper()).post(new HideDownloadDialogRunnable(this));

        // Called directly on the calling thread with true, passed through as given.
        downloadChapterRunnable.chapterClickListener.walkListAdapter.activity.loadWalks(true);
    }
}
