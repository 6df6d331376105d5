/*
 * OK button of the chapter-finished dialog; it only cancels the dialog, so the popup setting is
 * left unchanged.
 */
package com.alnedor.walktoandroid;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener {
    final ChapterFinishedDialogRunnable owner;

    DismissListener(ChapterFinishedDialogRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
