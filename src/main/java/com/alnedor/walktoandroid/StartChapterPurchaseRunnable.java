/*
 * Shows the activity's loading indicator and the chapter download message, in the same way as
 * ShowChapterDownloadRunnable, through the fetch thread chain.
 */
package com.alnedor.walktoandroid;

class StartChapterPurchaseRunnable implements Runnable {
    final ChapterFetchThread chapterFetchThread;

    StartChapterPurchaseRunnable(ChapterFetchThread chapterFetchThread) {
        this.chapterFetchThread = chapterFetchThread;
    }

    @Override
    public void run() {
        // Loading comes first so the progress message appears with it.
        chapterFetchThread.redeemStartTask.redeemClickListener.walkListAdapter.activity.showLoading();
        // The null and 50 arguments are passed to showSlowProgressMessage as given.
        chapterFetchThread.redeemStartTask.redeemClickListener.walkListAdapter.activity.showSlowProgressMessage(null, 50, "Downloading Chapter...", false);
    }
}
