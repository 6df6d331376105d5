/*
 * Main-thread step posted by PostOpenPreviousChapterRunnable. It is used when the previous chapter
 * already has waypoints, and it shows loading before finishing with the walk.
 */
package com.alnedor.walktoandroid;

class MainThreadOpenPreviousChapterRunnable implements Runnable {
    final PostOpenPreviousChapterRunnable postOpenPreviousChapterRunnable;

    MainThreadOpenPreviousChapterRunnable(PostOpenPreviousChapterRunnable postOpenPreviousChapterRunnable) {
        this.postOpenPreviousChapterRunnable = postOpenPreviousChapterRunnable;
    }

    @Override
    public void run() {
        postOpenPreviousChapterRunnable.chapterClickListener.walkListAdapter.activity.showLoading();
        // Makes the same call with the same argument as MainThreadOpenChapterRunnable, so which
        // chapter opens is not decided in this class.
        postOpenPreviousChapterRunnable.chapterClickListener.walkListAdapter.activity.finishWithWalk(postOpenPreviousChapterRunnable.chapterClickListener.walk.walkId);
    }
}
