package com.alnedor.walktoandroid;

class FetchStartTask implements Runnable {
    final RedeemClickListener listener;

    FetchStartTask(RedeemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Each run starts a separate ChapterFetchThread, which does the database read.
     */
    public void run() {
        new ChapterFetchThread(this).start();
    }
}
