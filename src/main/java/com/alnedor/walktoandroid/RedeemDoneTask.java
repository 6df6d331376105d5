/*
 * Posted by PositiveClickListener once Yes is chosen. On the main looper it shows the loading
 * indicator for the chapter download and cancels the redeem prompt.
 */
package com.alnedor.walktoandroid;

import android.content.DialogInterface;

class RedeemDoneTask implements Runnable {
    final PositiveClickListener clickListener;
    final DialogInterface dialog;

    RedeemDoneTask(PositiveClickListener clickListener, DialogInterface dialog) {
        this.clickListener = clickListener;
        this.dialog = dialog;
    }

   public void run() {
        clickListener.promptTask.fetchThread.redeemStartTask.redeemClickListener.walkListAdapter.activity.showLoading();
        dialog.cancel();
    }
}
