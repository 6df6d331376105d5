/*
 * Sets both stored step counters to zero whenever its broadcast arrives, writing to the default
 * shared preferences on a new background thread.
 */
package com.alnedor.walktoandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

public class BootReceiver extends BroadcastReceiver {
	public BootReceiver() {
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// start stepcount from scratch on boot
		new Thread() {
			@Override
			public void run() {
				super.run();
				SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = prefs.edit();
				// Both keys go through one editor, so apply() stores them together.
				editor.putInt("lastSteps", 0);
				editor.putInt("newSteps", 0);
				editor.apply();

			}
		}.start();
	}
}
