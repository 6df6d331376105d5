/*
 * Adds the waypoint's first audio name to the shared names list and asks WalkProgress whether any
 * entry in fileList is still missing. It then hands that answer to an AudioDownloadedRunnable on
 * the UI thread.
 */
package com.alnedor.walktoandroid;

import java.util.ArrayList;

import app.walks.WalkProgress;
import app.walks.Waypoint;

class DownloadAudioRunnable implements Runnable {
    final WalkActivity activity;
    final ArrayList names;
    final Waypoint waypoint;
    final ArrayList fileList;
    /**
     * A one-element array, so AudioDownloadedRunnable can set the flag through this final field.
     */
    final boolean[] notified;

    DownloadAudioRunnable(WalkActivity activity, ArrayList names, Waypoint waypoint, ArrayList fileList, boolean[] notified) {
        this.activity = activity;
        this.names = names;
        this.waypoint = waypoint;
        this.fileList = fileList;
        this.notified = notified;
    }

    @Override
    public void run() {
        // get(0) throws if audioNames is empty.
        names.add(waypoint.audioNames.get(0));

        boolean missing = WalkProgress.hasMissingFiles(fileList, activity.getApplicationContext());
        activity.runOnUiThread(new AudioDownloadedRunnable(this, missing));
    }
}
