/*
 * Main-thread failure handler posted by PostChapterDownloadFailedRunnable. It shows a dialog
 * asking the user to check their connection.
 */
package com.alnedor.walktoandroid;

class ChapterDownloadFailedRunnable implements Runnable {
    final PostChapterDownloadFailedRunnable postChapterDownloadFailedRunnable;

    ChapterDownloadFailedRunnable(PostChapterDownloadFailedRunnable postChapterDownloadFailedRunnable) {
        this.postChapterDownloadFailedRunnable = postChapterDownloadFailedRunnable;
    }

    @Override
    public void run() {

        // The activity is reached through the chain of stored references back to the redeem click
        // listener.
        postChapterDownloadFailedRunnable.chapterFetchThread.redeemStartTask.redeemClickListener.walkListAdapter.activity.showDialog("Failed to download chapter", "Please check your internet connection", true);
    }
}
