/*
 * Hand-off that posts ChapterAcquiredMainRunnable to the main looper, so the success dialog and
 * button refresh run on the UI thread.
 */
package com.alnedor.walktoandroid;

import android.os.Handler;
import android.os.Looper;

class PostChapterAcquiredMainRunnable implements Runnable {
    final ChapterFetchThread chapterFetchThread;

    PostChapterAcquiredMainRunnable(ChapterFetchThread chapterFetchThread) {
        this.chapterFetchThread = chapterFetchThread;
    }

    @Override
    public void run() {
        // A new Handler on the main looper is created for each run.
        new Handler(Looper.getMainLooper()).post(new ChapterAcquiredMainRunnable(this));
    }
}
