/*
 * Second step of the first-run fetch chain: clears the retry count, starts a fresh 10 s fetch
 * timeout, then fetches the first walks with ShowTalesRunnable as the next step.
 */
package com.alnedor.walktoandroid;

import app.walks.RemoteConfigManager;

class FetchTalesCallback implements Runnable {
	final FetchTalesRunnable runner;
	FetchTalesCallback(FetchTalesRunnable fetchTalesRunnable) {
		runner = fetchTalesRunnable;
	}
	
	@Override
	public void run() {
		runner.activity.retryCount = 0;

		runner.activity.rescheduleFetchTimeout(runner.timeout);
		RemoteConfigManager.fetchFirstWalks(runner.activity.getApplicationContext(),
		                                    new ShowTalesRunnable(this)
		);
	}
}
