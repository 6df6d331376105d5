/*
 * Opens the freshly downloaded tale as a walk, posted to the main looper by
 * DownloadFinishedRunnable.
 */
package com.alnedor.walktoandroid;

class OpenWalkRunnable implements Runnable {
	final DownloadFinishedRunnable finished;
	OpenWalkRunnable(DownloadFinishedRunnable downloadFinishedRunnable) {
		finished = downloadFinishedRunnable;
	}
	
	@Override
	public void run() {
		finished.activity.openOrDownload(finished.taleId,WalkActivity.class);
	}
}
