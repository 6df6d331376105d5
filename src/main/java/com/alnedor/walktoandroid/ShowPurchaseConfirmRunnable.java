/*
 * Builds and shows the purchase confirmation dialog for one chapter of a walk. It looks up the
 * chapter price, hides loading and offers Yes and No buttons. A Subscribe button is added only
 * when the user has no subscription. Each button listener keeps this object, so it can reach the
 * fetch thread, the walk and the activity.
 */
package com.alnedor.walktoandroid;

import android.app.AlertDialog;

import com.android.billingclient.api.SkuDetails;

import app.walks.AppStorage;

class ShowPurchaseConfirmRunnable implements Runnable {
    final ChapterFetchThread chapterFetchThread;
    /**
     * Zero-based chapter index; the message shows it plus one.
     */
    final int chapterIndex;

    ShowPurchaseConfirmRunnable(ChapterFetchThread chapterFetchThread, int chapterIndex) {
        this.chapterFetchThread = chapterFetchThread;
        this.chapterIndex = chapterIndex;
    }

    @Override
    public void run() {

        // Stays empty when no product id equals "buy_chapter", so the message then ends with "for
        // ?".
        String priceString = "";

        for (SkuDetails skuDetails : chapterFetchThread.redeemStartTask.redeemClickListener.walkListAdapter.activity.skuDetailsList) {
            // Exact match, unlike the contains check in ConfirmPurchaseYesListener; if several
            // products match, the last one's price wins.
            if (skuDetails.getSku().equals("buy_chapter")) {
                priceString = skuDetails.getPrice();
            }
        }

        // Loading is cleared before the dialog is built, so the dialog is not shown over the
        // indicator.
        chapterFetchThread.redeemStartTask.redeemClickListener.walkListAdapter.activity.hideLoading();

        AlertDialog.Builder builder = new AlertDialog.Builder(chapterFetchThread.redeemStartTask.redeemClickListener.walkListAdapter.activity);
        builder.setTitle("Confirm purchase");

        // Example: index 2 of a walk named Park with price 1.99 reads "buy chapter 3 of Park for
        // 1.99?".
        builder.setMessage("Are you sure you want to buy chapter " + (chapterIndex + 1) + " of " + chapterFetchThread.redeemStartTask.redeemClickListener.walk.name + " for " + priceString + "?")
                .setCancelable(true)
                .setPositiveButton("Yes", new ConfirmPurchaseYesListener(this))
                .setNegativeButton("No", new CancelDialogListener(this))
                ;

        // Subscribers only see Yes and No.
        if (!AppStorage.hasSubscription(chapterFetchThread.redeemStartTask.redeemClickListener.walkListAdapter.activity.getApplicationContext())) {
            // If priceInfo or its second entry is null, the label is just "Subscribe"; otherwise
            // the price follows in parentheses.
            builder.setNeutralButton("Subscribe" + (chapterFetchThread.redeemStartTask.redeemClickListener.walkListAdapter.activity.priceInfo == null || chapterFetchThread.redeemStartTask.redeemClickListener.walkListAdapter.activity.priceInfo[1] == null ? "" : (" (" + chapterFetchThread.redeemStartTask.redeemClickListener.walkListAdapter.activity.priceInfo[1] + ")")), new SubscribeClickListener(this));
        }

        AlertDialog alertDialog = builder.create();

        // Cancelable, so back or an outside tap dismisses it without calling any listener.
        alertDialog.show();

    }
}
