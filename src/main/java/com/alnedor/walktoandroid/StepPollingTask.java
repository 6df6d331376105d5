/*
 * Timer task that checks whether step tracking is still running. When StepTracker.service is null
 * or TrackingService is not running, it posts StartStepServiceRunnable to the main thread and
 * cancels the activity's stepTimer if there is one.
 */
package com.alnedor.walktoandroid;

import android.os.Handler;
import android.os.Looper;

import java.util.TimerTask;

import app.events.WalkEventListener;

import app.walks.StepTracker;

class StepPollingTask extends TimerTask {

    final WalkEventListener listener;
    final WalkActivity activity;

    StepPollingTask(WalkActivity activity, WalkEventListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void run() {
        final boolean serviceRunning = WalkActivity.isServiceRunning(TrackingService.class, activity.getApplicationContext());
        // restart tracking when the service is gone
        if (StepTracker.service == null || serviceRunning == false) {
            new Handler(Looper.getMainLooper()).post(new StartStepServiceRunnable(this));
            // Timer.cancel drops every scheduled task, so if this task runs on stepTimer, no
            // further checks follow the restart request.
            if (activity.stepTimer != null)
                activity.stepTimer.cancel();
        }
    }
}
