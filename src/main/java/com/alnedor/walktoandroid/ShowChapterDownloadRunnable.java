/*
 * Shows the loading indicator and then a download progress message, using the activity reached
 * through the fetch thread chain.
 */
package com.alnedor.walktoandroid;

class ShowChapterDownloadRunnable implements Runnable {
    final ChapterFetchThread chapterFetchThread;

    ShowChapterDownloadRunnable(ChapterFetchThread chapterFetchThread) {
        this.chapterFetchThread = chapterFetchThread;
    }

    @Override
    public void run() {
        // Loading is shown first so the progress message appears alongside it.
        chapterFetchThread.redeemStartTask.redeemClickListener.walkListAdapter.activity.showLoading();
        // The arguments are identical to StartChapterPurchaseRunnable's call.
        chapterFetchThread.redeemStartTask.redeemClickListener.walkListAdapter.activity.showSlowProgressMessage(null, 50, "Downloading Chapter...", false);
    }
}
