/*
 * Counts steps in a long-running Android service, either from the hardware step counter or, when
 * that is missing, disabled or fails to register, by estimating steps each second from the
 * recognised activity. initTracking runs on every start command and picks one path.
 * registerStepListener feeds onSensorChanged, which reports step deltas against a baseline kept in
 * shared preferences. startStepPolling instead requests activity updates and runs a one-second
 * timer that adds fractional steps. Both paths hand their counts to StepTracker, whose static
 * service field is set in initTracking and cleared in onDestroy; onCreate also starts the service
 * in the foreground and schedules an hourly WorkManager job.
 */
package com.alnedor.walktoandroid;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import androidx.work.PeriodicWorkRequest;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.WorkManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;

import config.DeviceSettings;


import app.walks.AppStorage;
import app.walks.StepTracker;

public class TrackingService extends Service implements SensorEventListener {
    /**
     * Last raw reading of the hardware counter, stored by onSensorChanged; being static, it is
     * shared by every instance.
     */
    public static int stepCount;

    double averageStepDistance;
    double speedThreshold;
    ActivityRecognitionClient activityClient;
    PendingIntent activityPendingIntent;
    ActivityReceiver activityReceiver;
    ArrayList<Object> queuedRecords = new ArrayList<>();
    ArrayList<Object> queuedUpdates = new ArrayList<>();
    Handler handler = new Handler();

    boolean hasStepSensor = false;
    boolean pollingStarted = false;
    boolean foregroundStarted = false;
    boolean activityRequested = false;
    boolean receiverRegistered = false;
    boolean queueFlushing = false;
    boolean warned = false;
    boolean stepSensorActive = false;
    boolean tracking = false;
    Timer timer;

    private void startStepPolling() {
        // Every start command runs initTracking, so polling starts once per service.
        if (pollingStarted) return;
        pollingStarted = true;
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(StepTracker.service) != ConnectionResult.SUCCESS) {
            Toast.makeText(this, "Please install Google Play Services to count steps.", Toast.LENGTH_SHORT).show();
        }

        if (activityClient == null) {
            activityClient = ActivityRecognition.getClient(getApplicationContext());
        }

        // Requests activity updates with an interval of 1 millisecond; results arrive as
        // broadcasts through the pending intent built by getActivityPendingIntent.
        activityClient.requestActivityUpdates(1L, getActivityPendingIntent());

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                double stepsThisTick = 0;
                try {
                    // idleTime grows by one on each tick, so once it reaches 10, and until
                    // something lowers it, no steps are estimated even while walking or running.
                    StepTracker.idleTime++;
                    if (activityClient == null) {
                        activityClient = ActivityRecognition.getClient(getApplicationContext());
                        activityClient.requestActivityUpdates(1L, getActivityPendingIntent());
                    }
                    // Steps per tick come from the stored average steps per minute, with running
                    // counted at three times the walking rate. Example: an average of 120 gives 6
                    // steps a second running and 2 walking; any other activity adds 0.
                    if(StepTracker.currentActivity().equals("RUNNING") && StepTracker.idleTime < 10) {
                        stepsThisTick = (3.0 * StepTracker.stepCount) / 60.0;
                    } else if(StepTracker.currentActivity().equals("WALKING") && StepTracker.idleTime < 10) {
                        stepsThisTick = (1.0 * StepTracker.stepCount) / 60.0;
                    }
                    StepTracker.addSteps(stepsThisTick, getApplicationContext());
                } catch(Exception e) {
                    return;
                }
            }
        };

        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                StepTracker.lastTime++;
                runnable.run();
            }
        };
        // The first tick runs at once, then one each second on the Timer's own background thread,
        // not the main thread.
        timer.scheduleAtFixedRate(timerTask, 0, 1000);
    }

    private void initTracking() {
        StepTracker.service = this;
        StepTracker.sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        try {
            // If the sensor lookup throws, polling starts in the catch, and the second call below
            // returns at once because pollingStarted is already set.
            if (StepTracker.sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null) {
                if(!DeviceSettings.stepSensorDisabled)
                    hasStepSensor = true;
            }
        } catch(Exception e) {
            startStepPolling();
        }
        // With a usable counter the listener is registered only once per service, guarded by
        // stepSensorActive; otherwise the estimate from activity recognition is used.
        if (!hasStepSensor) {
            startStepPolling();
        } else if (!stepSensorActive) {
            registerStepListener();
        }

        speedThreshold = 3.1;

        // These preferences are reread on every start command, so changed values take effect on
        // the next one.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        StepTracker.speed = sharedPreferences.getFloat("distanceTravelled", 0);
        averageStepDistance = sharedPreferences.getFloat("averageStepDistance", (float) 0.71628);
        // The polling path uses this average as its per-minute step rate.
        StepTracker.stepCount = AppStorage.getAverageStepsPerMinute(this);
    }

    /**
     * Schedules PedometerWorker hourly under a unique name; REPLACE swaps out any schedule already
     * queued under that name, so repeated calls leave a single job.
     */
    public static void scheduleServiceVigilance(Context context) {
        PeriodicWorkRequest periodicWorkRequest =
                new PeriodicWorkRequest.Builder(PedometerWorker.class, 1, TimeUnit.HOURS)
                        .build();
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("serviceVigilance", ExistingPeriodicWorkPolicy.REPLACE, periodicWorkRequest);
        WorkManager.getInstance(context).getWorkInfosForUniqueWork("serviceVigilance");
    }

    /**
     * Builds the broadcast intent once and reuses it, so onDestroy removes updates with the same
     * intent they were requested with. Android 12 and later require a mutability flag, and the
     * mutable one lets the system add the recognition result to the intent.
     */
    public PendingIntent getActivityPendingIntent() {
        if(activityPendingIntent == null) {
            Intent intent = new Intent(this, ActivityReceiver.class);
            activityPendingIntent = PendingIntent.getBroadcast(this, 126, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return activityPendingIntent;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Promotes the service with notification id 25631 on Android 8.0 and later; if that throws,
     * the error goes to the log and Crashlytics and the service keeps running without the
     * notification.
     */
    public void startForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                startForeground(25631, StepTracker.buildNotification(this).build());
            } catch (Exception e) {
                e.printStackTrace();
                Log.w("TrackingService: ", "Failed to run in foreground");
                FirebaseCrashlytics.getInstance().log("Failed to run in foreground");
                if (e.getMessage() != null)
                    FirebaseCrashlytics.getInstance().log(e.getMessage());
                if (e.getLocalizedMessage() != null)
                    FirebaseCrashlytics.getInstance().log(e.getLocalizedMessage());
            }
        }
    }

    // For compatibility with OS versions < 26
    public void startServiceCompat(Intent intent) {
        // startForegroundService obliges the service to call startForeground shortly after, so the
        // notification is posted straight away instead of waiting for onStartCommand.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
            startForegroundNotification();
        } else {
            startService(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Starting itself turns the service into a started service, which leads to onStartCommand
        // and keeps it running until stopped.
        Intent intent = new Intent(getApplicationContext(), TrackingService.class);
        startServiceCompat(intent);
        StepTracker.setStartedServiceBefore(this, true);
        // Replaces the handler for the whole process. Uncaught exceptions are recorded, then
        // passed on to the handler it replaces.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                FirebaseCrashlytics.getInstance().log(Log.getStackTraceString(e));
                if (previousHandler != null) previousHandler.uncaughtException(t, e);
            }
        });
        // Runs on each creation; REPLACE keeps just one hourly job.
        scheduleServiceVigilance(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared first so StepTracker no longer refers to a destroyed service.
        StepTracker.service = null;
        StepTracker.ActivityLog.appendLog("\nTrackingService onDestroy called. stepSensorActive: " + stepSensorActive, getApplicationContext());
        if(StepTracker.sensorManager != null) {
            StepTracker.sensorManager.unregisterListener(this);
        }
        if(timer != null) timer.cancel();
        if(activityClient != null) {
            if(activityReceiver != null) {
                unregisterReceiver(activityReceiver);
            }
            // Removal needs the pending intent used for the request, which the cached field
            // supplies.
            activityClient.removeActivityUpdates(getActivityPendingIntent());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundNotification();
        initTracking();
        // The system passes a null intent when it restarts a sticky service it had killed; both
        // return values mark the service as sticky.
        if (intent == null) {
            return START_STICKY_COMPATIBILITY;
        } else {
            return START_STICKY;
        }
    }

    public void registerStepListener() {
        // SENSOR_DELAY_FASTEST asks for counter events as soon as they are available; a false
        // result means no listener was added, so polling takes over.
        boolean registered = StepTracker.sensorManager.registerListener(this,
                StepTracker.sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER),
                SensorManager.SENSOR_DELAY_FASTEST);
        if(registered)
            stepSensorActive = true;
        else
            startStepPolling();
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = sharedPreferences.edit();
            int lastSteps = sharedPreferences.getInt("lastSteps", 0);
            // TYPE_STEP_COUNTER reports the total steps since boot in values[0], not a count per
            // event.
            stepCount = (int) sensorEvent.values[0];

            // A stored baseline of 0 counts as none: the first reading becomes the baseline, so
            // its delta is 0 and nothing is reported for it.
            if(lastSteps == 0) {
                editor.putInt("lastSteps", stepCount);
                editor.apply();
                lastSteps = stepCount;
            }

            // A reading below the baseline means the counter restarted with a reboot, so the
            // whole reading is new steps.
            int stepCountSinceLastPolled = stepCount < lastSteps ? stepCount : stepCount - lastSteps;

            // A positive delta is reported only while WalkActivity.inForeground is set, or once it
            // exceeds 50. Otherwise the baseline stays put and steps pile up. Example: with
            // baseline 1000, a reading of 1030 waits, and 1060 reports 60 and moves the baseline
            // to 1060.
            if(stepCountSinceLastPolled > 0 && (WalkActivity.inForeground || (stepCountSinceLastPolled > 50 && !DeviceSettings.stepSensorDisabled))) {
                // The baseline moves before reporting, so the next event does not count the same
                // steps again.
                editor.putInt("lastSteps", stepCount);
                editor.apply();

                StepTracker.reportSteps(getApplicationContext(), stepCountSinceLastPolled, true);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }
}
