/*
 * Completion runnable for the start button pulse in ChapterClickListener. It moves the chapter
 * opening onto the main looper.
 */
package com.alnedor.walktoandroid;

import android.os.Handler;
import android.os.Looper;

class PostOpenChapterRunnable implements Runnable {
    final ChapterClickListener chapterClickListener;

    PostOpenChapterRunnable(ChapterClickListener chapterClickListener) {
        this.chapterClickListener = chapterClickListener;
    }

    @Override
    public void run() {
        // Posting means the open runs on the UI thread whatever thread the pulse completes on.
        new Handler(Looper.getMainLooper()).post(new MainThreadOpenChapterRunnable(this));
    }
}
