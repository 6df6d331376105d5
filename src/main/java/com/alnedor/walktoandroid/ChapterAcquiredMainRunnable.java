/*
 * Final step of a two-hop hand-off. PostChapterAcquiredMainRunnable posts this to the main looper,
 * where it tells the user the walk gained a chapter and redraws that walk's list cell.
 */
package com.alnedor.walktoandroid;

class ChapterAcquiredMainRunnable implements Runnable {
    final PostChapterAcquiredMainRunnable postChapterAcquiredMainRunnable;

    ChapterAcquiredMainRunnable(PostChapterAcquiredMainRunnable postChapterAcquiredMainRunnable) {
        this.postChapterAcquiredMainRunnable = postChapterAcquiredMainRunnable;
    }

    @Override
    public void run() {
        // The activity, walk and cell views are all reached through the stored chain back to the
        // redeem click listener, and the text always says chapter 1.
        postChapterAcquiredMainRunnable.chapterFetchThread.redeemStartTask.redeemClickListener.walkListAdapter.activity.showDialog("Chapter acquired", postChapterAcquiredMainRunnable.chapterFetchThread.redeemStartTask.redeemClickListener.walk.name + " chapter 1 added to your walks.", true);
        // Runs after the dialog is requested, so the cell's buttons are redrawn for the walk's new
        // state while the dialog is up.
        postChapterAcquiredMainRunnable.chapterFetchThread.redeemStartTask.redeemClickListener.walkListAdapter.activity.updateWalkButtons(postChapterAcquiredMainRunnable.chapterFetchThread.redeemStartTask.redeemClickListener.walk, postChapterAcquiredMainRunnable.chapterFetchThread.redeemStartTask.redeemClickListener.cellViews);
    }
}
