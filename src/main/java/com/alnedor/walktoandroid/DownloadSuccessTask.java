/*
 * On the main looper, hides loading, shows the download-success dialog with RefreshWalkTask as its
 * callback, and starts a timer that re-shows the dialog.
 */
package com.alnedor.walktoandroid;

import java.util.Timer;

class DownloadSuccessTask implements Runnable {
    final DownloadSuccessPoster poster;

    DownloadSuccessTask(DownloadSuccessPoster poster) {
        this.poster = poster;
    }

    
    public void run() {
        poster.activity.hideLoading();
        Timer timer = new Timer();
        poster.dialog[0] = poster.activity.showDialogWithCallback("Download successful", new StringBuilder().append(poster.walk.name).append(" chapter ").append((poster.walkIndex + 1)).append(" added to your walks.").toString(), new RefreshWalkTask(this), false);
        // After a 500 ms delay, and every 500 ms after that, DialogShowTimerTask re-shows the
        // dialog while it is hidden.
        timer.scheduleAtFixedRate(new DialogShowTimerTask(this, timer), 500, 500);
    }
}
