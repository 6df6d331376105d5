/*
 * Handles the Yes button of the purchase confirmation dialog. It needs billing to be ready and a
 * stored uid that is not empty. Then it launches a billing flow for each product whose id contains
 * "buy_chapter", tagging it with hashed account and walk ids. It falls back to a failure dialog
 * when no product matches or the last launch did not report OK. Otherwise it reports a Play
 * connection failure and asks the activity to reconnect billing.
 */
package com.alnedor.walktoandroid;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetails;

import app.walks.AppStorage;

class ConfirmPurchaseYesListener implements DialogInterface.OnClickListener {
    final ShowPurchaseConfirmRunnable showPurchaseConfirmRunnable;

    ConfirmPurchaseYesListener(ShowPurchaseConfirmRunnable showPurchaseConfirmRunnable) {
        this.showPurchaseConfirmRunnable = showPurchaseConfirmRunnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {

        // Both conditions must hold, so an empty uid takes the same else branch as billing not
        // being ready.
        if (showPurchaseConfirmRunnable.chapterFetchThread.redeemStartTask.redeemClickListener.walkListAdapter.activity.billingReady && !AppStorage.getUid(showPurchaseConfirmRunnable.chapterFetchThread.redeemStartTask.redeemClickListener.walkListAdapter.activity.getApplicationContext()).equals("")) {
            // billing response code ERROR until a flow is launched
            int responseCode = 6;

            // Stays false when skuDetailsList has no matching entry, for example an empty list,
            // and that leads to the product-not-found dialog below.
            boolean foundSku = false;

            for (SkuDetails skuDetails : showPurchaseConfirmRunnable.chapterFetchThread.redeemStartTask.redeemClickListener.walkListAdapter.activity.skuDetailsList) {
                // This is a substring match, so every product id containing the text launches its
                // own flow, and responseCode keeps only the last launch's result.
                if (skuDetails.getSku().contains("buy_chapter")) {
                    // HideProgressPurchaseRunnable calls showLoading, so this queues the loading
                    // indicator on the main thread before the flow is launched.
                    new Handler(Looper.getMainLooper()).post(new HideProgressPurchaseRunnable(this));

                    // Account and profile ids are SHA-256 hex digests of the uid and the walk id,
                    // so the raw values are not passed to the billing library.
                    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                            .setObfuscatedAccountId(AppStorage.sha256Hex(AppStorage.getUid(showPurchaseConfirmRunnable.chapterFetchThread.redeemStartTask.redeemClickListener.walkListAdapter.activity.getApplicationContext())))
                            .setObfuscatedProfileId(AppStorage.sha256Hex(showPurchaseConfirmRunnable.chapterFetchThread.redeemStartTask.redeemClickListener.walk.walkId))
                            .setSkuDetails(skuDetails)
                            .build();

                    // The activity is passed as the host for the billing UI. The numeric response
                    // code replaces the initial 6.
                    responseCode = showPurchaseConfirmRunnable.chapterFetchThread.redeemStartTask.redeemClickListener.walkListAdapter.activity.billingClient.launchBillingFlow(showPurchaseConfirmRunnable.chapterFetchThread.redeemStartTask.redeemClickListener.walkListAdapter.activity, flowParams).getResponseCode();

                    // Set even when the launch returned an error code; the activity reads this
                    // flag outside this listener.
                    showPurchaseConfirmRunnable.chapterFetchThread.redeemStartTask.redeemClickListener.walkListAdapter.activity.awaitingPurchase = true;
                    foundSku = true;
                }
            }

            // 0 is the billing response code OK
            if (!foundSku || responseCode != 0) {
                // Example: one match whose launch returns 0 skips this; no match leaves
                // responseCode at 6 and foundSku false, so the dialog is posted.
                new Handler(Looper.getMainLooper()).post(new ProductNotFoundRunnable(this));
            }
        }
        else {
            // Posted to the main looper because the dialog must be shown on the UI thread.
            new Handler(Looper.getMainLooper()).post(new PlayConnectionFailedRunnable(this));
            // Retries the billing connection, so a later Yes tap can find billingReady true.
            showPurchaseConfirmRunnable.chapterFetchThread.redeemStartTask.redeemClickListener.walkListAdapter.activity.connectBilling();
        }
    }
}
