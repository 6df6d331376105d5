package com.alnedor.walktoandroid;

import android.os.Handler;
import android.os.Looper;

import preferences.AppPreferences;

import app.walks.AppStorage;
import app.walks.WalkProgress;

/**
 * Reads stored chapters off the main thread and picks the next step. Every UI change is posted to
 * the main looper.
 */
class ChapterFetchThread extends Thread {
    final FetchStartTask startTask;

    ChapterFetchThread(FetchStartTask startTask) {
        this.startTask = startTask;
    }

    public void run() {
        super.run();
        // Highest chapter stored for this walk. A value of 0 sends both walk types to the server
        // fetch.
        int maxChapterNumber = WalkProgress.maxChapterNumber(AppStorage.getDatabase(startTask.listener.adapter.activity.getApplicationContext()).getChapters(startTask.listener.walk.walkId));
        // Raw-step walks that already have chapters skip the free-chapter and owned checks and
        // download the next chapter directly.
        if (startTask.listener.walk.usesRawSteps) {
            if (maxChapterNumber == 0) {
                new Handler(Looper.getMainLooper()).post(new StartChapterPurchaseRunnable(this));
                WalkProgress.fetchChapterDataFromServer(startTask.listener.adapter.activity.getApplicationContext(), startTask.listener.walk.walkId, startTask.listener.adapter.activity.slowProgressBar, AppStorage.getDatabase(startTask.listener.adapter.activity.getApplicationContext()), new PostChapterAcquiredRunnable(this), null, new PostChapterDownloadFailedRunnable(this));
                // Without this return, the raw-step path would also download chapter 1 below.
                return;
            }
            new Handler(Looper.getMainLooper()).post(new HideProgressDownloadRunnable(this));
            WalkProgress.downloadChapter(startTask.listener.adapter.activity.getApplicationContext(), startTask.listener.walk, maxChapterNumber + 1, startTask.listener.adapter.activity.slowProgressBar, AppStorage.getDatabase(startTask.listener.adapter.activity.getApplicationContext()), startTask.listener.adapter.activity);
        } else if (maxChapterNumber == 0) {
            new Handler(Looper.getMainLooper()).post(new ShowChapterDownloadRunnable(this));
            WalkProgress.fetchChapterDataFromServer(startTask.listener.adapter.activity.getApplicationContext(), startTask.listener.walk.walkId, startTask.listener.adapter.activity.slowProgressBar, AppStorage.getDatabase(startTask.listener.adapter.activity.getApplicationContext()), new PostChapterAcquiredMainRunnable(this), null, new PostDownloadErrorRunnable(this));
        } else {
            // Order matters: with free chapters left, the redeem prompt is shown even when
            // maxChapterNumber equals stepGoal.
            if (AppPreferences.getPreferences(startTask.listener.adapter.activity.getApplicationContext()).getInt("AGCount", 0) > 0) {
                new Handler(Looper.getMainLooper()).post(new RedeemPromptTask(this, maxChapterNumber));
            } else if (maxChapterNumber == startTask.listener.walk.stepGoal) {
                new Handler(Looper.getMainLooper()).post(new WalkOwnedTask(this));
            } else {
                new Handler(Looper.getMainLooper()).post(new ShowPurchaseConfirmRunnable(this, maxChapterNumber));
            }
        }
    }
}
