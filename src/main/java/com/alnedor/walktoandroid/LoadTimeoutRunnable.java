package com.alnedor.walktoandroid;

import android.os.Handler;
import android.os.Looper;

/**
 * Fires 10 s after the sync starts and opens the target only if the sync callback has not set the
 * flag, setting it so that a later callback does nothing.
 */
class LoadTimeoutRunnable implements Runnable {
	final TaleLoadRunnable taleLoader;
	final boolean[] loaded;
	LoadTimeoutRunnable(TaleLoadRunnable taleLoadRunnable, boolean[] loaded) {
		taleLoader = taleLoadRunnable;
		this.loaded = loaded;
	}
	
	
	@Override
	public void run() {
		if (!loaded[0]) {
			loaded[0] = true;
			new Handler(Looper.getMainLooper()).post(new LoadTimeoutRedirect(this));
		}
	}
}
