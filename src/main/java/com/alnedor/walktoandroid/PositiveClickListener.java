/*
 * Handles the redeem prompt's Yes button. It re-reads the highest stored chapter, then posts
 * RedeemDoneTask to show loading and close the dialog. Finally it starts the download of the next
 * chapter.
 */
package com.alnedor.walktoandroid;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import app.walks.AppStorage;
import app.walks.WalkProgress;

class PositiveClickListener implements DialogInterface.OnClickListener {
    final RedeemPromptTask promptTask;

    PositiveClickListener(RedeemPromptTask promptTask) {
        this.promptTask = promptTask;
    }

    
    public void onClick(DialogInterface dialog, int which) {
        // The chapter is read again instead of taken from promptTask.chapter, so the download
        // follows the database at click time; with 2 chapters stored, chapter 3 is fetched.
        int chapter = WalkProgress.maxChapterNumber(AppStorage.getDatabase(promptTask.fetchThread.redeemStartTask.redeemClickListener.walkListAdapter.activity.getApplicationContext()).getChapters(promptTask.fetchThread.redeemStartTask.redeemClickListener.walk.walkId));
        new Handler(Looper.getMainLooper()).post(new RedeemDoneTask(this, dialog));
        // Called directly from onClick, so whatever downloadChapter does synchronously runs on the
        // main thread.
        WalkProgress.downloadChapter(promptTask.fetchThread.redeemStartTask.redeemClickListener.walkListAdapter.activity.getApplicationContext(), promptTask.fetchThread.redeemStartTask.redeemClickListener.walk, chapter + 1, promptTask.fetchThread.redeemStartTask.redeemClickListener.walkListAdapter.activity.slowProgressBar, AppStorage.getDatabase(promptTask.fetchThread.redeemStartTask.redeemClickListener.walkListAdapter.activity.getApplicationContext()), promptTask.fetchThread.redeemStartTask.redeemClickListener.walkListAdapter.activity);
    }
}
