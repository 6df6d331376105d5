/*
 * Posted by ChapterClickListener as the completion of the refresh button's pulse when a chapter
 * has to be fetched. It shows progress and then syncs walk progression with the server. The
 * success and failure runnables it passes carry this object, so they can reach the activity.
 */
package com.alnedor.walktoandroid;

import android.os.Handler;
import android.os.Looper;

import app.walks.AppStorage;
import app.walks.WalkProgress;

class DownloadChapterRunnable implements Runnable {
    final ChapterClickListener chapterClickListener;

    DownloadChapterRunnable(ChapterClickListener chapterClickListener) {
        this.chapterClickListener = chapterClickListener;
    }

    @Override
    public void run() {
        // Loading display is posted to the main looper rather than called directly.
        new Handler(Looper.getMainLooper()).post(new ShowLoadingRunnable(this));

        // Called directly, unlike the line above, with a null first argument and a delay of 50
        // taken as given.
        chapterClickListener.walkListAdapter.activity.showSlowProgressMessage(null, 50, "Downloading missing content", false);

        // Results arrive only through the two callbacks: success reloads the walks, failure shows
        // a connection dialog.
        WalkProgress.syncProgressionToServer(AppStorage.getDatabase(chapterClickListener.walkListAdapter.activity.getApplicationContext()),
                chapterClickListener.walkListAdapter.activity.getApplicationContext(),
                new DownloadSuccessRunnable(this),
                new DownloadFailureRunnable(this),
                false, null);
    }
}
