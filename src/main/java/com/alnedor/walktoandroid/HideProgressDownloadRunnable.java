/*
 * Hides the activity's loading indicator, reaching it through the chapter fetch thread's chain
 * back to the redeem click listener.
 */
package com.alnedor.walktoandroid;

class HideProgressDownloadRunnable implements Runnable {
    final ChapterFetchThread chapterFetchThread;

    HideProgressDownloadRunnable(ChapterFetchThread chapterFetchThread) {
        this.chapterFetchThread = chapterFetchThread;
    }

    @Override
    public void run() {
        chapterFetchThread.redeemStartTask.redeemClickListener.walkListAdapter.activity.hideLoading();

    }
}
