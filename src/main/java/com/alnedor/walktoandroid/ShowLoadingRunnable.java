/*
 * A Runnable that calls showLoading on an activity. It reaches that activity through
 * downloadChapterRunnable, then its chapterClickListener, then that listener's walkListAdapter.
 */
package com.alnedor.walktoandroid;

class ShowLoadingRunnable implements Runnable {
    final DownloadChapterRunnable downloadChapterRunnable;

    ShowLoadingRunnable(DownloadChapterRunnable downloadChapterRunnable) {
        this.downloadChapterRunnable = downloadChapterRunnable;
    }

    @Override
    public void run() {
        // Touches the activity's UI, so this must run on the main thread.
        downloadChapterRunnable.chapterClickListener.walkListAdapter.activity.showLoading();
    }
}
