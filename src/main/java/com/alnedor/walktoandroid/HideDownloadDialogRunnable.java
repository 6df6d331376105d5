/*
 * Main-thread step posted by DownloadSuccessRunnable that hides the activity's loading indicator
 * once the progression sync has succeeded.
 */
package com.alnedor.walktoandroid;

class HideDownloadDialogRunnable implements Runnable {
    final DownloadSuccessRunnable downloadSuccessRunnable;

    HideDownloadDialogRunnable(DownloadSuccessRunnable downloadSuccessRunnable) {
        this.downloadSuccessRunnable = downloadSuccessRunnable;
    }

    @Override
    public void run() {
        // Reached through the success runnable, then the download runnable, then the chapter click
        // listener.
        downloadSuccessRunnable.downloadChapterRunnable.chapterClickListener.walkListAdapter.activity.hideLoading();
    }
}
