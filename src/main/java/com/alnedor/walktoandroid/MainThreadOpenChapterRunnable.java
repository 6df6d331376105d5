/*
 * Main-thread step posted by PostOpenChapterRunnable after the start button pulse. It shows
 * loading and then ends the activity with the chosen walk.
 */
package com.alnedor.walktoandroid;

class MainThreadOpenChapterRunnable implements Runnable {
    final PostOpenChapterRunnable postOpenChapterRunnable;

    MainThreadOpenChapterRunnable(PostOpenChapterRunnable postOpenChapterRunnable) {
        this.postOpenChapterRunnable = postOpenChapterRunnable;
    }

    @Override
    public void run() {
        postOpenChapterRunnable.chapterClickListener.walkListAdapter.activity.showLoading();
        // Only the walk id is handed back; the chapter to play is not chosen here.
        postOpenChapterRunnable.chapterClickListener.walkListAdapter.activity.finishWithWalk(postOpenChapterRunnable.chapterClickListener.walk.walkId);
    }
}
