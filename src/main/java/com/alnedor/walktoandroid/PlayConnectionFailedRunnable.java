/*
 * Main-thread dialog posted when Yes is tapped while billing is not ready or the stored uid is
 * empty.
 */
package com.alnedor.walktoandroid;

class PlayConnectionFailedRunnable implements Runnable {
    final ConfirmPurchaseYesListener confirmPurchaseYesListener;

    PlayConnectionFailedRunnable(ConfirmPurchaseYesListener confirmPurchaseYesListener) {
        this.confirmPurchaseYesListener = confirmPurchaseYesListener;
    }

    @Override
    public void run() {
        // The activity is reached through the listener, then the confirm runnable, then the fetch
        // thread chain.
        confirmPurchaseYesListener.showPurchaseConfirmRunnable.chapterFetchThread.redeemStartTask.redeemClickListener.walkListAdapter.activity.showDialog("Connection failed", "Could not connect to Google Play. Please check your internet connection", true);
    }
}
