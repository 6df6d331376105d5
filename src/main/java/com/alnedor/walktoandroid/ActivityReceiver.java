/*
 * Receives activity-recognition broadcasts and passes each extracted result, with the receiving
 * context, to StepTracker.
 */
package com.alnedor.walktoandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;

import app.walks.StepTracker;

public class ActivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast that carries no recognition result is ignored.
        if (ActivityRecognitionResult.hasResult(intent)) {
            StepTracker.updateActivities(ActivityRecognitionResult.extractResult(intent), context);
        }
    }
}
