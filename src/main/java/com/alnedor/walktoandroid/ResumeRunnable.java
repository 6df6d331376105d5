/*
 * Callback of the download-successful dialog; it calls the walk activity's onResume directly,
 * outside the normal lifecycle.
 */
package com.alnedor.walktoandroid;

class ResumeRunnable implements Runnable {

    final AudioDownloadedRunnable owner;

    ResumeRunnable(AudioDownloadedRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.owner.activity.onResume();
    }
}
