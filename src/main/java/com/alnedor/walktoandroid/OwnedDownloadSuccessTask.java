/*
 * Success callback of WalkOwnedTask's progression sync. It posts HideProgressTask to the main
 * looper, then reloads the walks on whatever thread runs it.
 */
package com.alnedor.walktoandroid;

import android.os.Handler;
import android.os.Looper;

class OwnedDownloadSuccessTask implements Runnable {
    final WalkOwnedTask ownedTask;

    OwnedDownloadSuccessTask(WalkOwnedTask ownedTask) {
        this.ownedTask = ownedTask;
    }

    
    public void run() {
        new Handler(Looper.getMainLooper()).post(new HideProgressTask(this));
        ownedTask.fetchThread.redeemStartTask.redeemClickListener.walkListAdapter.activity.loadWalks(true);
    }
}
