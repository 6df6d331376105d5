/*
 * Completion runnable for the start button pulse when the previous chapter has waypoints. It posts
 * the open step to the main looper.
 */
package com.alnedor.walktoandroid;

import android.os.Handler;
import android.os.Looper;

class PostOpenPreviousChapterRunnable implements Runnable {
    final ChapterClickListener chapterClickListener;

    PostOpenPreviousChapterRunnable(ChapterClickListener chapterClickListener) {
        this.chapterClickListener = chapterClickListener;
    }

    @Override
    public void run() {
        // Passes itself so the posted step can reach the walk and the activity.
        new Handler(Looper.getMainLooper()).post(new MainThreadOpenPreviousChapterRunnable(this));
    }
}
