/*
 * Hand-off that posts ChapterDownloadFailedRunnable to the main looper so the failure dialog is
 * shown from the UI thread.
 */
package com.alnedor.walktoandroid;

import android.os.Handler;
import android.os.Looper;

class PostChapterDownloadFailedRunnable implements Runnable {
    final ChapterFetchThread chapterFetchThread;

    PostChapterDownloadFailedRunnable(ChapterFetchThread chapterFetchThread) {
        this.chapterFetchThread = chapterFetchThread;
    }

    @Override
    public void run() {
        // Passes itself so the dialog runnable can reach the fetch thread's activity.
        new Handler(Looper.getMainLooper()).post(new ChapterDownloadFailedRunnable(this));
    }
}
