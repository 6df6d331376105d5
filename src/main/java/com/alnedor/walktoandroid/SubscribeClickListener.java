/*
 * Handles the dialog's Subscribe button by posting a runnable to the main looper that shows the
 * activity's subscribe popup.
 */
package com.alnedor.walktoandroid;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

class SubscribeClickListener implements DialogInterface.OnClickListener {
    final ShowPurchaseConfirmRunnable showPurchaseConfirmRunnable;

    SubscribeClickListener(ShowPurchaseConfirmRunnable showPurchaseConfirmRunnable) {
        this.showPurchaseConfirmRunnable = showPurchaseConfirmRunnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // The dialog itself is not dismissed here; only the popup is shown.
        new Handler(Looper.getMainLooper()).post(new ShowProgressRunnable(this));
    }
}
