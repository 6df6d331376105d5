/*
 * setUp imitates a fresh process: it clears the WorkManager and startup singletons so the startup
 * provider builds WorkManager anew. It also marks the walk screen as not in front, and stores the
 * user and selected-walk preferences, walk w1 with chapter 1 and two 100-step waypoints, and a
 * cumulativeDistance achievement at 100. start() creates TrackingService and delivers two start
 * commands. The tests then drive steps through step-counter sensor events, through
 * activity-recognition intents sent to the service's PendingIntent, or through
 * StepTracker.reportSteps directly. Results are read from the database, WalkProgress and the
 * notification shadow. waitFor and nextTick poll because those results arrive after the triggering
 * call returns. tearDown destroys the service and clears the static foreground flag, since static
 * state outlives a test.
 */
package com.alnedor.walktoandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.preference.PreferenceManager;
import androidx.startup.AppInitializer;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import app.walks.Achievement;
import app.walks.AchievementPredicate;
import app.walks.AppStorage;
import app.walks.Stage;
import app.walks.StepTracker;
import app.walks.Walk;
import app.walks.WalkDatabaseHelper;
import app.walks.WalkProgress;
import app.walks.Waypoint;

/**
 * Step counting in the background for a walk whose first chapter (waypoints of 100 steps) is
 * downloaded, with a distance achievement at 100 steps, the walk screen not showing unless said.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest {

    Application context;
    SharedPreferences prefs;
    WalkDatabaseHelper db;
    ServiceController<TrackingService> service;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        FreshProcess.reset();
        // A new process, named after the package: no WorkManager yet; its provider starts it.
        ShadowApplication.setProcessName(context.getApplicationInfo().processName);
        // Clears the singletons, so the provider below builds a new WorkManager instead of reusing
        // one left by an earlier test.
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        WorkManagerImpl.setDelegate(null);
        // Acquiring a client creates the startup provider, whose creation runs the initializers;
        // the client is closed at once because only that side effect is needed.
        context.getContentResolver().acquireContentProviderClient(context.getPackageName() + ".androidx-startup").close();
        // A static flag, so it must be reset before each test as well as after it.
        WalkActivity.inForeground = false;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // "Uid" must match the achievement predicates' user, and "selectedWalkID" the walk stored
        // below.
        prefs.edit().putString("Uid", "user1").putString("selectedWalkID", "w1").apply();
        db = AppStorage.getDatabase(context);
        db.addWalk(new Walk("w1", "The Walk", 2, "source", "description", true));
        db.addChapter(new Stage(1, true, "w1", false, true, 0));
        // Both waypoints are 100 steps in chapter 1, but only the first is read by the assertions.
        db.addWaypoint(new Waypoint(1, "The Gate", "You set off through the gate.", 0, 100, "", 1, "w1", false, 0, 0, new ArrayList<String>()));
        db.addWaypoint(new Waypoint(2, "The Bridge", "A bridge over the river.", 0, 100, "", 1, "w1", false, 0, 0, new ArrayList<String>()));
        // The threshold of 100 lies between the 80 and 150 totals of the first test, so it
        // separates its two checks.
        db.addAchievement(new Achievement("cumulativeDistance", "Walk 100 steps", new ArrayList<>(Arrays.asList(new AchievementPredicate("Amount", ">=", "100", null, "user1"))), false, "", false, 0, "First Steps", 0));
    }

    TrackingService start() {
        // startCommand(flags 0, startId 1) is the test's own start.
        service = Robolectric.buildService(TrackingService.class, new Intent(context, TrackingService.class)).create().startCommand(0, 1);
        // onCreate started the service on itself, so Android delivers that start as well.
        service.startCommand(0, 2);
        // Runs the main-thread work that the two starts posted.
        shadowOf(Looper.getMainLooper()).idle();
        return service.get();
    }

    @After
    public void tearDown() {
        // Null when a test has already destroyed the service.
        if (service != null) service.destroy();
        WalkActivity.inForeground = false;
    }

    void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 100 rounds of 50 ms; on timeout it returns silently, so callers must assert the
        // condition themselves.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    void reboot() throws Exception {
        // The boot broadcast is expected to reset lastSteps to 0, and the wait confirms it has
        // been handled before the service starts.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> prefs.getInt("lastSteps", -1) == 0);
    }

    @Test
    public void stepCounterEventsAfterABootBecomeTheDaysStepsTotalWaypointProgressAndAchievement() throws Exception {
        // The counter stood at 5000 before the reboot; it starts again from 0.
        prefs.edit().putInt("lastSteps", 5000).apply();
        reboot();
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        // The counter is registered before start(), so the service finds it when it looks for
        // sensors.
        shadowOf(sensorManager).addSensor(counter);
        TrackingService trackingService = start();

        assertEquals(25631, shadowOf(trackingService).getLastForegroundNotificationId());
        // Tapping the foreground notification must open LoadingActivity.
        assertOpensLoadingActivity(shadowOf(trackingService).getLastForegroundNotification());

        // The first reading is the baseline; 30 more wait while the walk screen is not showing.
        for (float reading : new float[] {1000, 1030, 1080}) {
            // Trace: 1000 is the baseline, then 1030 and 1080 give 1080 - 1000 = 80 steps, the
            // figure the day total, walk total and waypoint 1 all show below.
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(counter).setValues(new float[] {reading}).build());
        }
        waitFor(() -> db.getWaypoint(1, "w1", 1).distance == 80);
        assertEquals(80, db.getTravellingDay(WalkProgress.getCurrentDayKey()).count);
        assertEquals(80, WalkProgress.getTotalDistanceTravelled(context));
        assertEquals(80, db.getWaypoint(1, "w1", 1).distance, 0);
        // 80 steps are still below the achievement's 100.
        assertFalse(db.getAchievement("cumulativeDistance").completed);

        // 1150 - 1000 = 150 steps: waypoint 1 passes its 100, and the total crosses the
        // achievement's 100.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(counter).setValues(new float[] {1150}).build());
        waitFor(() -> db.getWaypoint(1, "w1", 1).completed);
        assertEquals(150, WalkProgress.getTotalDistanceTravelled(context));
        assertTrue(db.getAchievement("cumulativeDistance").completed);
        // The unlock notice is read back by the id it is posted under.
        Notification unlocked = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
        assertEquals("You just unlocked the achievement First Steps!", unlocked.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notice opens LoadingActivity with the achievement's id in the
        // earnedAchievement extra.
        assertEquals("cumulativeDistance", assertOpensLoadingActivity(unlocked).getStringExtra("earnedAchievement"));
    }

    @Test
    public void aStepCounterThatRestartedBelowTheBaselineWithoutTheBootBroadcastCountsItsNewSteps() throws Exception {
        // The counter stood at 5000 before a reboot that the app, force-stopped, did not hear of.
        prefs.edit().putInt("lastSteps", 5000).apply();
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sensorManager).addSensor(counter);
        // With no boot broadcast, lastSteps is still 5000 when the readings arrive.
        start();

        // Both readings are below the stored 5000; the expected 80 shows the counter is taken as
        // having restarted from 0, so 80 - 0 = 80.
        for (float reading : new float[] {30, 80}) {
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(counter).setValues(new float[] {reading}).build());
        }
        waitFor(() -> db.getWaypoint(1, "w1", 1).distance == 80);
        assertEquals(80, WalkProgress.getTotalDistanceTravelled(context));
        assertEquals(80, db.getWaypoint(1, "w1", 1).distance, 0);
    }

    @Test
    public void anUncaughtExceptionIsPassedOnToTheHandlerTheServiceReplaced() throws Exception {
        // Kept so the finally block can put back the runner's handler for later tests.
        Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new ArrayList<>();
        // Installed before start(), so this recorder is the handler the service finds and
        // replaces.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        try {
            start();
            RuntimeException crash = new RuntimeException("crash");
            // A thread with no handler of its own uses the default one, and join() makes sure the
            // handler has run before the check.
            Thread thread = new Thread(() -> { throw crash; });
            thread.start();
            thread.join();
            // Exactly one throwable, and the same instance, reached the replaced handler.
            assertEquals(Arrays.asList(crash), passedOn);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(system);
        }
    }

    @Test
    public void stepsReachingAStepsPerDayTierUnlockIt() {
        db.addAchievement(new Achievement("stepsInOneDayTierOne", "Walk 150 steps in one day", new ArrayList<>(Arrays.asList(new AchievementPredicate("Steps In One Day", ">=", "150", null, "user1"))), false, "", false, 0, "Long Day", 0));
        // 100 steps alone stay below the tier's 150.
        StepTracker.reportSteps(context, 100, false);
        assertFalse(db.getAchievement("stepsInOneDayTierOne").completed);

        // 100 + 60 = 160 reaches the tier's 150.
        StepTracker.reportSteps(context, 60, false);
        assertTrue(db.getAchievement("stepsInOneDayTierOne").completed);
        Notification unlocked = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
        assertEquals("You just unlocked the achievement Long Day!", unlocked.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** On targetSdk 31+ a PendingIntent must say whether it is mutable, or Android refuses it. */
    Intent assertOpensLoadingActivity(Notification notification) throws Exception {
        // A mutable or unflagged PendingIntent fails this check.
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        notification.contentIntent.send();
        // send() starts the wrapped intent, which the shadow records as the next started activity.
        Intent opened = shadowOf(context).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), opened.getComponent().getClassName());
        return opened;
    }

    @Test
    public void withoutAStepCounterWalkingAddsStepsAtTheUsersPaceAfterABootToo() throws Exception {
        // 3000 steps were estimated before the reboot.
        prefs.edit().putInt("lastSteps", 3000).putInt("newSteps", 3000).apply();
        reboot();
        // 90 steps a minute is 1.5 steps a second, hence ticks * 1.5 below.
        AppStorage.setAverageStepsPerMinute(context, 90);
        // The walk screen is in front, so each second's steps are reported at once.
        WalkActivity.inForeground = true;
        TrackingService trackingService = start();

        // Waits for a tick boundary, so counting starts aligned with the timer.
        long walkingFrom = nextTick();
        long start = System.currentTimeMillis();
        // WALKING and ON_FOOT at confidence 90 start the estimation; the STILL result below stops
        // it.
        recognize(trackingService, new DetectedActivity(DetectedActivity.WALKING, 90), new DetectedActivity(DetectedActivity.ON_FOOT, 90));
        Thread.sleep(4000);
        long ticks = nextTick() - walkingFrom;
        recognize(trackingService, new DetectedActivity(DetectedActivity.STILL, 90));
        // One polling timer however often the service was started: at most a tick a second.
        assertTrue(ticks <= (System.currentTimeMillis() - start) / 1000 + 1);
        // The cast truncates: 5 ticks give 7.5, so 7 steps. The 3000 estimated before the reboot
        // are not in the expected totals.
        int steps = (int) (ticks * 1.5);
        waitFor(() -> WalkProgress.getTotalDistanceTravelled(context) >= steps);
        // Gives any late tick time to add steps, so the exact-match checks below catch an
        // overshoot.
        Thread.sleep(200);
        assertEquals(steps, WalkProgress.getTotalDistanceTravelled(context));
        assertEquals(steps, db.getTravellingDay(WalkProgress.getCurrentDayKey()).count);
        assertEquals(steps, db.getWaypoint(1, "w1", 1).distance, 0);
    }

    @Test
    public void withoutAStepCounterPollingStopsWhenTheServiceIsDestroyed() throws Exception {
        start();
        nextTick();
        service.destroy();
        service = null;
        // Lets a tick already under way finish before the value is sampled.
        Thread.sleep(100);
        long ticks = StepTracker.lastTime;
        // 1.5 s spans at least one tick period, so an unchanged value means the timer stopped.
        Thread.sleep(1500);
        assertEquals(ticks, StepTracker.lastTime);
    }

    /** Waits until a one-second polling tick has passed and returns the tick count. */
    long nextTick() throws Exception {
        long tick = StepTracker.lastTime;
        waitFor(() -> StepTracker.lastTime != tick);
        // Gives the tick's own work time to finish before the caller reads the results.
        Thread.sleep(100);
        return StepTracker.lastTime;
    }

    /** Play services delivers a recognition result through the PendingIntent the service gave it. */
    void recognize(TrackingService trackingService, DetectedActivity... activities) throws Exception {
        Intent update = new Intent();
        ActivityRecognitionResult result = new ActivityRecognitionResult(Arrays.asList(activities), System.currentTimeMillis(), SystemClock.elapsedRealtime());
        // The result is serialized under the extra that ActivityRecognitionResult reads an
        // intent's result from.
        SafeParcelableSerializer.serializeToIntentExtra(result, update, "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT");
        // send() with a fill-in intent merges these extras into the service's PendingIntent, as
        // Play services would.
        trackingService.getActivityPendingIntent().send(context, 0, update);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pedometerWorkerScheduledByTheServiceRestartsItWhenStopped() throws Exception {
        // As TrackingService.onCreate does; no service runs (Robolectric's ActivityManager lists none).
        TrackingService.scheduleServiceVigilance(context);
        // The periodic work is due at once; after its run it waits, enqueued, for the next hour.
        waitFor(() -> shadowOf(context).peekNextStartedService() != null && work().getState() == WorkInfo.State.ENQUEUED);
        // The worker started TrackingService, since no service is listed as running.
        assertEquals(TrackingService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
        assertEquals(WorkInfo.State.ENQUEUED, work().getState());
    }

    WorkInfo work() throws Exception {
        List<WorkInfo> work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("serviceVigilance").get();
        // The unique name must map to a single work entry.
        assertEquals(1, work.size());
        return work.get(0);
    }
}
