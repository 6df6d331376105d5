/*
 * Click handler for the No button of the purchase confirmation dialog. It only cancels the dialog,
 * so no billing flow starts and nothing else changes.
 */
package com.alnedor.walktoandroid;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {
    final ShowPurchaseConfirmRunnable showPurchaseConfirmRunnable;

    CancelDialogListener(ShowPurchaseConfirmRunnable showPurchaseConfirmRunnable) {
        this.showPurchaseConfirmRunnable = showPurchaseConfirmRunnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
