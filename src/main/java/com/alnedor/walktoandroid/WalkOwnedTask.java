/*
 * Runs on the main looper when every chapter of a walk is already stored and no free chapters
 * remain. It hides loading, tells the user the walk is owned, shows a slow-progress message and
 * syncs progression to the server.
 */
package com.alnedor.walktoandroid;

import app.walks.AppStorage;
import app.walks.WalkProgress;

class WalkOwnedTask implements Runnable {
    final ChapterFetchThread fetchThread;

    WalkOwnedTask(ChapterFetchThread fetchThread) {
        this.fetchThread = fetchThread;
    }

    
    public void run() {
        fetchThread.redeemStartTask.redeemClickListener.walkListAdapter.activity.hideLoading();
        fetchThread.redeemStartTask.redeemClickListener.walkListAdapter.activity.showDialog("Walk owned", "You've already got every chapter in this walk.", true);
        fetchThread.redeemStartTask.redeemClickListener.walkListAdapter.activity.showSlowProgressMessage(null, 50, "Downloading missing content", false);
        // OwnedDownloadSuccessTask handles success and DownloadFailedPoster handles failure; both
        // paths end by calling hideLoading on the main looper.
        WalkProgress.syncProgressionToServer(AppStorage.getDatabase(fetchThread.redeemStartTask.redeemClickListener.walkListAdapter.activity.getApplicationContext()), fetchThread.redeemStartTask.redeemClickListener.walkListAdapter.activity.getApplicationContext(), new OwnedDownloadSuccessTask(this), new DownloadFailedPoster(this), false, null);
    }
}
