/*
 * Runs on a background thread started by FetchStartTask and decides what tapping a walk's download
 * button does. It reads the highest stored chapter number for the walk from the local database. It
 * then branches on whether the walk uses raw steps and whether any chapter is stored yet. Network
 * work, such as fetching chapter data or downloading the next chapter, runs on this thread. Dialog
 * and progress changes are posted to the main looper as separate tasks, each holding a reference
 * back to this thread.
 */
package com.alnedor.walktoandroid;

import android.os.Handler;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import app.walks.AppStorage;
import app.walks.WalkProgress;

class ChapterFetchThread extends Thread {
    final FetchStartTask redeemStartTask;

    ChapterFetchThread(FetchStartTask startTask) {
        this.redeemStartTask = startTask;
    }

    public void run() {
        super.run();
        // A result of 0 is treated as no chapter stored. Later branches ask for chapter
        // maxChapterNumber + 1, so 3 stored chapters leads to chapter 4.
        int maxChapterNumber = WalkProgress.maxChapterNumber(AppStorage.getDatabase(redeemStartTask.redeemClickListener.walkListAdapter.activity.getApplicationContext()).getChapters(redeemStartTask.redeemClickListener.walk.walkId));
        if (redeemStartTask.redeemClickListener.walk.usesRawSteps) {
            if (maxChapterNumber == 0) {
                new Handler(Looper.getMainLooper()).post(new StartChapterPurchaseRunnable(this));
                WalkProgress.fetchChapterDataFromServer(redeemStartTask.redeemClickListener.walkListAdapter.activity.getApplicationContext(), redeemStartTask.redeemClickListener.walk.walkId, redeemStartTask.redeemClickListener.walkListAdapter.activity.slowProgressBar, AppStorage.getDatabase(redeemStartTask.redeemClickListener.walkListAdapter.activity.getApplicationContext()), new PostChapterAcquiredRunnable(this), null, new PostChapterDownloadFailedRunnable(this));
                // Without this return the code would fall through and also download chapter 1
                // right after the initial fetch.
                return;
            }
            new Handler(Looper.getMainLooper()).post(new HideProgressDownloadRunnable(this));
            // A raw-steps walk with stored chapters downloads the next chapter directly, with no
            // redeem or purchase prompt.
            WalkProgress.downloadChapter(redeemStartTask.redeemClickListener.walkListAdapter.activity.getApplicationContext(), redeemStartTask.redeemClickListener.walk, maxChapterNumber + 1, redeemStartTask.redeemClickListener.walkListAdapter.activity.slowProgressBar, AppStorage.getDatabase(redeemStartTask.redeemClickListener.walkListAdapter.activity.getApplicationContext()), redeemStartTask.redeemClickListener.walkListAdapter.activity);
        } else if (maxChapterNumber == 0) {
            new Handler(Looper.getMainLooper()).post(new ShowChapterDownloadRunnable(this));
            WalkProgress.fetchChapterDataFromServer(redeemStartTask.redeemClickListener.walkListAdapter.activity.getApplicationContext(), redeemStartTask.redeemClickListener.walk.walkId, redeemStartTask.redeemClickListener.walkListAdapter.activity.slowProgressBar, AppStorage.getDatabase(redeemStartTask.redeemClickListener.walkListAdapter.activity.getApplicationContext()), new PostChapterAcquiredMainRunnable(this), null, new PostDownloadErrorRunnable(this));
        } else {
            // Order matters: with free chapters left, the redeem prompt is shown even when
            // maxChapterNumber equals chapterCount.
            if (PreferenceManager.getDefaultSharedPreferences(redeemStartTask.redeemClickListener.walkListAdapter.activity.getApplicationContext()).getInt("AGCount", 0) > 0) {
                new Handler(Looper.getMainLooper()).post(new RedeemPromptTask(this, maxChapterNumber));
            } else if (maxChapterNumber == redeemStartTask.redeemClickListener.walk.chapterCount) {
                new Handler(Looper.getMainLooper()).post(new WalkOwnedTask(this));
            } else {
                new Handler(Looper.getMainLooper()).post(new ShowPurchaseConfirmRunnable(this, maxChapterNumber));
            }
        }
    }
}
