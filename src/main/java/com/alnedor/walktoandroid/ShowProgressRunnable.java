/*
 * Main-thread step posted by SubscribeClickListener. It makes the activity's subscribe popup
 * layout visible.
 */
package com.alnedor.walktoandroid;

import android.view.View;

class ShowProgressRunnable implements Runnable {
    final SubscribeClickListener subscribeClickListener;

    ShowProgressRunnable(SubscribeClickListener subscribeClickListener) {
        this.subscribeClickListener = subscribeClickListener;
    }

    @Override
    public void run() {
        // Only sets visibility; what the popup shows is set up elsewhere in the activity.
        subscribeClickListener.showPurchaseConfirmRunnable.chapterFetchThread.redeemStartTask.redeemClickListener.walkListAdapter.activity.subscribePopupLayout.setVisibility(View.VISIBLE);
    }
}
