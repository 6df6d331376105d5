/*
 * Hand-off that moves chapter-acquired handling onto the main looper by posting
 * ChapterAcquiredRunnable, which also shows epic distance info.
 */
package com.alnedor.walktoandroid;

import android.os.Handler;
import android.os.Looper;

class PostChapterAcquiredRunnable implements Runnable {
    final ChapterFetchThread chapterFetchThread;

    PostChapterAcquiredRunnable(ChapterFetchThread chapterFetchThread) {
        this.chapterFetchThread = chapterFetchThread;
    }

    @Override
    public void run() {
        // Passes itself so the posted runnable can reach the fetch thread.
        new Handler(Looper.getMainLooper()).post(new ChapterAcquiredRunnable(this));
    }
}
