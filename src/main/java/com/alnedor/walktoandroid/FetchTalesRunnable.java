package com.alnedor.walktoandroid;

import java.util.Calendar;
import java.util.Timer;

import network.tasks.FetchWalksTask;

import app.walks.AppStorage;
import app.walks.RemoteConfigManager;
import app.walks.WalkProgress;

/**
 * First fetch stage, run after the subscription refresh. Users with completed achievements or a
 * downloaded chapter go straight to the main buttons. Otherwise progression is synced, then the
 * walk list is fetched. Each stage resets retryCount and the 10 s timeout, so the 5 s poller stays
 * idle while progress is being made.
 */
class FetchTalesRunnable implements Runnable {
	final MainActivity activity;
	final Timer timeout;
	FetchTalesRunnable(MainActivity activity, Timer myTimer) {
		this.activity = activity;
		timeout = myTimer;
	}
	
	@Override
	public void run() {
		activity.retryCount = 0;
		
		// If either check is set, show the main buttons instead of fetching tales
		if (AppStorage.hasCompletedAchievements(activity.getApplicationContext()) || AppStorage.isChapterDownloaded(
				activity.getApplicationContext())) {
			activity.showMainButtons();
			return;
		}
		
		activity.rescheduleFetchTimeout(timeout);
		
		activity.distanceTextView.setText("Steps taken: "+ WalkProgress.getTotalDistanceTravelled(activity.getApplicationContext()));
		
		// Remove the running task for FetchWalksTask if there is one
		AppStorage.removeRunningTask(FetchWalksTask.class.getName());
		
		// Check if walks need to be synced
		boolean shouldForce = false;
		long syncElapsed = Calendar.getInstance().getTimeInMillis() / 1000 - AppStorage.getWalksLastUsed(activity.getApplicationContext());
		
		
		if (syncElapsed > 30*60) shouldForce = true;
		
		WalkProgress.fetchWalks(
				activity.getApplicationContext(),
				RemoteConfigManager.createWalkListener(
						activity.getApplicationContext(),
						AppStorage.getDatabase(activity.getApplicationContext()),
						new FetchTalesCallback(this)
				),
				shouldForce,
				null
		);
	}
}
