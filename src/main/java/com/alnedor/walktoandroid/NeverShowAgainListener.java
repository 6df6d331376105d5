/*
 * Don't-show-again button of the chapter-finished dialog. It clears the popup setting for this
 * stage's walk id and number, which ChapterFinishedDialogRunnable checks before showing, and then
 * cancels the dialog.
 */
package com.alnedor.walktoandroid;

import android.content.DialogInterface;

import app.walks.AppStorage;

class NeverShowAgainListener implements DialogInterface.OnClickListener {

    final ChapterFinishedDialogRunnable owner;

    NeverShowAgainListener(ChapterFinishedDialogRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        AppStorage.clearContentFinishedPopup(owner.owner.stage.walkId, owner.owner.stage.number, owner.owner.activity.getApplicationContext());
        dialog.cancel();
    }
}
