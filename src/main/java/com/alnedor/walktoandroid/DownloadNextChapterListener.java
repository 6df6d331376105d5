/*
 * Download-next-chapter button of the chapter-finished dialog: shows the slow progress bar, stops
 * audio, finishes the walk activity through finishActivity and then cancels the dialog.
 */
package com.alnedor.walktoandroid;

import android.content.DialogInterface;
import android.view.View;

class DownloadNextChapterListener implements DialogInterface.OnClickListener {

    final ChapterFinishedDialogRunnable owner;

    DownloadNextChapterListener(ChapterFinishedDialogRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        owner.owner.activity.slowProgressBar.setVisibility(View.VISIBLE);
        owner.owner.activity.stopAudio();
        owner.owner.activity.finishActivity();
        dialog.cancel();
    }
}
