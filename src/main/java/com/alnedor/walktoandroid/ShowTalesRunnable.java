/*
 * Last step of the first-run fetch chain: reads the stored first-walk ids, loads each walk from
 * the database and hands the list to showFirstWalkChoices, hiding progress unless a download is
 * running. With no ids, it shows the main buttons only when NetworkState flags the fetch as
 * failed, and otherwise changes nothing.
 */
package com.alnedor.walktoandroid;

import java.util.ArrayList;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import network.tasks.NetworkState;

import app.walks.AppStorage;
import app.walks.Walk;

class ShowTalesRunnable implements Runnable {
	final FetchTalesCallback callback;
	
	ShowTalesRunnable(FetchTalesCallback fetchTalesCallback) {
		callback = fetchTalesCallback;
	}
	
	@Override
	public void run() {
		callback.runner.activity.retryCount = 0;
		
		ArrayList<String> walkIds = AppStorage.getFirstWalks(callback.runner.activity.getApplicationContext());
		if (!walkIds.isEmpty()) {
			
			ArrayList<Walk> walks = new ArrayList<>();
			for (String walkId : walkIds) {
				Walk walk = AppStorage.getDatabase(callback.runner.activity.getApplicationContext()).getWalk(walkId);
				
				// One missing walk abandons the whole list and shows the buttons, since
				// showFirstWalkChoices reads the first three entries.
				if (walk == null){
					callback.runner.activity.showMainButtons();
					return;
				}
				
				walks.add(walk);
			}
			
			if (!callback.runner.activity.downloading) {

				callback.runner.activity.hideProgress();
			}
			
			callback.runner.activity.showFirstWalkChoices(walks);
		} else {
			// If fetching failed, show the main buttons and log the failure
			if (NetworkState.fetchFailed) {
				callback.runner.activity.showMainButtons();
				FirebaseCrashlytics.getInstance().log("Fetch firstWalks failed");
			}
		}
	}
}
