/*
 * Shows the chapter-finished alert for the owner's stage. Nothing is shown when the activity is
 * finishing, or when AppStorage says the popup is not wanted for this walk id and stage number.
 * The three buttons go to DismissListener, DownloadNextChapterListener and NeverShowAgainListener,
 * each of which reaches the stage and activity through this owner.
 */
package com.alnedor.walktoandroid;

import android.app.AlertDialog;

import app.walks.AppStorage;

class ChapterFinishedDialogRunnable implements Runnable {

    final ChapterFinishedRunnable owner;

    ChapterFinishedDialogRunnable(ChapterFinishedRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (!owner.activity.isFinishing()) {
            if (AppStorage.shouldShowContentFinishedPopup(owner.stage.walkId, owner.stage.number, owner.activity.getApplicationContext())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(owner.activity);
                builder.setTitle("Chapter finished");
                builder.setMessage("Well done! You have finished this chapter. Please download the next chapter to continue.");
                // Cancelable, so back or an outside tap closes the dialog without touching the
                // popup setting.
                builder.setCancelable(true).setPositiveButton("OK", new DismissListener(this)).setNeutralButton("Download next chapter", new DownloadNextChapterListener(this)).setNegativeButton("Don't show again", new NeverShowAgainListener(this));
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        }
    }
}
