/*
 * Handles the redeem prompt's No button by posting CancelDialogTask, so the dialog is cancelled
 * and no free chapter is spent.
 */
package com.alnedor.walktoandroid;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

class NegativeClickListener implements DialogInterface.OnClickListener {
    final RedeemPromptTask promptTask;

    NegativeClickListener(RedeemPromptTask promptTask) {
        this.promptTask = promptTask;
    }

    
    public void onClick(DialogInterface dialog, int which) {
        new Handler(Looper.getMainLooper()).post(new CancelDialogTask(this, dialog));
    }
}
