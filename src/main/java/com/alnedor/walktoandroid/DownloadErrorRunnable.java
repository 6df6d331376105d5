/*
 * Main-thread dialog for a failed chapter download, posted by PostDownloadErrorRunnable, using the
 * activity reached through the fetch thread's chain.
 */
package com.alnedor.walktoandroid;

class DownloadErrorRunnable implements Runnable {
    final PostDownloadErrorRunnable postDownloadErrorRunnable;

    DownloadErrorRunnable(PostDownloadErrorRunnable postDownloadErrorRunnable) {
        this.postDownloadErrorRunnable = postDownloadErrorRunnable;
    }

    @Override
    public void run() {

        // The text matches ChapterDownloadFailedRunnable's, so the user sees the same message on
        // either failure path.
        postDownloadErrorRunnable.chapterFetchThread.redeemStartTask.redeemClickListener.walkListAdapter.activity.showDialog("Failed to download chapter", "Please check your internet connection", true);
    }
}
