/*
 * Failure callback given to the progression sync. It hands off to the main looper, where
 * ShowDownloadFailedRunnable clears loading and shows an error.
 */
package com.alnedor.walktoandroid;

import android.os.Handler;
import android.os.Looper;

class DownloadFailureRunnable implements Runnable {
    final DownloadChapterRunnable downloadChapterRunnable;

    DownloadFailureRunnable(DownloadChapterRunnable downloadChapterRunnable) {
        this.downloadChapterRunnable = downloadChapterRunnable;
    }

    @Override
    public void run() {

        // Posting keeps the UI work off whatever thread the sync calls this on.
        new Handler(Looper.getMainLooper()).post(new ShowDownloadFailedRunnable(this));
    }
}
