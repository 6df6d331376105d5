/*
 * Runs on the main looper when ChapterFetchThread finds free chapters to redeem. It hides loading
 * and builds a cancelable Yes/No dialog asking whether to spend a free chapter.
 * PositiveClickListener then downloads the chapter, and NegativeClickListener cancels the dialog.
 */
package com.alnedor.walktoandroid;

import android.app.AlertDialog;

import androidx.preference.PreferenceManager;

class RedeemPromptTask implements Runnable {
    final ChapterFetchThread fetchThread;
    /**
     * Highest chapter number stored when the prompt was built; the message names chapter + 1.
     */
    final int chapter;

    RedeemPromptTask(ChapterFetchThread fetchThread, int chapter) {
        this.fetchThread = fetchThread;
        this.chapter = chapter;
    }

   public void run() {
        fetchThread.redeemStartTask.redeemClickListener.walkListAdapter.activity.hideLoading();
        AlertDialog.Builder builder = new AlertDialog.Builder(fetchThread.redeemStartTask.redeemClickListener.walkListAdapter.activity);
        builder.setTitle("Redeem free chapter");
        // The remaining-count sentence is added only when AGCount is above 1. For example, AGCount
        // 3 adds that 2 free chapters will be left, while AGCount 1 adds nothing.
        builder.setMessage(new StringBuilder().append("Are you sure you want to spend your free chapter on chapter ").append((chapter + 1)).append(" of ").append(fetchThread.redeemStartTask.redeemClickListener.walk.name).append("?").append(PreferenceManager.getDefaultSharedPreferences(fetchThread.redeemStartTask.redeemClickListener.walkListAdapter.activity.getApplicationContext()).getInt("AGCount", 0) > 1 ? new StringBuilder().append("\n\nYou will have ").append((PreferenceManager.getDefaultSharedPreferences(fetchThread.redeemStartTask.redeemClickListener.walkListAdapter.activity.getApplicationContext()).getInt("AGCount", 0) - 1)).append(" free chapters left to redeem afterwards.").toString() : "").toString()).setCancelable(true).setPositiveButton("Yes", new PositiveClickListener(this)).setNegativeButton("No", new NegativeClickListener(this));
        AlertDialog alert = builder.create();
        alert.show();
    }
}
