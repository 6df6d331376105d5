/*
 * Failure callback that WalkOwnedTask passes to syncProgressionToServer; it only posts
 * ConnectionFailedTask, so the dialog is always shown on the main looper.
 */
package com.alnedor.walktoandroid;

import android.os.Handler;
import android.os.Looper;

class DownloadFailedPoster implements Runnable {
    final WalkOwnedTask ownedTask;

    DownloadFailedPoster(WalkOwnedTask ownedTask) {
        this.ownedTask = ownedTask;
    }

    
    public void run() {
        new Handler(Looper.getMainLooper()).post(new ConnectionFailedTask(this));
    }
}
