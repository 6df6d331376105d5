/*
 * Posted to the main looper by StepPollingTask; restarts step tracking through the activity with
 * the task's listener and true as the second argument.
 */
package com.alnedor.walktoandroid;

class StartStepServiceRunnable implements Runnable {

    final StepPollingTask owner;

    StartStepServiceRunnable(StepPollingTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.activity.startStepService(owner.listener, true);
    }
}
