/*
 * Syncs achievements before opening a tale, racing the sync against a 10 s timeout through a
 * shared one-element flag: whichever of LoadCallback or LoadTimeoutRunnable finds it clear sets it
 * and opens the target.
 */
package com.alnedor.walktoandroid;

import android.os.Handler;

import app.walks.AchievementManager;
import app.walks.AppStorage;

class TaleLoadRunnable implements Runnable {
	final MainActivity activity;
	final String taleId;
	final Class targetClass;
	
	TaleLoadRunnable(MainActivity activity, String taleId, Class targetClass) {
		this.activity = activity;
		this.taleId = taleId;
		this.targetClass = targetClass;
	}
	
	@Override
	public void run() {
		// An array rather than a plain boolean, so both runnables can read and set the same flag.
		final boolean[] loaded = {false};
		AchievementManager.syncAchievements(
				activity.getApplicationContext(),
				new LoadCallback(this,loaded),
				AppStorage.getDatabase(activity.getApplicationContext()),
				true,
				null
		);
		
		new Handler().postDelayed(
				new LoadTimeoutRunnable(this,loaded),
				10000
		);
	}
}
