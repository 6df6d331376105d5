/*
 * Main-thread result handler posted by PostChapterAcquiredRunnable. It does the same as
 * ChapterAcquiredMainRunnable but first calls the activity's epic distance info.
 */
package com.alnedor.walktoandroid;

class ChapterAcquiredRunnable implements Runnable {
    final PostChapterAcquiredRunnable postChapterAcquiredRunnable;

    ChapterAcquiredRunnable(PostChapterAcquiredRunnable postChapterAcquiredRunnable) {
        this.postChapterAcquiredRunnable = postChapterAcquiredRunnable;
    }

    @Override
    public void run() {

        // This runs before the dialog call, so the distance info is shown before the acquisition
        // message is requested.
        postChapterAcquiredRunnable.chapterFetchThread.redeemStartTask.redeemClickListener.walkListAdapter.activity.showEpicDistanceInfo();

        // The message always reads "chapter 1", whatever chapter index was fetched.
        postChapterAcquiredRunnable.chapterFetchThread.redeemStartTask.redeemClickListener.walkListAdapter.activity.showDialog("Chapter acquired", postChapterAcquiredRunnable.chapterFetchThread.redeemStartTask.redeemClickListener.walk.name + " chapter 1 added to your walks.", true);
        // Redraws the same cell the redeem click came from, using the cellViews held by the redeem
        // click listener.
        postChapterAcquiredRunnable.chapterFetchThread.redeemStartTask.redeemClickListener.walkListAdapter.activity.updateWalkButtons(postChapterAcquiredRunnable.chapterFetchThread.redeemStartTask.redeemClickListener.walk, postChapterAcquiredRunnable.chapterFetchThread.redeemStartTask.redeemClickListener.cellViews);
    }
}
