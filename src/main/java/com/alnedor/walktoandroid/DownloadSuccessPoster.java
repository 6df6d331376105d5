/*
 * Holds what is needed to report a finished chapter download, and posts DownloadSuccessTask to the
 * main looper when run.
 */
package com.alnedor.walktoandroid;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import app.walks.Walk;

class DownloadSuccessPoster implements Runnable {
    final LibraryActivity activity;
    /**
     * One-element holder that DownloadSuccessTask fills with the shown dialog, so that
     * DialogShowTimerTask can read it later.
     */
    final AlertDialog[] dialog;
    final boolean[] finished;
    final Walk walk;
    /**
     * Zero-based: the success message shows walkIndex + 1, so 0 reads as chapter 1.
     */
    final int walkIndex;
    final String walkId;

    DownloadSuccessPoster(LibraryActivity activity, AlertDialog[] dialog, Walk walk, int walkIndex, String walkId, boolean[] finished) {
        this.activity = activity;
        this.dialog = dialog;
        this.walk = walk;
        this.walkIndex = walkIndex;
        this.walkId = walkId;
        this.finished = finished;
    }

    
    public void run() {
        new Handler(Looper.getMainLooper()).post(new DownloadSuccessTask(this));
    }
}
