/*
 * On the main looper, hides the activity's loading indicator once OwnedDownloadSuccessTask reports
 * that the owned walk's progression sync succeeded.
 */
package com.alnedor.walktoandroid;

class HideProgressTask implements Runnable {
    final OwnedDownloadSuccessTask successTask;

    HideProgressTask(OwnedDownloadSuccessTask successTask) {
        this.successTask = successTask;
    }

    
    public void run() {
        successTask.ownedTask.fetchThread.redeemStartTask.redeemClickListener.walkListAdapter.activity.hideLoading();
    }
}
