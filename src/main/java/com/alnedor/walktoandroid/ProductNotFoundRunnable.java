/*
 * Main-thread dialog posted by ConfirmPurchaseYesListener when no matching product was found or
 * the last billing launch did not report OK.
 */
package com.alnedor.walktoandroid;

class ProductNotFoundRunnable implements Runnable {
    final ConfirmPurchaseYesListener confirmPurchaseYesListener;

    ProductNotFoundRunnable(ConfirmPurchaseYesListener confirmPurchaseYesListener) {
        this.confirmPurchaseYesListener = confirmPurchaseYesListener;
    }

    @Override
    public void run() {
        // The same dialog text covers both causes, so the user cannot tell them apart from it.
        confirmPurchaseYesListener.showPurchaseConfirmRunnable.chapterFetchThread.redeemStartTask.redeemClickListener.walkListAdapter.activity.showDialog("Failed to load product", "Could not find that product, please check your internet connection and try again later.", true);
    }
}
