/*
 * Opens the target screen after LoadCallback finds the achievement sync finished before the
 * timeout.
 */
package com.alnedor.walktoandroid;

class ReturnToActivityRunnable implements Runnable {
	final LoadCallback callback;
	
	ReturnToActivityRunnable(LoadCallback loadCallback) {
		callback = loadCallback;
	}
	
	@Override
	public void run() {
		callback.taleLoader.activity.startTaleActivity(callback.taleLoader.taleId,callback.taleLoader.targetClass);
	}
}
