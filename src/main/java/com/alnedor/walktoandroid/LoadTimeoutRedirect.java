/*
 * Opens the tale when LoadTimeoutRunnable finds the achievement sync flag still clear after 10 s.
 */
package com.alnedor.walktoandroid;

class LoadTimeoutRedirect implements Runnable {
	final LoadTimeoutRunnable timeout;
	
	LoadTimeoutRedirect(LoadTimeoutRunnable loadTimeoutRunnable) {
		timeout = loadTimeoutRunnable;
	}
	
	@Override
	public void run() {
		timeout.taleLoader.activity.startTaleActivity(timeout.taleLoader.taleId,timeout.taleLoader.targetClass);
	}
}
