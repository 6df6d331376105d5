/*
 * Main-thread runnable posted by ConfirmPurchaseYesListener just before a billing flow launch. It
 * calls showLoading, so the loading indicator appears while the purchase starts.
 */
package com.alnedor.walktoandroid;

class HideProgressPurchaseRunnable implements Runnable {
    final ConfirmPurchaseYesListener confirmPurchaseYesListener;

    HideProgressPurchaseRunnable(ConfirmPurchaseYesListener confirmPurchaseYesListener) {
        this.confirmPurchaseYesListener = confirmPurchaseYesListener;
    }

    @Override
    public void run() {
        confirmPurchaseYesListener.showPurchaseConfirmRunnable.chapterFetchThread.redeemStartTask.redeemClickListener.walkListAdapter.activity.showLoading();
    }
}
