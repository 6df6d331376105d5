package com.alnedor.walktoandroid;

import android.os.Handler;
import android.os.Looper;

/**
 * Sync completion: unless the timeout has already opened the target, marks the shared flag so the
 * timeout does nothing, then opens the target on the main thread.
 */
class LoadCallback implements Runnable {
	final TaleLoadRunnable taleLoader;
	final boolean[] loaded;
	LoadCallback(TaleLoadRunnable taleLoadRunnable, boolean[] loaded) {
		taleLoader = taleLoadRunnable;
		this.loaded = loaded;
	}
	
	@Override
	public void run() {
		if (loaded[0]) return;
		loaded[0] = true;
		new Handler(Looper.getMainLooper()).post(new ReturnToActivityRunnable(this));
	}
}
