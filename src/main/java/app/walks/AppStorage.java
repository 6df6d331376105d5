/*
 * Holds app-wide state in static fields and keeps small settings and caches in the default
 * SharedPreferences, mostly as one setter and one getter per key, with lists and maps stored as
 * Jackson JSON strings. A single WalkDatabaseHelper for the current user is built lazily and
 * rebuilt when it has no user id. runSync gathers local progress and achievements and starts one
 * SyncTask, guarded by startTaskOnce. Its SyncCallback passes the server's JSON to syncUserData,
 * which merges walks, chapters and waypoints through parseWalk, createStage and parseWaypoint, so
 * that completion and distance of stored records only rise. Rate-limited actions keep per-tag
 * lists of second timestamps trimmed to the last day.
 */
package app.walks;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.alnedor.walktoandroid.R;
import network.tasks.SyncTask;
import androidx.preference.PreferenceManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public final class AppStorage {

    /**
     * Shared by every caller of getDatabase and replaced there whenever it is null or its userId
     * is null or empty.
     */
    public static WalkDatabaseHelper database;

    public static HashMap<Integer, Point> pointCache = new HashMap<>();

    public static HashMap<Integer, Bitmap> bitmapCache = new HashMap<>();

    /**
     * Class names of tasks started through startTaskOnce that are still within their holdback
     * period; created lazily, and in this class touched only inside the two synchronized methods
     * at the end.
     */
    public static ArrayList<String> runningTasks;

    public static int sessionCounter = 0;

    public static String getAppName() {
        return "Waytales";
    }

    /**
     * Builds a new helper for getUid's current id when none exists or the existing one has a null
     * or empty userId, so after a start with no known user a later call picks up a uid that has
     * since become available.
     */
    public static WalkDatabaseHelper getDatabase(Context context) {
        if (database == null || database.userId == null || database.userId.equals("")) {
            database = new WalkDatabaseHelper(context, getUid(context));
        }
        return database;
    }

    /**
     * Prefers the signed-in Firebase user's uid and copies it into the "Uid" preference on every
     * call, so the last known id survives sign-out; with no signed-in user it returns that stored
     * id, or an empty string if none was ever stored.
     */
    public static String getUid(Context context) {
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        if (currentUser != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            prefsEditor.putString("Uid", FirebaseAuth.getInstance().getCurrentUser().getUid());
            prefsEditor.apply();

            return FirebaseAuth.getInstance().getCurrentUser().getUid();
        } else {
            return preferences.getString("Uid", "");
        }
    }

    /**
     * Same steps and result as getUid, including the write to the "Uid" preference.
     */
    public static String loadUid(Context context) {
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        if (currentUser != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            prefsEditor.putString("Uid", FirebaseAuth.getInstance().getCurrentUser().getUid());
            prefsEditor.apply();

            return FirebaseAuth.getInstance().getCurrentUser().getUid();
        } else {
            return preferences.getString("Uid", "");
        }
    }

    /**
     * The in-memory heroicLevel is updated too, so getHeroicLevel returns the new value at once
     * without reading the preference.
     */
    public static void setHeroicLevel(Context context, String level) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = preferences.edit();

        prefsEditor.putString("isHeroic", level);
        prefsEditor.apply();

        heroicLevel = level;
    }

    // Stores the value a subscription was confirmed with; it does not change the heroic level
    public static void setSubscriptionToken(Context context, String token) {
        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefsEditor.putString("subscriptionToken", token);
        prefsEditor.apply();
    }

    // True only when the stored flag "launchCountDisabled" is set; nothing in the app sets it
    public static boolean isLaunchCountDisabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("launchCountDisabled", false);
    }

    /**
     * Starts as null, so reads fall back to the "isHeroic" preference; once setHeroicLevel runs,
     * this value takes precedence for the rest of the process.
     */
    public static String heroicLevel;

    /**
     * With neither the field nor the preference set, the result is "false", which hasSubscription
     * treats as no subscription.
     */
    public static String getHeroicLevel(Context context) {
        if (heroicLevel != null) { return heroicLevel; }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences.getString("isHeroic", "false");
    }

    /**
     * Any other level, including the default "false", counts as no subscription.
     */
    public static boolean hasSubscription(Context context) {
        String heroicLevel = getHeroicLevel(context);

        return heroicLevel.equals("tier_one_subscription") || heroicLevel.equals("tier_two_subscription") || heroicLevel.equals("subscribe_adventurer");
    }

    public static void setNewUser(Context context, String value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = preferences.edit();

        prefsEditor.putString("newUser", value);
        prefsEditor.apply();
    }

    /**
     * Returns "undefined" until a value is stored; syncUserData stores "true" or "false" from the
     * server's newUser flag.
     */
    public static String getNewUser(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences.getString("newUser", "undefined");
    }

    public static void setHasReviewed(Context context, boolean value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = preferences.edit();

        prefsEditor.putBoolean("hasReviewed", value);
        prefsEditor.apply();
    }

    public static boolean hasReviewed(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences.getBoolean("hasReviewed", false);
    }

    public static void setDownloadedChapter(Context context, boolean value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = preferences.edit();

        prefsEditor.putBoolean("downloadedChapter", value);
        prefsEditor.apply();
    }

    public static boolean isChapterDownloaded(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences.getBoolean("downloadedChapter", false);
    }

    public static void setHasFinishedWaypoint(Context context, boolean value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = preferences.edit();

        prefsEditor.putBoolean("hasFinishedWaypoint", value);
        prefsEditor.apply();
    }

    public static boolean hasFinishedWaypoint(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences.getBoolean("hasFinishedWaypoint", false);
    }

    /**
     * Gives exactly 100 only when the offset equals the largest possible offset, content height
     * minus viewport height; otherwise it is the offset as a share of the whole content height.
     * For content 2000 px tall in a 500 px viewport, scrollY 750 gives 37.5 and scrollY 1500 gives
     * 100 rather than 75.
     */
    public static double getScrollPercent(ScrollView scroll, View content)
    {
        double contentHeight = content.getHeight();
        double scrollY = scroll.getScrollY();

        if (scrollY == contentHeight - scroll.getHeight()) {
            return 100;
        } else {
            return 100 * (scrollY / contentHeight);
        }
    }

    /**
     * Maps a percentage back to a pixel offset of the content height, truncating toward zero: 37.5
     * percent of 2000 px gives 750.
     */
    public static int percentToPixels(View content, double percent) {
        double contentHeight = content.getHeight();
        return (int)(contentHeight * (percent / 100));
    }

    public static void setAchievementsCache(Context context, String cacheValue) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = preferences.edit();

        prefsEditor.putString("achievementsCache", cacheValue);
        prefsEditor.apply();
    }

    public static String getAchievementsCache(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences.getString("achievementsCache", "");
    }

    public static void setAchievementsLastUpdated(Context context, long value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = preferences.edit();

        prefsEditor.putLong("achievementsLastUpdated", value);
        prefsEditor.apply();
    }

    public static long getAchievementsLastUpdated(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return  preferences.getLong("achievementsLastUpdated", 0);
    }

    /**
     * Checks the database's completed-achievement dates first and falls back to the raw
     * "allCompletedAchievements" preference, where any non-empty string counts as true without
     * being parsed, unlike hasAllCompletedAchievements.
     */
    public static boolean hasCompletedAchievements(Context context) {
        WalkDatabaseHelper db = getDatabase(context);

        HashMap<String, Long> completed = db.getCompletedAchievementDates();

        boolean completedDB = (completed.size() > 0);

        if (!completedDB) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

            String value =  preferences.getString("allCompletedAchievements", "");

            return !value.equals("");
        } else {
            return true;
        }
    }

    /**
     * Parses the stored map first, so an unset key, an empty JSON object or an unreadable value
     * all give false.
     */
    public static boolean hasAllCompletedAchievements(Context context) {
        HashMap<String, Long> achievements = getAllCompletedAchievements(context);

        return achievements.size() > 0;
    }

    /**
     * Reads the JSON map that syncUserData writes; an unset key yields "{}" and so an empty map,
     * as does any parse failure. Value types are whatever Jackson picks when reading into an
     * untyped HashMap.
     */
    public static HashMap<String, Long> getAllCompletedAchievements(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        String serialisedAchievements =  preferences.getString("allCompletedAchievements", "{}");

        try {
            ObjectMapper mapper = new ObjectMapper();
            return mapper.readValue(serialisedAchievements, HashMap.class);
        } catch(Exception ouch) {
            return new HashMap<>();
        }
    }

    /**
     * Picks a drawable resource id for a share image, either at random from three fallbacks or
     * from a remote-config mapping for the given walk.
     */
    public static int pickShareImage(String walkID) {
        // Math.random() is below 1, so the floored index into these three is always 0, 1 or 2.
        int[] printables = new int[]{ R.drawable.valleyscape, R.drawable.icescape, R.drawable.mountainscape };

        if (walkID == null) {
            return printables[(int)Math.floor(Math.random() * printables.length)];
        } else {
            // The remote-config value is read as a JSON object mapping walk IDs to image names.
            String imageAllocation = RemoteConfigManager.getRemoteConfig().getString("shareImageAllocation");

            try {
                ObjectMapper mapper = new ObjectMapper();
                HashMap<String, String> map = mapper.readValue(imageAllocation, HashMap.class);

                // A known name picks its drawable; a walk with no entry, or a name not listed,
                // falls back to a random one of the three.
                if (map.get(walkID) != null) {
                    switch(map.get(walkID)) {
                        case "valleyscape":
                            return R.drawable.valleyscape;

                        case "shirescape":
                            return R.drawable.shirescape;

                        case "desertscape":
                            return R.drawable.desertscape;

                        case "mountainscape":
                            return R.drawable.mountainscape;

                        case "icescape":
                            return R.drawable.icescape;

                        case "princessscape":
                            return R.drawable.princessscape;

                        default:
                            return printables[(int)Math.floor(Math.random() * printables.length)];
                    }
                } else {
                    return printables[(int)Math.floor(Math.random() * printables.length)];
                }
            } catch(Exception ouch) {
                ouch.printStackTrace();
                // -1 is returned when the remote value cannot be parsed as a map;
                // getTerrainWeights gives four zeros for it.
                return -1;
            }
        }
    }

    /**
     * Returns four fractions for a share image, each written as a percentage over 100. Any id not
     * listed, including -1 from pickShareImage, gets four zeros, and a new array is built on every
     * call.
     */
    public static double[] getTerrainWeights(int image) {
        switch(image) {
            case R.drawable.valleyscape:
                return new double[]{ 53.19 / 100.0, 49.65 / 100.0, 5.32 / 100.0, 22.62 / 100.0 };

            case R.drawable.icescape:
                return new double[]{ 43.09 / 100.0, 53.19 / 100.0, 7.45 / 100.0, 35.46 / 100.0 };

            case R.drawable.shirescape:
                return new double[]{ 27.66 / 100.0, 70.92 / 100.0, 4.26 / 100.0, 14.18 / 100.0 };

            case R.drawable.desertscape:
                return new double[]{ 53.19 / 100.0, 41.84 / 100.0, 38.3 / 100.0, 24.82 / 100.0 };

            case R.drawable.mountainscape:
                return new double[]{ 59.0 / 100.0, 49.0 / 100.0, 36.0 / 100.0, 15.0 / 100.0 };

            case R.drawable.princessscape:
                return new double[]{ 24.47 / 100.0, 49.65 / 100.0, 3.19 / 100.0, 7.09 / 100.0 };

            default:
                return new double[]{ 0.0, 0.0, 0.0, 0.0 };
        }
    }

    public static void setShownTutorialCarousel(Context context, boolean value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = preferences.edit();

        prefsEditor.putBoolean("shownTutorialCarousel", value);
        prefsEditor.apply();
    }

    public static boolean isTutorialCarouselShown(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences.getBoolean("shownTutorialCarousel", false);
    }

    /**
     * Merges the server's JSON user record into preferences and the database. Each section has its
     * own try, so a malformed field skips only that section; the distance section is the one whose
     * failure returns null and skips the walks. Null is also returned when userData cannot be
     * parsed as a JSON object.
     */
    public static ArrayList<Stage> syncUserData(String userData, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // One editor serves several sections below; each apply writes everything put on it so far.
        SharedPreferences.Editor prefsEditor = preferences.edit();


        try {
            ArrayList<Stage> newChapters = new ArrayList<>();

            ObjectMapper mapper = new ObjectMapper();
            HashMap<String, Object> map = mapper.readValue(userData, HashMap.class);

            try {
                // A missing or non-boolean "newUser" skips both the stored flag and the
                // SyncTask.onSyncFinished hook.
                setNewUser(context, ((boolean) map.get("newUser") ? "true" : "false"));
                if(SyncTask.onSyncFinished != null)
                    SyncTask.onSyncFinished.run();
            } catch(Exception ignored) { }

            try {
                // When updateAchievementTimes returns fewer entries than the remote map has, the
                // whole remote map is stored as JSON; a missing map throws on the size call and is
                // only logged.
                HashMap<String, Long> remoteAchievements = (HashMap<String, Long>) map.get("allCompletedAchievements");
                ArrayList<Boolean> updated = AchievementManager.updateAchievementTimes(remoteAchievements, getDatabase(context));
                if (updated.size() < remoteAchievements.size()) {
                    ObjectWriter achievementsWriter = new ObjectMapper().writer().withDefaultPrettyPrinter();
                    prefsEditor.putString("allCompletedAchievements", achievementsWriter.writeValueAsString(remoteAchievements));
                    prefsEditor.apply();
                }
            } catch(Exception ouch) {
                ouch.printStackTrace();
            }

            try {
                int paymentState;

                // paymentState may arrive as a numeric string or as a number: a failed String cast
                // or parse falls back to an int cast, and if that also fails the whole
                // subscription section is skipped.
                try {
                    paymentState = Integer.parseInt((String) map.get("paymentState"));
                } catch(Exception ignored) {
                    paymentState = (int) map.get("paymentState");
                }

                // Subscription details are stored only for a present, non-zero expiry read as a
                // Double; the heroic level then changes only while that expiry, in seconds, is
                // still later than the current time in seconds.
                if (map.get("subExpiryTime") != null && ((Double) map.get("subExpiryTime")).longValue() != 0) {
                    SubscriptionManager.setSubscriptionInfo((String) map.get("subPurchaseToken"), ((Double) map.get("subExpiryTime")).longValue(), (String) map.get("subProductID"), paymentState, context);

                    // The expiry time may arrive either as a whole or as a decimal number
                    boolean stillValid;
                    try {
                        stillValid = (long) map.get("subExpiryTime") > (Calendar.getInstance().getTimeInMillis() / 1000);
                    } catch(Exception ignored) {
                        stillValid = (double) map.get("subExpiryTime") > (Calendar.getInstance().getTimeInMillis() / 1000);
                    }

                    if (stillValid) {
                        setHeroicLevel(context, (String) map.get("subProductID"));
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }

            try {
                // A missing or non-integer value throws before the put, so AGCount keeps its old
                // value.
                prefsEditor.putInt("AGCount", (int) map.get("adventuringGear"));
                prefsEditor.apply();
            } catch(Exception e) {
                e.printStackTrace();
            }

            try {
                // The stored total only grows: a local 5000 with a remote 4000 keeps 5000, while a
                // remote 6000 replaces it.
                if (map.get("totalDistanceTravelled") != null) {
                    if ((int) map.get("totalDistanceTravelled") > WalkProgress.getTotalDistanceTravelled(context)) {
                        WalkProgress.setTotalDistanceTravelled(context, (int) map.get("totalDistanceTravelled"));
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
                return null;
            }

            try {
                HashMap<String, Object> walksMap = (HashMap<String, Object>) map.get("walks");

                // An empty walks object logs a user_created event carrying the current hour, 0 to
                // 23, as a string; a missing walks object throws and ends in the catch that
                // returns the list.
                if(walksMap.keySet().size() <= 0) {
                    Bundle newBundle = new Bundle();
                    newBundle.putString("time_of_day", Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + "");

                    StatsReporter.getAnalytics(context).logEvent("user_created", newBundle);
                }

                // Each walk has its own try. Within it each chapter's waypoints are written before
                // the chapter, and all chapters before the walk itself. If parseWalk returned
                // null, every later step that reads walk fails into its own catch.
                for (String key : walksMap.keySet()) {
                    try {
                        HashMap<String, Object> data = (HashMap<String, Object>) walksMap.get(key);

                        Walk walk = parseWalk(key, data, context);

                        try {
                            ArrayList<HashMap<String, Object>> chaptersData = (ArrayList<HashMap<String, Object>>) data.get("chapters");

                            for (HashMap<String, Object> chapterData : chaptersData) {
                                try {
                                    // chapterNumber must be an Integer; anything else throws and
                                    // skips this chapter together with its waypoints.
                                    Stage stage = createStage(walk, (int) chapterData.get("chapterNumber"), chapterData, context);

                                    try {
                                        ArrayList<HashMap<String, Object>> waypointsData = new ArrayList<>();

                                        // Waypoints come either as a list or as a map keyed by waypoint
                                        try {
                                            waypointsData = (ArrayList<HashMap<String, Object>>) chapterData.get("waypoints");
                                        } catch(Exception e) {
                                            HashMap<String, Object> waypointMap = (HashMap<String, Object>) chapterData.get("waypoints");
                                            for(String waypointID: waypointMap.keySet()) {
                                                waypointsData.add((HashMap<String, Object>) waypointMap.get(waypointID));
                                            }
                                        }

                                        for (HashMap<String, Object> waypointData : waypointsData) {
                                            try {
                                                Waypoint waypoint = parseWaypoint(walk, stage, waypointData, context, false);

                                                // A null result means the entry had no
                                                // waypointNumber, so it is skipped.
                                                if (waypoint == null) {
                                                    continue;
                                                }

                                                // A second merge against the stored row: a stored
                                                // waypoint counts only when its description is
                                                // non-empty, and then completion can only turn on
                                                // and distance can only grow. Otherwise the parsed
                                                // waypoint goes to addWaypoint.
                                                Waypoint oldWaypoint = AppStorage.getDatabase(context).getWaypoint(stage.number, walk.walkId, waypoint.order);

                                                if (oldWaypoint != null && oldWaypoint.description != null && !oldWaypoint.description.equals("")) {
                                                    if (!oldWaypoint.completed && waypoint.completed) {
                                                        oldWaypoint.completed = true;
                                                    }

                                                    if (waypoint.distance > oldWaypoint.distance) {
                                                        oldWaypoint.distance = waypoint.distance;
                                                    }

                                                    AppStorage.getDatabase(context).updateWaypoint(oldWaypoint);
                                                } else {
                                                    AppStorage.getDatabase(context).addWaypoint(waypoint);
                                                }
                                            } catch(Exception ouch) {
                                                ouch.printStackTrace();
                                            }
                                        }
                                    } catch(Exception ouch) {
                                        ouch.printStackTrace();
                                    }

                                    try {
                                        Stage oldStage = AppStorage.getDatabase(context).getChapter(stage.number, walk.walkId);

                                        // A stored chapter is updated; as with waypoints, completion only goes
                                        // from false to true.
                                        if (oldStage != null) {
                                            if (!oldStage.completed && stage.completed) {
                                                oldStage.completed = true;
                                            }
                                            AppStorage.getDatabase(context).updateChapter(oldStage);
                                        } else {
                                            // The downloaded-chapter count goes up only when
                                            // addChapter reports the chapter as added, not for
                                            // chapters already stored.
                                            boolean added = AppStorage.getDatabase(context).addChapter(stage);
                                            if(added) {
                                                int newCount = WalkProgress.getChapterCountDownloaded(context) + 1;
                                                WalkProgress.setChapterCountDownloaded(context, newCount);
                                            }
                                        }
                                    } catch(Exception ouch) {
                                        ouch.printStackTrace();
                                    }
                                } catch(Exception ouch) {
                                    ouch.printStackTrace();
                                }
                            }
                        } catch(Exception ouch) {
                            ouch.printStackTrace();
                        }

                        try {
                            // A stored walk counts only with a non-empty walkId, and its finished
                            // flag can only turn on; otherwise the parsed walk is added.
                            Walk oldWalk = AppStorage.getDatabase(context).getWalk(walk.walkId);

                            if (oldWalk != null && (oldWalk.walkId != null && !oldWalk.walkId.equals(""))) {
                                if (!oldWalk.finished && walk.finished) {
                                    oldWalk.finished = true;
                                }
                                AppStorage.getDatabase(context).updateWalk(oldWalk);
                            } else {
                                AppStorage.getDatabase(context).addWalk(walk);
                            }
                        } catch(Exception ouch) {
                            ouch.printStackTrace();
                        }
                    } catch (Exception ouch) {
                        ouch.printStackTrace();
                    }
                }

                return newChapters;
            } catch(Exception ouch) {
                ouch.printStackTrace();
                return newChapters;
            }
        } catch(Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static void setAverageStepsPerMinute(Context context, int averageStepsPerMinute) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = preferences.edit();

        prefsEditor.putInt("averageStepsPerMinute", averageStepsPerMinute);
        prefsEditor.apply();
    }

    public static int getAverageStepsPerMinute(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getInt("averageStepsPerMinute", 84);
    }

    /**
     * Seconds since the epoch; refreshSubscriptionAndSync compares it with the current time and
     * the subscription expiry.
     */
    public static void setLastAuthenticated(Context context, long lastAuthenticated) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = preferences.edit();

        prefsEditor.putLong("lastAuthenticated", lastAuthenticated);
        prefsEditor.apply();
    }

    public static long getLastAuthenticated(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getLong( "lastAuthenticated", 0);
    }

    public static void setLastReviewPopup(Context context, long lastReviewPopup) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = preferences.edit();

        prefsEditor.putLong("lastReviewPopup", lastReviewPopup);
        prefsEditor.apply();
    }

    public static long getLastReviewPopup(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getLong( "lastReviewPopup", 0);
    }

    /**
     * Never true after a review. The first call only records a time 84600 seconds in the past and
     * returns false, so the popup becomes due once a further 1800 seconds pass (84600 + 1800 =
     * 86400); later calls measure from whatever setLastReviewPopup stored.
     */
    public static boolean shouldShowReviewPopup(Context context) {
        if (!hasReviewed(context)) {
            long lastShowed = getLastReviewPopup(context);
            long currentTime = Calendar.getInstance().getTimeInMillis() / 1000;

            if(lastShowed == 0) {
                setLastReviewPopup(context, currentTime - 84600);

                return false;
            }

            return (currentTime - lastShowed) > 86400;
        } else {
            return false;
        }
    }

    /**
     * Stores the current time in seconds; getWalksLastUsed returns 0 until this has been called.
     */
    public static void setGetWalksLastUsed(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = preferences.edit();

        long currentTime = Calendar.getInstance().getTimeInMillis() / 1000;

        prefsEditor.putLong("getWalksLastUsed", currentTime);
        prefsEditor.apply();
    }

    public static long getWalksLastUsed(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getLong( "getWalksLastUsed", 0);
    }

    public static void setWalksCache(Context context, String walksCache) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = preferences.edit();

        prefsEditor.putString("walksCache", walksCache);
        prefsEditor.apply();
    }

    public static String getWalksCache(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences.getString("walksCache", "");
    }

    public static void setFirstWalks(Context context, String firstWalks) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = preferences.edit();

        prefsEditor.putString("firstWalks", firstWalks);
        prefsEditor.apply();
    }

    /**
     * Reads the JSON array written by setFirstWalks; an unset or unreadable value yields an empty
     * list.
     */
    public static ArrayList<String> getFirstWalks(Context context) {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

            String serialisedWalks = preferences.getString("firstWalks", "");
            ObjectMapper mapper = new ObjectMapper();

            return mapper.readValue(serialisedWalks, ArrayList.class);
        } catch(Exception ouch) {
            return new ArrayList<>();
        }
    }

    // Drops timestamps older than a day and counts the remaining ones
    public static int countRecentCalls(String tag, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // The default "{}" is an object, not an array, so an unset tag fails to parse and the
        // catch below writes an empty list and returns 0.
        String serialisedEvents = preferences.getString(tag, "{}");

        try {
            ObjectMapper mapper = new ObjectMapper();
            ArrayList<Integer> events = mapper.readValue(serialisedEvents, ArrayList.class);
            ArrayList<Integer> toKick = new ArrayList<>();

            int eventsCount = 0;

            int currentTimestamp = (int) (Calendar.getInstance().getTimeInMillis() / 1000);

            // Example: with now at 100000 and stored [99000, 10000], 99000 is 1000 s old and
            // counted, 10000 is 90000 s old and dropped, so [99000] is saved and 1 returned.
            for (Integer event : events) {
                if(currentTimestamp - event > 86400) {
                    if(!toKick.contains(event)) toKick.add(event);
                } else {
                    eventsCount += 1;
                }
            }

            if(toKick.size() > 0) {
                for(Integer kickEvent : toKick) {
                    // remove(Integer) removes by value rather than by index, taking the first
                    // equal element.
                    events.remove(kickEvent);
                }

                saveCallTimestamps(tag, context, events);
            }

            return eventsCount;
        } catch(Exception ouch) {
            saveCallTimestamps(tag, context, new ArrayList<>());

            return 0;
        }
    }

    /**
     * Returns the list as stored, without trimming old entries; countRecentCalls is the one that
     * trims and saves.
     */
    public static ArrayList<Integer> loadCallTimestamps(String tag, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        String serialisedEvents = preferences.getString(tag, "{}");

        try {
            ObjectMapper mapper = new ObjectMapper();
            return mapper.readValue(serialisedEvents, ArrayList.class);
        } catch(Exception ouch) {
            return new ArrayList<>();
        }
    }

    /**
     * Overwrites the tag's list; a serialisation failure is logged and the old value stays.
     */
    public static void saveCallTimestamps(String tag, Context context, ArrayList<Integer> events) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = preferences.edit();

        ObjectWriter mapper = (new ObjectMapper()).writer().withDefaultPrettyPrinter();

        try {
            prefsEditor.putString(tag, mapper.writeValueAsString(events));
            prefsEditor.apply();
        } catch(Exception ouch) {
            ouch.printStackTrace();
        }
    }

    // Returns the new count of calls within the last day, or -1 once maxUses is reached
    public static int recordRateLimitedCall(String tag, Context context, int maxUses) {
        // Counting first also trims and saves, so the list loaded next holds only the last day's
        // calls. With maxUses 3 and two recent calls this appends now and returns 3; the next call
        // sees 3 and returns -1 without recording.
        int currentCount = countRecentCalls(tag, context);

        if(currentCount >= maxUses) {
            return -1;
        } else {
            ArrayList<Integer> events =  loadCallTimestamps(tag, context);

            events.add((int)(Calendar.getInstance().getTimeInMillis() / 1000));

            saveCallTimestamps(tag, context, events);

            return (currentCount + 1);
        }
    }

    // Records count calls at once, with no limit; the caller checks countRecentCalls itself
    public static void recordRateLimitedCalls(String tag, Context context, int count) {
        // A count of zero or less still rewrites the loaded list unchanged.
        ArrayList<Integer> events = loadCallTimestamps(tag, context);
        for (int i = 0; i < count; i++)
            events.add((int) (Calendar.getInstance().getTimeInMillis() / 1000));
        saveCallTimestamps(tag, context, events);
    }

    /**
     * On a serialisation failure the stored content is reset to an empty JSON object rather than
     * kept.
     */
    public static void saveFinishedContent(Context context, HashMap<String, Object> content) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = preferences.edit();

        try {
            ObjectWriter mapper = (new ObjectMapper()).writer().withDefaultPrettyPrinter();
            String serialisedContent = mapper.writeValueAsString(content);

            prefsEditor.putString("finishedContent", serialisedContent);

            prefsEditor.apply();
        } catch (Exception ouch) {
            prefsEditor.putString("finishedContent", "{}");

            prefsEditor.apply();
        }
    }

    /**
     * Any read failure gives an empty map, which markFinished then fills and saves back.
     */
    public static HashMap<String, Object> loadFinishedContent(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        try {
            ObjectMapper mapper = new ObjectMapper();

            return mapper.readValue(preferences.getString("finishedContent", "{}"), HashMap.class);
        } catch(Exception ouch) {
            return new HashMap<>();
        }
    }

    /**
     * Walks, chapters and waypoints are each added only once. Numbers are stored as strings, and
     * any failure leaves the stored content unchanged.
     */
    public static void markFinished(Context context, Object data) {
        try {
            HashMap<String, Object> finishedContent = loadFinishedContent(context);

            if (data instanceof Walk) {
                ArrayList<String> finishedWalks = (ArrayList<String>) finishedContent.get("finishedWalks");
                if (finishedWalks == null) {
                    finishedWalks = new ArrayList<>();
                }

                if (!finishedWalks.contains(((Walk) data).walkId)) {
                    finishedWalks.add(((Walk) data).walkId);
                }

                finishedContent.put("finishedWalks", finishedWalks);
            } else if (data instanceof Stage) {
                ArrayList<HashMap<String, String>> finishedChapters = (ArrayList<HashMap<String, String>>) finishedContent.get("finishedChapters");
                if (finishedChapters == null) {
                    finishedChapters = new ArrayList<>();
                }

                HashMap<String, String> chapterHash = new HashMap<>();
                chapterHash.put("walkID", ((Stage) data).walkId);
                chapterHash.put("chapterNumber", ((Stage) data).number + "");

                // contains uses HashMap equality, so an entry read back from JSON matches a new
                // one when the walkID and chapterNumber strings are equal.
                if (!finishedChapters.contains(chapterHash)) {
                    finishedChapters.add(chapterHash);
                }

                finishedContent.put("finishedChapters", finishedChapters);
            } else if (data instanceof Waypoint) {
                ArrayList<HashMap<String, String>> finishedWaypoints = (ArrayList<HashMap<String, String>>) finishedContent.get("finishedWaypoints");
                if (finishedWaypoints == null) {
                    finishedWaypoints = new ArrayList<>();
                }

                HashMap<String, String> waypointHash = new HashMap<>();
                waypointHash.put("walkID", ((Waypoint) data).walkId);
                waypointHash.put("chapterNumber", ((Waypoint) data).chapter + "");
                waypointHash.put("waypointNumber", ((Waypoint) data).order + "");

                if (!finishedWaypoints.contains(waypointHash)) {
                    finishedWaypoints.add(waypointHash);
                }

                finishedContent.put("finishedWaypoints", finishedWaypoints);
            }

            // Data of any other type still re-saves the loaded content unchanged.
            saveFinishedContent(context, finishedContent);
        } catch(Exception ignored) { }
    }

    public static void setLastWalk(Context context, String lastWalk) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = preferences.edit();

        prefsEditor.putString("lastWalk", lastWalk);
        prefsEditor.apply();
    }

    public static String getLastWalk(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString( "lastWalk", "");
    }

    /**
     * Shifts a point by the difference between the two views' scroll offsets: (10, 20) with
     * duplicate scrollY 300 and baseline scrollY 100 becomes (10, 220).
     */
    public static Point translatePoint(View duplicate, Point point, View baseline) {
        int xDelta = point.x + duplicate.getScrollX() - baseline.getScrollX();
        int yDelta = point.y + duplicate.getScrollY() - baseline.getScrollY();

        return new Point(xDelta, yDelta);
    }

    /**
     * Inserts a newline at the first space after each multiple of wrapLength. With "aaaa bbbb
     * cccc" and wrapLength 4, index 4 arms the break, the space at 9 takes it, and the result is
     * "aaaa bbbb" and "cccc" on two lines; a space exactly at a multiple does not break.
     */
    public static String wrapText(String string, int wrapLength) {
        List<Integer> points = new ArrayList<>();
        boolean addNewLine = false;

        for(int index = 0; index < string.length(); index++) {
            if(addNewLine && string.charAt(index) == ' ') {
                addNewLine = false;
                points.add(index);
            } else if((index != 0) && (index % wrapLength == 0)) {
                addNewLine = true;
            }
        }

        StringBuilder builder = new StringBuilder(string);
        for(int i = 0; i < points.size(); i++) {
            int newLinePoint = points.get(i);
            // Each earlier insert shifts later positions right by one, hence the offset i.
            int addIndex = newLinePoint + i;
            builder.insert(addIndex, "\n");
        }

        return builder.toString();
    }

    /**
     * Height of the tight pixel bounds of text in the asset font at textSize, multiplied by zoom;
     * the font is loaded from assets on every call.
     */
    public static float getTextHeight(Context context, float textSize, String fontPath, String text, float zoom){
        Paint myPaint = new Paint();
        myPaint.setTextSize(textSize);
        myPaint.setTypeface(Typeface.createFromAsset(context.getAssets(), fontPath));

        Rect bounds = new Rect();

        myPaint.getTextBounds(text, 0, text.length(), bounds);

        return bounds.height() * zoom;
    }

    /**
     * Width counterpart of getTextHeight, measured the same way.
     */
    public static float getTextWidth( Context context, float textSize, String fontPath, String text, float zoom){
        Paint myPaint = new Paint();
        myPaint.setTextSize(textSize);
        myPaint.setTypeface(Typeface.createFromAsset(context.getAssets(), fontPath));

        Rect bounds = new Rect();

        myPaint.getTextBounds(text, 0, text.length(), bounds);

        return bounds.width() * zoom;
    }

    // Cuts the title at the word break closest to a third of its length
    public static String truncateTitle(String string) {
        // Example: "The Long Walk Home" has length 18 and third mark 6; the last space before it
        // is at 3, the first after it at 8, and 8 is nearer (2 against 3), so "The Long" is
        // returned.
        final int thirdIndex = string.length() / 3;

        int lastBreak = 0;
        int nextBreak = 0;

        for(int index = 0; index < string.toCharArray().length; index++) {
            char c = string.toCharArray()[index];

            if(index < thirdIndex) {
                if (c == ' ') {
                    lastBreak = index;
                }
            } else if(c == ' ') {
                nextBreak = index;
                break;
            }
        }

        // With no space before the mark and none after it the title is returned whole; a space at
        // index 0 counts the same as none.
        if(lastBreak == 0 && nextBreak == 0) {
            return string;
        } else {
            // The later break wins when it is strictly nearer the third mark, or when it is the
            // only break and not the final character; on a tie the earlier break is used.
            if((lastBreak == 0 && nextBreak > 0 && nextBreak != string.length() - 1) || (nextBreak > 0 && (nextBreak - thirdIndex) < (thirdIndex - lastBreak))) {
                return string.substring(0, nextBreak);
            } else {
                return string.substring(0, lastBreak);
            }
        }
    }

    /**
     * Writes two lowercase hex characters per byte, high nibble first, so 0xAB becomes "ab";
     * masking with 0xFF keeps negative bytes in the 0 to 255 range before indexing.
     */
    private static String toHex(byte[] bytes) {
        final char[] hexArray = "0123456789abcdef".toCharArray();

        char[] hexChars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            hexChars[i * 2] = hexArray[v >>> 4];
            hexChars[i * 2 + 1] = hexArray[v & 0x0F];
        }

        return new String(hexChars);
    }

    /**
     * Hashes the UTF-8 bytes of s into 64 lowercase hex characters; null is returned only when
     * SHA-256 is unavailable.
     */
    public static String sha256Hex(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(s.getBytes(StandardCharsets.UTF_8));

            return toHex(hash);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Derives the writeBack flag for runSync from the last authentication time and the stored
     * subscription expiry, then starts a sync for the current uid.
     */
    public static void refreshSubscriptionAndSync(Context context, Runnable onSynced, Runnable onFailed) {
        long lastAuthenticated = AppStorage.getLastAuthenticated(context);

        long currentTime = Calendar.getInstance().getTimeInMillis() / 1000;

        HashMap<String, Object> subscriptionInfo = SubscriptionManager.getSubscriptionInfo(context);
        Long expiryTime = (Long) subscriptionInfo.get("subExpiryTime");

        // True only if authentication has happened and either it was at or after a non-zero
        // expiry, or it was under a day ago: authenticated 3600 s ago gives true, never
        // authenticated (0) gives false.
        boolean subscriptionActive = lastAuthenticated != 0 && ((expiryTime != null && expiryTime != 0 && lastAuthenticated >= expiryTime) || (currentTime - lastAuthenticated) < 86400);

        AppStorage.runSync(AppStorage.getUid(context), context, onSynced, subscriptionActive, AppStorage.getDatabase(context), onFailed);
    }

    /**
     * Uses three of the keys parseWaypoint reads, plus walkID and chapterNumber; returns null if
     * serialisation fails.
     */
    public static String waypointToJson(Waypoint waypoint) {
        HashMap<String, Object> waypointMap = new HashMap<>();
        waypointMap.put("waypointNumber", waypoint.order);
        waypointMap.put("progress", waypoint.distance);
        waypointMap.put("isFinished", waypoint.completed);
        waypointMap.put("walkID", waypoint.walkId);
        waypointMap.put("chapterNumber", waypoint.chapter);

        ObjectWriter mapper = (new ObjectMapper()).writer().withDefaultPrettyPrinter();

        try {
            return mapper.writeValueAsString(waypointMap);
        } catch (Exception ignored) { }

        return null;
    }

    /**
     * Builds a Waypoint from server data merged with any stored copy, or returns null when
     * waypointNumber is absent.
     */
    public static Waypoint parseWaypoint(Walk walk, Stage chapter, HashMap<String, Object> waypointData, Context context, boolean disregardFinished) {
        if(waypointData.get("waypointNumber") == null) {
            return null;
        }

        Waypoint waypoint = new Waypoint();

        try {
            waypoint.order = Integer.parseInt((String) waypointData.get("waypointNumber"));
        } catch (Exception ignored) {
            waypoint.order = (int) waypointData.get("waypointNumber");
        }

        // Starting from a copy of the stored waypoint keeps any fields the incoming data does not
        // set.
        Waypoint potentialExist = AppStorage.getDatabase(context).getWaypoint(chapter.number, walk.walkId, waypoint.order);

        if (potentialExist != null) {
            waypoint = potentialExist.copy();
        }

        waypoint.chapter = chapter.number;
        waypoint.walkId = walk.walkId;

        // progress may arrive as a number or a numeric string; anything else leaves the distance
        // as it was.
        if (waypointData.get("progress") != null) {
            try {
                waypoint.distance = (int) waypointData.get("progress");
            } catch(Exception e) {
                try {
                    waypoint.distance = Integer.parseInt((String) waypointData.get("progress"));
                } catch(Exception ignored) { }
            }
        }

        // In a completed chapter every waypoint is completed; otherwise the flag comes from the
        // data and, unless disregardFinished is set, a completed waypoint is recorded through
        // markFinished.
        if (waypointData.get("isFinished") != null) {
            try {
                if (!chapter.completed) {
                    waypoint.completed = (boolean) waypointData.get("isFinished");

                    if(waypoint.completed && !disregardFinished) {
                        AppStorage.markFinished(context, waypoint);
                    }
                } else {
                    waypoint.completed = true;
                }
            } catch (Exception ignored) { }
        }

        // These (double) casts need a Double, so a value that Jackson read as a whole number
        // leaves the field as it was.
        if(waypointData.get("readProgress") != null) {
            try {
                waypoint.readProgress = (double) waypointData.get("readProgress");
            } catch (Exception ignored) { }
        }

        if(waypointData.get("lastWaypointSteps") != null) {
            try {
                waypoint.overrideSteps = (double) waypointData.get("lastWaypointSteps");
            } catch (Exception ignored) { }
        }

        // Merged with the stored copy: distance and readProgress take the larger value and
        // completion never goes back to false.
        if (potentialExist != null) {
            if (potentialExist.distance > waypoint.distance) {
                waypoint.distance = potentialExist.distance;
            }

            if (chapter.completed || waypoint.completed) {
                waypoint.completed = true;
            } else {
                waypoint.completed = potentialExist.completed;
            }

            if(potentialExist.readProgress > waypoint.readProgress) {
                waypoint.readProgress = potentialExist.readProgress;
            }

            // The one-time hasFinishedWaypoint flag is set here only for waypoints that already
            // had a stored copy.
            if(waypoint.completed && !AppStorage.hasFinishedWaypoint(context)) {
                AppStorage.setHasFinishedWaypoint(context, true);
            }
        }

        return waypoint;
    }

    /**
     * Requires walkNoOfChapters as an Integer and isFinished as a Boolean; if either is missing or
     * of another type, or epicDistance is present but not a Boolean, null is returned. A finished
     * walk is passed to markFinished as soon as isFinished is read.
     */
    public static Walk parseWalk(String walkId, HashMap<String, Object> walkData, Context context) {
        try {
            Walk walk = new Walk();
            walk.walkId = walkId;
            walk.name = (String) walkData.get("walkName");
            walk.chapterCount = (int) walkData.get("walkNoOfChapters");

            walk.chapters = new ArrayList<>();

            walk.source = (String) walkData.get("source");
            walk.description = (String) walkData.get("description");

            walk.finished = (boolean) walkData.get("isFinished");

            if (walk.finished) {
                AppStorage.markFinished(context, walk);
            }

            if (walkData.get("epicDistance") != null) {
                walk.usesRawSteps = (boolean) walkData.get("epicDistance");
            }

            return walk;
        } catch(Exception ignored) { }

        return null;
    }

    /**
     * Chapters of a finished walk are always completed; otherwise isFinished is read and a
     * completed chapter is passed to markFinished. A missing or non-Boolean isFinished leaves
     * completed at its default.
     */
    public static Stage createStage(Walk walk, int number, HashMap<String, Object> chapterData, Context context) {
        Stage chapter = new Stage();
        chapter.number = number;
        chapter.walkId = walk.walkId;

        chapter.items = new ArrayList<>();

        try {
            if (!walk.finished) {
                chapter.completed = (boolean) chapterData.get("isFinished");

                if(chapter.completed) {
                    AppStorage.markFinished(context, chapter);
                }
            } else {
                chapter.completed = true;
            }
        } catch (Exception ignored) {
        }

        return chapter;
    }

    /**
     * Collects unsynced progress, completed-achievement dates and merged progression, then starts
     * one SyncTask whose result goes to a SyncCallback wrapping onSynced and onFailed.
     */
    public static void runSync(String uid, Context context, Runnable onSynced, boolean writeBack, WalkDatabaseHelper database, Runnable onFailed) {
        String unsyncedProgress = WalkProgress.buildUnsyncedProgressJson(context);

        SyncCallback onSyncListener = new SyncCallback(context, database, onSynced, onFailed);

        ArrayList<Achievement> achievements = AppStorage.getDatabase(context).getAchievements();
        try {
            // Re-saves the first stored achievement; with none stored the call throws and is
            // ignored.
            AppStorage.getDatabase(context).updateAchievement(achievements.get(0));
        } catch(Exception ignored) { }

        HashMap<String, Long> completedAchievements = AppStorage.getDatabase(context).getCompletedAchievementDates();

        String jsonProgress;
        try {
            // Falls back to an empty JSON object when the merged progression cannot be serialised.
            jsonProgress = (new ObjectMapper()).writer().withDefaultPrettyPrinter().writeValueAsString(WalkProgress.mergeProgression(context));
        } catch(Exception ex) {
            ex.printStackTrace();

            jsonProgress = "{}";
        }

        // An empty uid with a signed-in user only stores that user's uid; this call still starts
        // no sync, since the next check needs a non-empty uid.
        if(uid.equals("") && FirebaseAuth.getInstance().getCurrentUser() != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor prefsEditor = preferences.edit();

            prefsEditor.putString("Uid", FirebaseAuth.getInstance().getCurrentUser().getUid());
            prefsEditor.apply();
        }

        if(!uid.equals("") && FirebaseAuth.getInstance().getCurrentUser() != null) {
            SyncTask authenticateTask = new SyncTask(onSyncListener, writeBack, completedAchievements);

            // A second SyncTask within 1000 ms, or before SyncCallback removes the entry, is not
            // started.
            if(AppStorage.startTaskOnce(authenticateTask, 1000)) {
                AuthTokenHelper.executeWithToken(context, authenticateTask, uid, jsonProgress, Integer.toString(WalkProgress.getTotalDistanceTravelled(context)), unsyncedProgress, RobinHoodSeeder.getNativeFirstChapterStatus(context));
            }
        }
    }

    /**
     * Writes false under a key built from the type and, unless contentID is -1, the ID: "walk" and
     * 3 give "noShowContentFinishedPopup-walk-3", while "walk" and -1 give
     * "noShowContentFinishedPopup-walk".
     */
    public static void clearContentFinishedPopup(String contentType, int contentID, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = preferences.edit();

        String key = "noShowContentFinishedPopup-" + contentType;

        if(contentID != -1) {
            key += "-" + contentID;
        }

        prefsEditor.putBoolean(key, false);
        prefsEditor.apply();
    }

    /**
     * Defaults to true, so the popup shows until clearContentFinishedPopup writes false for the
     * same type and ID.
     */
    public static boolean shouldShowContentFinishedPopup(String contentType, int contentID, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        String key = "noShowContentFinishedPopup-" + contentType;

        if(contentID != -1) {
            key += "-" + contentID;
        }

        return preferences.getBoolean(key, true);
    }

    // Allows a task class to start only once within the holdback period
    public static synchronized boolean startTaskOnce(AsyncTask newTask, int holdbackPeriod) {
        // Tasks are keyed by class name, so every instance of the same class is blocked while an
        // entry exists. True means this call added the entry and the caller should start the task;
        // false covers both a blocked task and any exception.
        try {
            final String taskID = newTask.getClass().getName();

            if (runningTasks == null) {
                runningTasks = new ArrayList<>();
            }

            if (runningTasks.contains(taskID)) {
                return false;
            } else {
                runningTasks.add(taskID);

                // The entry is removed by a Timer after holdbackPeriod milliseconds, or earlier by
                // removeRunningTask. The Timer's thread ends with its one task.
                final Timer theTimer = new Timer();

                TimerTask kickSelf = new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            removeRunningTask(taskID);
                        } catch (Exception ignored) {
                        }
                        theTimer.cancel();
                    }
                };

                // holdbackPeriod is in milliseconds; the Timer's thread runs removeRunningTask,
                // which waits for the class lock while another synchronized call holds it.
                theTimer.schedule(kickSelf, holdbackPeriod);

                return true;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Removing an ID that is not listed changes nothing; SyncCallback calls this when a sync
     * answers, ending the holdback early.
     */
    public static synchronized void removeRunningTask(String taskID) {
        try {
            if (runningTasks == null) {
                runningTasks = new ArrayList<>();
            }

            runningTasks.remove(taskID);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
