/*
 * Starts a ChapterFetchThread when run, so the database and network work runs off the calling
 * thread.
 */
package com.alnedor.walktoandroid;

class FetchStartTask implements Runnable {
    final RedeemClickListener redeemClickListener;

    FetchStartTask(RedeemClickListener listener) {
        this.redeemClickListener = listener;
    }

    public void run() {
        new ChapterFetchThread(this).start();
    }
}
