/*
 * Cancels the given dialog when run; NegativeClickListener posts it to the main looper when the
 * redeem prompt's No button is clicked.
 */
package com.alnedor.walktoandroid;

import android.content.DialogInterface;

class CancelDialogTask implements Runnable {
    final NegativeClickListener listener;
    final DialogInterface dialog;

    CancelDialogTask(NegativeClickListener listener, DialogInterface dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }

   public void run() {
        dialog.cancel();
    }
}
