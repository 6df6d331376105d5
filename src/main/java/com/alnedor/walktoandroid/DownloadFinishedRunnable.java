/*
 * Runs after the first chapter download: logs an analytics event, then opens the tale in a walk
 * through OpenWalkRunnable on the main thread when its chapter 1 is stored, or shows the menu
 * buttons when it is not.
 */
package com.alnedor.walktoandroid;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.walks.AppStorage;
import app.walks.StatsReporter;

class DownloadFinishedRunnable implements Runnable {
	final MainActivity activity;
	final String taleId;
	DownloadFinishedRunnable(MainActivity activity, String walkId) {
		this.activity = activity;
		this.taleId = walkId;
	}
	
	@Override
	public void run() {
		Bundle bundle = new Bundle();
		StatsReporter.getAnalytics(activity.getApplicationContext()).logEvent("downloaded_first_chapter",bundle);
		
		
		// A null chapter 1 means nothing for this tale was stored.
		if (AppStorage.getDatabase(activity.getApplicationContext()).getChapter(1, taleId) == null){
			activity.showMainButtons();
		} else {
			new Handler(Looper.getMainLooper()).post(new OpenWalkRunnable(this));
		}
		
		activity.firstDownloadDone = true;
	}
}
