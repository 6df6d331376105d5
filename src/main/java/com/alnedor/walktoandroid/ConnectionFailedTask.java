/*
 * Runs on the main looper after WalkOwnedTask's progression sync fails, reached through
 * DownloadFailedPoster; it hides the loading indicator and shows a connection-failed dialog.
 */
package com.alnedor.walktoandroid;

class ConnectionFailedTask implements Runnable {
    final DownloadFailedPoster failedPoster;

    ConnectionFailedTask(DownloadFailedPoster failedPoster) {
        this.failedPoster = failedPoster;
    }

    
    public void run() {
        failedPoster.ownedTask.fetchThread.redeemStartTask.redeemClickListener.walkListAdapter.activity.hideLoading();
        failedPoster.ownedTask.fetchThread.redeemStartTask.redeemClickListener.walkListAdapter.activity.showDialog("Connection failed", "Please check your internet connection and try again later.", true);
    }
}
