package com.alnedor.walktoandroid;

import app.walks.AppStorage;
import app.walks.WalkProgress;

class WalkOwnedTask implements Runnable {
    final ChapterFetchThread fetchThread;

    WalkOwnedTask(ChapterFetchThread fetchThread) {
        this.fetchThread = fetchThread;
    }

    
    /**
     * Runs on the main looper when every chapter is owned and no free chapters remain.
     */
    public void run() {
        fetchThread.startTask.listener.adapter.activity.hideLoading();
        fetchThread.startTask.listener.adapter.activity.showDialog("Walk owned", "You've already got every chapter in this walk.", true);
        fetchThread.startTask.listener.adapter.activity.showSlowProgressMessage(null, 50, "Downloading missing content", false);
        // Syncs progression with the server. OwnedDownloadSuccessTask or DownloadFailedPoster runs
        // when it ends.
        WalkProgress.syncProgressionToServer(AppStorage.getDatabase(fetchThread.startTask.listener.adapter.activity.getApplicationContext()), fetchThread.startTask.listener.adapter.activity.getApplicationContext(), new OwnedDownloadSuccessTask(this), new DownloadFailedPoster(this), false, null);
    }
}
