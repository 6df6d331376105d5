/*
 * Holds the step-tracking state as static fields shared by the service, the walk screen and
 * background threads. Activity-recognition results are stored by updateActivities and classified
 * later by currentActivity. Step counts flow from addSteps, which batches them in shared
 * preferences, to reportSteps and then to the synchronized processSteps. processSteps records the
 * distance on the selected walk and passes unlocked achievements and waypoint progress either to
 * the walk screen's listener or to notifications. The class also builds the foreground-service
 * notification, stores the selected walk and runs a one-second timer that keeps a rolling activity
 * log.
 */
package app.walks;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.alnedor.walktoandroid.LoadingActivity;
import com.alnedor.walktoandroid.R;
import com.alnedor.walktoandroid.TrackingService;
import com.alnedor.walktoandroid.WalkActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.events.WalkEventListener;
import androidx.preference.PreferenceManager;
import com.google.android.gms.location.DetectedActivity;

public class StepTracker {

    public static double speed = 0;

    public static int stepCount = 0;
    /**
     * Running total in steps, added to by processSteps; it is never converted to a distance here.
     */
    public static double totalDistance;
    /**
     * Only read, by the log timer's handler.
     */
    public static long lastTime = 0;
    /**
     * Activity names from the latest recognition result, in the order of that result's list.
     * currentActivity checks positions 0 and 1 of this list.
     */
    static ArrayList<String> recentActivities = new ArrayList<>();
    /**
     * Latest recognition result keyed by activity name. Entries are replaced, not merged, on every
     * update.
     */
    static HashMap<String,DetectedActivity> activityMap = new HashMap<String, DetectedActivity>();
    /**
     * Cache of the selected walk. selectWalk sets it, and getSelectedWalk fills it lazily.
     */
    public static Walk currentWalk;
    public static Waypoint currentWaypoint;
    /**
     * When set while the walk screen is in the foreground, it receives achievements and step
     * updates instead of system notifications.
     */
    public static WalkEventListener walkListener;

    /**
     * Returns the cached walk if there is one. Otherwise it loads the walk whose id is saved under
     * "selectedWalkID" and caches it. A null lookup leaves the cache empty, so the next call
     * queries the database again.
     */
    public static Walk getSelectedWalk(Context context) {
        if(currentWalk!=null)return currentWalk;
        WalkDatabaseHelper db = AppStorage.getDatabase(context);
        currentWalk = db.getWalk(PreferenceManager.getDefaultSharedPreferences(context).getString("selectedWalkID", ""));
        return currentWalk;
    }

    public static TrackingService service;


    /**
     * Classifies the latest result with fixed thresholds. Vehicle, bicycle and still are checked
     * first, and any of them above 60 wins over walking or running. Walking or running also passes
     * with a weaker score when on-foot and that activity are both above 40, still is at least 10,
     * and both names sit in the first two places of recentActivities. Example: walking 45, on_foot
     * 50, still 10, recentActivities [ON_FOOT, WALKING, STILL] gives WALKING. Running is
     * considered only when no walking entry exists. Everything else, including an exception, gives
     * UNKNOWN.
     */
    public static String currentActivity() {
        // Guards against the collections being cleared before the first update arrives.
        if(activityMap == null)activityMap = new HashMap<>();
        if(recentActivities == null)recentActivities = new ArrayList<>();
        DetectedActivity inVehicle = activityMap.get("IN_VEHICLE");
        DetectedActivity onBicycle = activityMap.get("ON_BICYCLE");
        DetectedActivity still = activityMap.get("STILL");
        DetectedActivity walking = activityMap.get("WALKING");
        DetectedActivity foot = activityMap.get("ON_FOOT");
        DetectedActivity running = activityMap.get("RUNNING");
         try {
             if (inVehicle != null && inVehicle.getConfidence() > 60) return "IN_VEHICLE";
             if (onBicycle != null && onBicycle.getConfidence() > 60) return "ON_BICYCLE";
             if (still != null && still.getConfidence() > 60) return "STILL";

             if (walking != null) {
                 if (walking.getConfidence() > 60) {
                     // A walking or running verdict clears idleTime. Other verdicts leave it
                     // untouched.
                     idleTime = 0;
                     return "WALKING";
                 }
                 if (foot != null && foot.getConfidence() > 40 && walking.getConfidence() > 40 && still != null && still.getConfidence() >= 10) {
                     if ((recentActivities.indexOf("WALKING") == 0 || recentActivities.indexOf("WALKING") == 1) && (recentActivities.indexOf("ON_FOOT") == 0 || recentActivities.indexOf("ON_FOOT") == 1)) {
                         idleTime = 0;
                         return "WALKING";
                     }
                 }
             } else {
                 if (running != null) {
                     if (running.getConfidence() > 60) {
                         idleTime = 0;
                         return "RUNNING";
                     }
                     if (foot != null && foot.getConfidence() > 40 && running.getConfidence() > 40 && still != null && still.getConfidence() >= 10) {
                         if ((recentActivities.indexOf("RUNNING") == 0 || recentActivities.indexOf("RUNNING") == 1) && (recentActivities.indexOf("ON_FOOT") == 0 || recentActivities.indexOf("ON_FOOT") == 1)) {
                             idleTime = 0;
                             return "RUNNING";
                         }
                     }
                 }
             }
         }catch (Exception e){e.printStackTrace();}
        return "UNKNOWN";

    }

    /**
     * Set to 0 each time currentActivity reports walking or running.
     */
    static public long idleTime = 0;

    /**
     * Rebuilds both collections from the new result, so only the most recent result is considered.
     * Types outside the six handled ones are dropped. If a type appears twice, the map keeps the
     * last entry and the list keeps both.
     */
    public static void updateActivities(ActivityRecognitionResult result, Context context) {
        List<DetectedActivity> detectedActivities = result.getProbableActivities();
        activityMap = new HashMap<>();
        recentActivities = new ArrayList<>();
        // activity type codes: 0 in vehicle, 1 on bicycle, 2 on foot, 3 still, 7 walking, 8 running
        for(DetectedActivity activity : detectedActivities) {
            // ON_FOOT is tested in its own if, outside the else-if chain that follows.
            if(activity.getType() == DetectedActivity.ON_FOOT) {
                activityMap.put("ON_FOOT",activity);
                recentActivities.add("ON_FOOT");
            }
            if(activity.getType() == DetectedActivity.WALKING) {
                activityMap.put("WALKING", activity);
                recentActivities.add("WALKING");
            } else if(activity.getType() == DetectedActivity.STILL) {
                activityMap.put("STILL",activity);
                recentActivities.add("STILL");
            } else if(activity.getType() == DetectedActivity.RUNNING) {
                activityMap.put("RUNNING",activity);
                recentActivities.add("RUNNING");
            } else if(activity.getType() == DetectedActivity.IN_VEHICLE) {
                activityMap.put("IN_VEHICLE",activity);
                recentActivities.add("IN_VEHICLE");
            } else if(activity.getType() == DetectedActivity.ON_BICYCLE) {
                activityMap.put("ON_BICYCLE",activity);
                recentActivities.add("ON_BICYCLE");
            }
        }

                String a = result.getProbableActivities()+""+result.getTime()+""+result.getElapsedRealtimeMillis();

    }

    static ArrayList<Double> speedSamples = new ArrayList<>();
    /**
     * Fraction of a step left over by addSteps' integer cast, carried into the next call.
     */
    static double stepFraction = 0;


    /**
     * Static log of sensor steps and speeds, cleared every 60 timer ticks by the handler in
     * startLogTimer.
     */
    public static class ActivityLog {

        public static double stepSensorSteps=0;
        public static int tickCount=0;
        public static String logText;
        public static ArrayList<Double> speedHistory;
        public static Timer logTimer;
        /**
         * Appends a block with the tick count, sensor steps and mean speed, followed by the given
         * text.
         */
        public static void appendLog(String s, Context context){
            // speedHistory is null only before the first start. startLogTimer and resetLog both
            // leave it non-null, so this branch starts at most one timer.
            if(speedHistory==null){
                startLogTimer(context);
            }
            double total = 0;
            int size = 0;
            if(speedHistory!=null){
                size = speedHistory.size();
                for(double speed:speedHistory){
                    total+=speed;
                }
            }
            // An empty history gives an average of 0 instead of dividing by zero.
            double average = size == 0 ? 0 : total/size;
            logText+="\n*** START AR LOGS ***\n" +
                    "Current time: "+tickCount+"\n"+
                    "Step sensor steps: "+ stepSensorSteps +"\n" +
                    "Current average speed: "+ average +
                    s +
                    "\n *** END AR LOGS ***";
        }

        /**
         * Clears the counters and the log text and replaces speedHistory with a new empty list.
         */
        public static void resetLog(){
            tickCount = 0;
            logText = "";
            speedHistory = new ArrayList<>();
            stepSensorSteps = 0;
            logText="";
        }

        /**
         * The timer thread increments tickCount and posts to a main-looper handler, so the reset
         * runs on the main thread. The handler tests tickCount >= 60, so a late handler still
         * resets, and resetLog sets it back to 0, so the cycle repeats every 60 ticks.
         */
        static void startLogTimer(final Context context){
            // Counters are reset before scheduling, so the first 60-tick cycle starts from zero.
            tickCount = 0;
            speedHistory = new ArrayList<>();
            stepSensorSteps = 0;

            final Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    try {
                        // These guards keep the handler working if the fields were cleared between
                        // ticks.
                        if(speedHistory == null)speedHistory = new ArrayList<>();
                        if(logText == null)logText = "";

                        // after a minute of ticks the collected log is reset
                        if(tickCount >= 60){
                            double average = 0;
                            int size = 0;
                            for(double speed:speedHistory){
                                average+=speed;
                            }
                            size = speedHistory.size();
                            String phonePosition = PreferenceManager.getDefaultSharedPreferences(context).getString("phoneLocation", "no phone position");
                            double sac = AppStorage.getAverageStepsPerMinute(context);
                            double distance = totalDistance;
                            long time = lastTime;

                            resetLog();
                        }
                    }catch (Exception e){
                    }
                }
            };

            logTimer = new Timer();
            // The initial delay is 0 and the period is 1000 ms, so the first tick fires at once
            // and tickCount advances about once a second on the timer thread.
            logTimer.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {
                    tickCount++;

                    Message m = handler.obtainMessage(1);
                    m.sendToTarget();
                }
            }, 0, 1000L);
        }
    }


    /**
     * The channel id and the fallback title are both the app name. On API 26 and above the channel
     * is registered before the builder uses it, because notifications posted there need an
     * existing channel.
     */
    public static NotificationCompat.Builder buildNotification(TrackingService t) {
        String CHANNEL_ID = AppStorage.getAppName();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CHANNEL_ID = AppStorage.getAppName();
            String CHANNEL_NAME = "Counting your steps";
            NotificationChannel chan = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            chan.setLightColor(Color.GREEN);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager service = (NotificationManager) t.getSystemService(Context.NOTIFICATION_SERVICE);
            service.createNotificationChannel(chan);
        }


        NotificationCompat.Builder notification = new NotificationCompat.Builder(t.getApplicationContext(), CHANNEL_ID);
        String whatThisIsAbout = AppStorage.getAppName();
        try{
            // Any exception while reading the selected walk's name leaves the plain app name as
            // the title.
            whatThisIsAbout = AppStorage.getDatabase(t).getWalk(PreferenceManager.getDefaultSharedPreferences(t).getString("selectedWalkID", "")).name+ " on " + AppStorage.getAppName();
        }catch (Exception e){}

            Intent resultIntent = new Intent(t, LoadingActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(t);
        stackBuilder.addNextIntent(resultIntent);
        // Tapping the notification opens LoadingActivity through a task stack. FLAG_IMMUTABLE is
        // added from API 23 on, and newer platforms require an explicit mutability flag.
        // FLAG_UPDATE_CURRENT refreshes an existing intent that has the same request code.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(6756, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

        // setOngoing keeps the notification from being swiped away while the service runs. The
        // priority only matters below API 26, where channels don't exist.
        notification.setOngoing(true).setAutoCancel(true).setSmallIcon(R.mipmap.icon_3 ).setLargeIcon(BitmapFactory.decodeResource(t.getResources(),
                R.mipmap.icon_3)).setPriority(Notification.PRIORITY_HIGH).setContentTitle(whatThisIsAbout)
                .setContentIntent(resultPendingIntent).setContentText("Counting your steps");

        return notification;
    }



    /**
     * Reads the flag written by setStartedServiceBefore and defaults to false.
     */
    public static boolean hasStartedService(Context c){return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("startedServiceBefore", false);}
    /**
     * Adds steps to the "newSteps" total. It reports only when the walk screen is resumed or more
     * than 50 unreported steps have built up. Example: lastSteps 100, newSteps 140, add 15.8 → 15
     * is added, giving 155; the difference is 55, so 55 are reported and lastSteps becomes 155.
     * The fraction the cast drops is carried to the next call.
     */
    public static void addSteps(double numberOfSteps, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        String lastSteps = "lastSteps";
        int sharedPrefsSteps = prefs.getInt(lastSteps,0);

        String newSteps = "newSteps";
        // The cast truncates. Example: stepFraction 0.6 plus 15.8 is 16.4, which gives 16 steps
        // and carries 0.4.
        int roundedSteps = (int) (numberOfSteps + stepFraction);
        stepFraction = numberOfSteps + stepFraction - roundedSteps;


        int sharedPrefsNewSteps = prefs.getInt(newSteps, 0);
        sharedPrefsNewSteps = sharedPrefsNewSteps + roundedSteps;
        // The running total is written on every call, even when nothing is reported.
        editor.putInt(newSteps, sharedPrefsNewSteps);

        // In the foreground every call reports. In the background steps build up until the
        // unreported gap exceeds 50.
        if(WalkActivity.inForeground  || sharedPrefsNewSteps-sharedPrefsSteps > 50) {

            int difference = sharedPrefsNewSteps-sharedPrefsSteps;

            // The new baseline is saved before reporting, so the same steps are not reported by a
            // later call.
            editor.putInt(lastSteps, sharedPrefsNewSteps);

            editor.apply();
            reportSteps(context, difference, true);
        }
        // Commits the newSteps total on the path that does not report. On the reporting path it
        // runs a second time.
        editor.apply();



    }


    /**
     * Counts of zero or less are ignored. Walking reports run on a new thread, and other reports
     * run on the caller's thread. addSteps always passes walking as true.
     */
    public static void reportSteps(final Context context, final int numberOfSteps, final boolean walking) {
        if (numberOfSteps > 0) {
            if(walking) {
                new Thread() {
                    @Override
                    public void run() {
                        super.run();

                        processSteps(context, numberOfSteps, walking);
                    }
                }.start();
            } else processSteps(context, numberOfSteps, walking);
        }
    }



    /**
     * totalDistance is incremented by step counts, not by a converted distance. Reports are
     * processed one at a time, so reports from several threads all count.
     */
    public static synchronized void processSteps(final Context context, int numberOfSteps, boolean walking){


        try {
            // Kept in its own try so a failure here doesn't stop the distance from being recorded
            // below.
            totalDistance = totalDistance + ((double) numberOfSteps);

            ActivityLog.stepSensorSteps = ActivityLog.stepSensorSteps+ numberOfSteps;
        }catch (Exception e){e.printStackTrace();}

        try {
            // A null return means no achievements were unlocked by these steps.
            ArrayList<Achievement> achievements = WalkProgress.recordDistance(context, numberOfSteps, AppStorage.getDatabase(context));
            if (achievements != null) {
                // The listener takes achievements only while the walk screen is in the foreground.
                // In every other case each achievement becomes a system notification.
                if (WalkActivity.inForeground) {
                    if (walkListener != null) {
                        walkListener.onAchievementsUnlocked(achievements);
                    }else{
                        notifyWaypoints(context, achievements);
                    }
                } else {
                    notifyWaypoints(context, achievements);
                }
            }
            if (getSelectedWalk(context) != null) {
                // Achievements unlocked while finding the current waypoint are shown as
                // notifications through this callback.
                Waypoint waypoint = WalkActivity.getCurrentWaypoint(context, new AchievementManager.AchievementCallback() {
                    @Override
                    public void onUnlocked(Achievement achievement) {
                        AchievementManager.showUnlockNotification(context, achievement);
                    }
                });
                if (waypoint != null) {
                    // When the foreground screen has a listener, it handles the steps and the
                    // method returns without calling recordSteps. trackingRequested records
                    // whether the listener path was taken (false) or the screen was in the
                    // foreground with no listener (true).
                    if (WalkActivity.inForeground) {
                        if(walkListener!=null) {
                            WalkActivity.trackingRequested = false;
                            walkListener.onStepsRecorded(waypoint, ((double) numberOfSteps), walking);
                            return;
                        }else WalkActivity.trackingRequested = true;
                    }
                    // Reached in the background or when there is no listener.
                    WalkActivity.recordSteps(waypoint, ((double) numberOfSteps), context);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Starts the service only on API 26 and above. Below that no service is started here, but the
     * toast is still shown. Errors from the toast are swallowed so they cannot break the caller.
     */
    public static void startServiceCompat(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startService(new Intent(context, TrackingService.class));
        }
        try{
            Toast.makeText(context, AppStorage.getAppName()+" is now counting your steps in the background", Toast.LENGTH_LONG).show();
        }catch (Exception e){}

    }

    /**
     * Saves the id, records it as the last walk and reloads the cache, so getSelectedWalk then
     * returns the new walk without another lookup.
     */
    public static void selectWalk(Context context, String walkID){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("selectedWalkID", walkID);
        editor.apply();
        AppStorage.setLastWalk(context, walkID);
        currentWalk = AppStorage.getDatabase(context).getWalk(walkID);

    }


    /**
     * Stores the flag read by hasStartedService. apply writes it asynchronously.
     */
    public static void setStartedServiceBefore(Context context, boolean started){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("startedServiceBefore", started);
        editor.apply();
    }

    public static SensorManager sensorManager;


    /**
     * Shows one unlock notification per achievement, in list order.
     */
    public static void notifyWaypoints(Context context, ArrayList<Achievement> achievements) {
        for (Achievement achievement : achievements) {
            AchievementManager.showUnlockNotification(context, achievement);
        }
    }

    public static void runInForeground(final TrackingService t){
        // Start a foreground service (let the user know by displaying a persistent notification)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // 5361 is the notification id used for the foreground notification. If the call
                // fails, the error is logged and the service keeps running without foreground
                // status.
                t.startForeground(5361, buildNotification(t).build());
            } catch (Exception e) {e.printStackTrace();
                Log.w("TrackingService: ", "Failed to run in foreground");
            }
        }
    }


}
