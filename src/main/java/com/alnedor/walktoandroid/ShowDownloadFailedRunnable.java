/*
 * Main-thread end of the failed progression sync. It removes the loading indicator and tells the
 * user the connection failed.
 */
package com.alnedor.walktoandroid;

class ShowDownloadFailedRunnable implements Runnable {
    final DownloadFailureRunnable downloadFailureRunnable;

    ShowDownloadFailedRunnable(DownloadFailureRunnable downloadFailureRunnable) {
        this.downloadFailureRunnable = downloadFailureRunnable;
    }

    @Override
    public void run() {
        // Hidden before the dialog so the loading display does not stay up behind it.
        downloadFailureRunnable.downloadChapterRunnable.chapterClickListener.walkListAdapter.activity.hideLoading();

        // The text differs from the chapter download failure dialogs, but the true argument is the
        // same.
        downloadFailureRunnable.downloadChapterRunnable.chapterClickListener.walkListAdapter.activity.showDialog("Connection failed", "Please check your internet connection and try again later.", true);
    }
}
