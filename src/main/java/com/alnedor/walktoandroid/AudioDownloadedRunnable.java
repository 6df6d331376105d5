/*
 * Runs on the UI thread after one audio download check. It advances the download bar by one and,
 * once the owner reports nothing missing, hides the bar, shows a success dialog whose callback
 * resumes the activity, and restores the saved orientation.
 */
package com.alnedor.walktoandroid;

import android.view.View;

class AudioDownloadedRunnable implements Runnable {

    final DownloadAudioRunnable owner;
    final boolean missing;

    AudioDownloadedRunnable(DownloadAudioRunnable owner, boolean missing) {
        this.owner = owner;
        this.missing = missing;
    }

    @Override
    public void run() {
        owner.activity.downloadProgress.setProgress(owner.activity.downloadProgress.getProgress() + 1);

        // notify only once, when nothing is missing any more
        if (!missing && !owner.notified[0]) {
            owner.activity.downloadProgress.setVisibility(View.GONE);
            owner.activity.showDialogWithCallback("Download successful", "Audio files successfully downloaded.", new ResumeRunnable(this), false);
            // notified is a one-element array held by the owner, so setting it here keeps a later
            // runnable that reads the same array from showing the dialog again.
            owner.notified[0] = true;
            owner.activity.setRequestedOrientation(owner.activity.savedOrientation);
        }
    }
}
