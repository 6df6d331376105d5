/*
 * Hand-off that posts DownloadErrorRunnable to the main looper so the download error dialog is
 * shown from the UI thread.
 */
package com.alnedor.walktoandroid;

import android.os.Handler;
import android.os.Looper;

class PostDownloadErrorRunnable implements Runnable {
    final ChapterFetchThread chapterFetchThread;

    PostDownloadErrorRunnable(ChapterFetchThread chapterFetchThread) {
        this.chapterFetchThread = chapterFetchThread;
    }

    @Override
    public void run() {
        // Passes itself so the error runnable can reach the fetch thread.
        new Handler(Looper.getMainLooper()).post(new DownloadErrorRunnable(this));
    }
}
