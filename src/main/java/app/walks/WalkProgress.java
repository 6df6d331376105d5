/*
 * Static helpers that keep a user's walk progress in step across the local database, default
 * shared preferences and a server. Server data enters through fetchChapterDataFromServer and
 * syncProgressionToServer, whose listeners pass each chapter payload to importChapterData; that
 * merges it into stored waypoints and returns image and audio names, which downloadImageFile and
 * downloadAudioFile fetch from Firebase Storage into filesDir/walkId/. Step distances go through
 * recordDistance into per-day rows keyed by getCurrentDayKey, and getDailyCounts later sorts those
 * rows and fills gaps using parseDate and daysBetween. Several preference keys are shared between
 * a writer and a reader, such as progressionJSON between saveProgression and getProgressionList,
 * and per-walk keys suffixed with the walk ID. Network work runs through tasks that start only
 * when AppStorage.startTaskOnce accepts them and are launched with
 * AuthTokenHelper.executeWithToken.
 */
package app.walks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import androidx.preference.PreferenceManager;

import org.apache.commons.io.FileUtils;

import network.tasks.ChapterSyncTask;
import network.tasks.FetchWalksTask;
import network.tasks.ProgressSyncTask;
import network.tasks.ValidateChapterTask;
import network.tasks.WalkDownloadTask;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * Holds no state of its own; every method is static and works through the database helper,
 * AppStorage or default shared preferences.
 */
public final class WalkProgress {

    /*
        This should return the total number of waypoints in a walk.
     */
    public static int countWaypoints(String walkId, WalkDatabaseHelper database) {
        Walk walk = database.getWalk(walkId);
        int totalWaypoints = 0;
        ArrayList<Waypoint> waypoints;
        // Chapters are fetched by number from 1 to chapterCount, so a walk with chapterCount 3
        // sums getWaypoints for chapters 1, 2 and 3; a chapter numbered outside that range is not
        // counted.
        for (int i = 0; i < walk.chapterCount; i++) {
            waypoints = database.getWaypoints(i + 1, walkId);
            totalWaypoints += waypoints.size();
        }

        return totalWaypoints;
    }

    /**
     * Builds one entry per calendar day, in date order, from the first recorded day to the last,
     * with zero for each day that has no row.
     */
    public static ArrayList<Integer> getDailyCounts(WalkDatabaseHelper database)
    {
        ArrayList<Integer> counts = new ArrayList<>();
        ArrayList<NamedCount> days = database.getTravellingDays();
        Calendar current = null;
        // Labels use the day-of-year, dash, year form from getCurrentDayKey, so they are compared
        // as parsed dates; a plain string sort would put a label starting with 100 before one
        // starting with 45. A label that does not parse compares as equal to everything.
        Collections.sort(days, new Comparator<NamedCount>() {
            @Override
            public int compare(NamedCount p1, NamedCount p2) {
                try {
                    Calendar l1 = WalkProgress.parseDate(p1.label);
                    Calendar l2 = WalkProgress.parseDate(p2.label);
                    if (l1 == null || l2 == null)
                    {
                        return 0;
                    }
                    return l1.compareTo(l2);
                }
                catch(Exception e)
                {
                    return 0;
                }
            }
        });
        Calendar last = null;
        for (NamedCount day : days)
        {
            current = WalkProgress.parseDate(day.label);
            // A row whose label does not parse is dropped and does not become the reference for
            // the next gap.
            if (current != null)
            {
                if (last != null)
                {
                    // Example: rows for days 10 and 13 of the same year give daysBetween 3, so two
                    // zeros go in before day 13's count, giving [count10, 0, 0, count13]. Adjacent
                    // days give 1 and add no zeros, and duplicate labels give 0 and add none.
                    long daysBetween = WalkProgress.daysBetween(last, current);
                    for (int i = 0; i < daysBetween - 1; i++)
                    {
                        counts.add(0);
                    }
                }
                // Duplicate labels each add their own entry, so the same day can appear twice in
                // the result.
                counts.add(day.count);
                last = current;
            }
        }
        return counts;
    }

    /**
     * Returns 0 when the first waypoint of chapter 1 is missing or has no text, or when any lookup
     * throws. It returns 2 when the walk is marked finished and 1 otherwise. Text is checked
     * first, so a finished walk without that text still gives 0.
     */
    public static int getChapterDownloadState(String walkId, Context c)
    {
        try {
            Walk walk = AppStorage.getDatabase(c).getWalk(walkId);
            Waypoint waypoint = AppStorage.getDatabase(c).getWaypoint(1, walkId, 1);
            if (waypoint == null || waypoint.description == null) {return 0;}
            if (walk.finished){return 2;}
            return 1;
        } catch (Exception e)
        {
            return 0;
        }
    }
    /**
     * Serves the cached walk list when the cache is allowed and otherwise starts a network fetch.
     * On the cached path listener.onResult is called at once, with true as its second argument.
     */
    public static void fetchWalks(final Context context, FetchWalksTask.Callback listener, boolean force, final Runnable onFailed)
    {
        boolean useCache;
        // One day in seconds. getWalksLastUsed is compared with the current time divided by 1000,
        // so both values are in seconds. Example: a value 3600 seconds old uses the cache and one
        // 90000 seconds old fetches. A stored 0 means never used and forces a fetch, as does
        // force.
        long expirationSeconds = 86400;
        if (!force && (AppStorage.getWalksLastUsed(context) != 0L)
                && ((Calendar.getInstance().getTimeInMillis() / 1000 - AppStorage.getWalksLastUsed(context)) < expirationSeconds)) {
            useCache = true;
        } else {
            useCache = false;
        }
        if (useCache) {
            // onFailed is passed along unchanged so the listener decides when it runs.
            listener.onResult(AppStorage.getWalksCache(context), true, onFailed);
        }
        else {
            FetchWalksTask task = new FetchWalksTask(useCache, listener, onFailed);
            // The fetch starts only when startTaskOnce accepts the task; otherwise the method
            // returns without any callback.
            if (AppStorage.startTaskOnce(task, 1000))
            {
                AuthTokenHelper.executeWithToken(context, task);
            }
        }
    }

    /**
     * Reads the map written by saveWalksChaptersWithAudio. A missing key parses the default "{}"
     * to an empty map, and unreadable JSON also gives an empty map. Jackson fills a raw HashMap
     * with its default types, so the list elements are whatever numeric type it picked for each
     * JSON number, not checked Integers.
     */
    public static HashMap<String, ArrayList<Integer>> loadWalksChaptersWithAudio(Context c)
    {
        String val = PreferenceManager.getDefaultSharedPreferences(c).getString("walksChaptersWithAudio", "{}");
        try {
            com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();
            return mapper.readValue(val, HashMap.class);
        } catch (Exception e)
        {
            return new HashMap<>();
        }
    }

    /**
     * Turns decoded progress entries into waypoints whose distance comes from the progress value.
     * Each entry is handled on its own: one that fails to parse, names an unknown walk or chapter,
     * or makes parseWaypoint return null is skipped, and the rest are still returned.
     */
    public static ArrayList<Waypoint> parseProgressEntries(ArrayList<HashMap<String, Object>> entries, WalkDatabaseHelper database, Context c)
    {
        try {
            ArrayList<Waypoint> progression = new ArrayList<>();
            for (HashMap<String, Object> entry : entries
            ) {
                try {
                    String walkId = (String) entry.get("walkID");
                    int chapterNumber = (Integer) entry.get("chapterNumber");
                    double distance;
                    // JSON numbers decode as Double or Integer, and the double cast throws for an
                    // Integer. The fallback then reads it as an int, so 250 becomes 250.0.
                    try {
                        distance = (double) entry.get("progress");
                    } catch (Exception e) {
                        distance = (int) entry.get("progress");
                    }
                    Walk walk = database.getWalk(walkId);
                    Stage chapter = database.getChapter(chapterNumber, walkId);
                    // parseWaypoint gets the whole entry along with the looked-up walk and
                    // chapter; the distance is set from progress afterwards.
                    Waypoint w = AppStorage.parseWaypoint(walk, chapter, entry, c, true);
                    if (w == null)
                    {
                        continue;
                    }
                    w.distance = distance;
                    progression.add(w);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            return progression;
        } catch (Exception e)
        {
            return new ArrayList<>();
        }
    }

    public static void setChapterCountDownloaded(Context c, int count)
    {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(c).edit();
        e.putInt("chapterCountDownloaded", count);
        e.apply();
    }

    public static void setTotalDistanceTravelled(Context c, int distance)
    {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(c).edit();
        e.putInt("totalDistanceTravelled", distance);
        e.apply();
    }

    /**
     * Stores the last waypoint shown in the foreground as JSON under a key suffixed with the walk
     * ID, so each walk keeps its own entry; getLastForegroundWaypoint reads the same key. A
     * failure is printed and leaves the previous value in place.
     */
    public static void saveLastForegroundWaypoint(Context c, int waypointNumber, int chapterNumber, String walkId)
    {
        try {
            SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(c).edit();
            HashMap<String, Object> dataMap = new HashMap<>();
            dataMap.put("waypointNumber", waypointNumber);
            dataMap.put("chapterNumber", chapterNumber);
            dataMap.put("walkID", walkId);
            com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();
            String jsonString = mapper.writeValueAsString(dataMap);
            e.putString("lastForegroundWaypoint:" + walkId, jsonString);
            e.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes raw text under the same per-walk key without checking it; getLastForegroundWaypoint
     * returns null for any value it cannot parse.
     */
    public static void setLastForegroundWaypointJson(Context c, String walkId, String value)
    {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(c).edit();
        e.putString("lastForegroundWaypoint:" + walkId, value);
        e.apply();
    }

    /**
     * Read back by isNotSeenUnlockedWaypoint, which gives false for a walk that was never set.
     */
    public static void setNotSeenUnlockedWaypoint(Context c, String walkId, boolean value)
    {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(c).edit();
        e.putBoolean("notSeenUnlockedWaypoint:" + walkId, value);
        e.apply();
    }

    /**
     * Holds the list written by saveProgression and read by getProgressionList and
     * buildUnsyncedProgressJson.
     */
    public static void setProgressionJson(Context c, String json)
    {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(c).edit();
        e.putString("progressionJSON", json);
        e.apply();
    }

    /**
     * Serialization errors are swallowed, so a failed save keeps the map stored before.
     */
    public static void saveWalksChaptersWithAudio(Context c, HashMap<String, ArrayList<Integer>> toSave)
    {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(c).edit();
        try {
            com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();
            String json = mapper.writer().withDefaultPrettyPrinter().writeValueAsString(toSave);
            e.putString("walksChaptersWithAudio", json).apply();
        }
        catch (Exception e1)
        {}
    }

    /**
     * Sets six analytics user properties, each to the 0, 1 or 2 code from getChapterDownloadState
     * for one fixed walk ID, sent as text. All six share one try block, so an exception stops the
     * properties after it.
     */
    public static void reportDownloadCounts(Context c)
    {
        try {
            StatsReporter.getAnalytics(c).setUserProperty("downloaded_mordor", getChapterDownloadState("-LoudbJD4zwZAcIRusQB", c) + "");
            StatsReporter.getAnalytics(c).setUserProperty("downloaded_london", getChapterDownloadState("-LoudYQjwjM0EiGOEMOO", c) + "");
            StatsReporter.getAnalytics(c).setUserProperty("downloaded_nottingham", getChapterDownloadState("-LoudvdgM7yyjnpH8vv3", c) + "");
            StatsReporter.getAnalytics(c).setUserProperty("downloaded_oz", getChapterDownloadState("-LoueF3Hpqon4iOHBI_P", c) + "");
            StatsReporter.getAnalytics(c).setUserProperty("downloaded_christmas", getChapterDownloadState("-Lwe2Uq4YnFhtBNQqGRb", c) + "");
            StatsReporter.getAnalytics(c).setUserProperty("downloaded_treasure", getChapterDownloadState("-LoueH1m_ZpaAJL8qPGG", c) + "");
        } catch (Exception e){e.printStackTrace();}
    }

    /**
     * Stores a list of strings, one from waypointToJson per waypoint. getProgressionList reads
     * this back in two steps: first the list, then each string.
     */
    public static void saveProgression(Context c, WalkDatabaseHelper database)
    {
        try {
            // Every stored waypoint of every walk is written, so each call replaces the whole
            // previous snapshot.
            ArrayList<Waypoint> waypoints = database.getAllWaypoints();
            ArrayList<String> waypointsJSON = new ArrayList<>();
            for (Waypoint waypoint : waypoints)
            {
                waypointsJSON.add(AppStorage.waypointToJson(waypoint));
            }
            com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();
            String json = mapper.writer().withDefaultPrettyPrinter().writeValueAsString(waypointsJSON);
            setProgressionJson(c, json);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when there is no user ID or when startTaskOnce refuses the task. The task gets
     * the highest stored chapter number of the walk. Arguments go in the order user ID, walk ID,
     * waypoint number as text, signature, transaction and native first-chapter status, so
     * signature comes before transaction, the reverse of this method's parameter order.
     */
    public static void requestWalkUnlock(Context c, Walk walk, int waypointNumber, String transactionData, String signatureData, com.android.billingclient.api.BillingClient billingClient, WalkCallbacks callbackHandler)
    {
        String uid = AppStorage.getUid(c);
        if ( ! uid.equals("")) {
            ValidateChapterTask task = new ValidateChapterTask(callbackHandler, billingClient, walk, maxChapterNumber(AppStorage.database.getChapters(walk.walkId)));
            if (AppStorage.startTaskOnce(task, 1000))
            {
                String hasFirst = RobinHoodSeeder.getNativeFirstChapterStatus(c);
                AuthTokenHelper.executeWithToken(c,
                        task,
                        uid,
                        walk.walkId,
                        Integer.toString(waypointNumber),
                        signatureData, transactionData,
                        hasFirst);
            }
        }
    }

    /**
     * Checks only the first audio name of each waypoint, under filesDir/walkId/. A waypoint with no
     * audio names throws on get(0) and counts as missing. An empty list gives false.
     */
    public static boolean hasMissingFiles(ArrayList<Waypoint> waypoints, Context c)
    {
        boolean missingFiles = false;
        for (Waypoint waypoint : waypoints
        ) {
            try {
                File fileToCheck = new File(c.getFilesDir() + "/" + waypoint.walkId + "/" + waypoint.audioNames.get(0));
                if (!fileToCheck.exists()) {
                    missingFiles = true;
                }
            } catch (Exception e) {
                missingFiles = true;
            }
        }

        return missingFiles;
    }

    /**
     * An empty list gives true because nothing clears the flag; allHaveText gives false for the
     * same input.
     */
    public static boolean allHaveAudio(ArrayList<Waypoint> waypoints)
    {
        boolean hasAllAudio = true;
        for (Waypoint waypoint : waypoints
        ) {
            if (waypoint.audioNames.size() == 0) {
                hasAllAudio = false;
            }
        }

        return hasAllAudio;
    }

    /**
     * An empty list gives false.
     */
    public static boolean anyHaveAudio(ArrayList<Waypoint> waypoints)
    {
        boolean hasAnyAudio;
        hasAnyAudio = false;
        for (Waypoint waypoint : waypoints) {
            if (waypoint.audioNames.size() > 0) {
                hasAnyAudio = true;
            }
        }
        return hasAnyAudio;
    }

    /**
     * Adds the distance to today's row, creating the row if needed, and to the running total in
     * preferences. Returns null, not an empty list, when no achievement is newly earned; otherwise
     * the distance achievement first, then the heroic one and the steps-per-day tiers.
     */
    public static ArrayList<Achievement> recordDistance(Context c, int distanceJustReported, WalkDatabaseHelper database)
    {
        Achievement newDistanceAchievement;
        Achievement newHeroicDistanceAchievement;

        // Today's key is day of year and year, such as "45-" followed by the year, the form
        // parseDate reads in getDailyCounts.
        String key = getCurrentDayKey();
        NamedCount day = database.getTravellingDay(key);
        if (day != null)
        {
            day.count = day.count + distanceJustReported;
            database.updateTravellingDay(day);
        }
        else
        {
            NamedCount newDay = new NamedCount(key, distanceJustReported);
            database.addTravellingDay(newDay);
        }
        // The day row and the running total are both updated before the achievement checks, so
        // those checks see the distance just added.
        setTotalDistanceTravelled(c, getTotalDistanceTravelled(c) + distanceJustReported);
        newDistanceAchievement = AchievementManager.checkDistanceAchievement(c, database);
        newHeroicDistanceAchievement = AchievementManager.checkHeroicDistance(c, database);
        // Steps-per-day tiers reached with this day's count go out with the distance achievements.
        final ArrayList<Achievement> stepsAchievements = new ArrayList<>();
        AchievementManager.checkStepsAchievements(c, database, new AchievementManager.AchievementCallback() {
            @Override
            public void onUnlocked(Achievement achievement) {
                stepsAchievements.add(achievement);
            }
        });
        if (newDistanceAchievement != null || newHeroicDistanceAchievement != null || !stepsAchievements.isEmpty())
        {
            ArrayList<Achievement> results = new ArrayList<>();
            if (newDistanceAchievement != null) { results.add(newDistanceAchievement); }
            if (newHeroicDistanceAchievement != null) {results.add(newHeroicDistanceAchievement); }
            results.addAll(stepsAchievements);
            return results;
        }
        return null;
    }

    /**
     * Merges one chapter payload from the server into the database. It returns the non-empty image
     * names and the deduplicated audio names the payload mentions, under the keys imageNames and
     * audioNames, which are always present. Stored waypoints serve as the base, so any field the
     * payload omits keeps its stored value.
     */
    public static HashMap<String, ArrayList<String>> importChapterData(HashMap<String, Object> chapter, final String walkId, WalkDatabaseHelper database, Context c)
    {
        HashMap<String, ArrayList<String>> assetFiles = new HashMap<>();
        assetFiles.put("imageNames", new ArrayList<String>());
        assetFiles.put("audioNames", new ArrayList<String>());
        int chapterNumber;
        try
        {
            // chapterNumber may arrive as text or as an Integer. Text such as "3" parses here,
            // while an Integer makes the String cast throw and is read in the fallback. If it is
            // neither, the chapter JSON is logged to Crashlytics and standard output, and the cast
            // at the end of this block then throws out of the method before anything is written.
            chapterNumber = Integer.parseInt((String) chapter.get("chapterNumber"));
        } catch (Exception e)
        {
            try{
                int intChapter = (Integer) chapter.get("chapterNumber");
            } catch (Exception f)
            {
                try {
                    com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();
                    String json = mapper.writer().withDefaultPrettyPrinter().writeValueAsString(chapter);
                    com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log("chapter number fail, chapter JSON: " + json);
                    System.out.println("chapter number fail, chapter JSON: " + json);
                } catch (Exception g)
                {
                }
            }
            chapterNumber = (Integer) chapter.get("chapterNumber");
        }
        // A chapter already marked completed forces every imported waypoint to completed. For a
        // chapter not yet stored the lookup fails, the exception is swallowed and the flag stays
        // false.
        boolean chapterFinished = false;
        try
        {
            Stage oldChapter = database.getChapter(chapterNumber, walkId);
            chapterFinished = oldChapter.completed;
        } catch (Exception e){}
        ArrayList<HashMap<String, Object>> waypoints = new ArrayList<>();
        // The server may send waypoints either as a map of keyed objects or as a list. A map is
        // flattened into its values in the map's unsorted iteration order; each value's own
        // waypointNumber is what identifies it.
        if (chapter.get("waypoints") instanceof HashMap)
        {
            HashMap<String, HashMap<String, Object>> inMap = (HashMap<String, HashMap<String, Object>>) chapter.get("waypoints");
            for (String key : inMap.keySet())
            {
                waypoints.add(inMap.get(key));
            }
        }
        else
        {
            waypoints = (ArrayList<HashMap<String, Object>>)chapter.get("waypoints");
        }

        for (HashMap<String, Object> waypoint : waypoints
        ) {
            try{
                // An entry without a waypointNumber is skipped. Like chapterNumber, it is accepted
                // as text or as an Integer.
                if (waypoint.get("waypointNumber") == null)
                {
                    continue;
                }
                int waypointNumber;
                try {
                    waypointNumber = Integer.parseInt((String) waypoint.get("waypointNumber"));
                } catch (Exception e){
                    waypointNumber = (Integer) waypoint.get("waypointNumber");
                }
                // Starting from a copy of the stored waypoint keeps local fields such as distance
                // and completion, along with any field the payload leaves out.
                Waypoint oldWaypoint = database.getWaypoint(chapterNumber, walkId, waypointNumber);
                Waypoint newWaypoint = new Waypoint();
                if (oldWaypoint != null)
                {
                    newWaypoint = oldWaypoint.copy();
                }

                newWaypoint.order = waypointNumber;
                try {
                    // Image names are not deduplicated, unlike audio names. An imageName that is
                    // not text resets the icon to empty instead of keeping the stored one.
                    if (waypoint.get("imageName") != null)
                    {
                        newWaypoint.iconName = (String) waypoint.get("imageName");
                        if ( ! newWaypoint.iconName.equals(""))
                        {
                            assetFiles.get("imageNames").add(newWaypoint.iconName);
                        }
                    }
                } catch (Exception e){newWaypoint.iconName = "";}
                try {
                    if (waypoint.get("audioNames") != null) {
                        try{
                            ArrayList<String> names = (ArrayList<String>) waypoint.get("audioNames");
                            // A received audioNames list replaces the audio names entirely. Null names
                            // are dropped. Empty names stay in the list but are never queued,
                            // and the download list holds each name once per chapter even when
                            // several waypoints share it.
                            newWaypoint.audioNames = new ArrayList<>();
                            for (String audioName : names
                            ) {
                                try {
                                    if (audioName == null) {
                                        continue;
                                    }
                                    newWaypoint.audioNames.add(audioName);
                                    if (!audioName.equals("") && !assetFiles.get("audioNames").contains(audioName))
                                    {
                                        assetFiles.get("audioNames").add(audioName);
                                    }
                                } catch (Exception e) {
                                }
                            }
                        } catch (Exception e){newWaypoint.audioNames = new ArrayList<>();}
                    }

                    // steps is accepted as text or as an Integer. Any other type makes the
                    // fallback cast throw, and the waypoint is then not saved.
                    if (waypoint.get("steps") != null)
                    {
                        try
                        {
                            newWaypoint.steps = Integer.parseInt((String) waypoint.get("steps"));
                        } catch (Exception F){ newWaypoint.steps = (Integer) waypoint.get("steps"); }
                    }

                    // readProgress here, and lastWaypointSteps below, are taken only as doubles;
                    // an Integer value fails the cast and is ignored, so the stored value stays.
                    if (waypoint.get("readProgress") != null)
                    {
                        try{
                            double readProgress = (double) waypoint.get("readProgress");
                            newWaypoint.readProgress = readProgress;
                        } catch (Exception e){}
                    }

                    if (waypoint.get("lastWaypointSteps") != null)
                    {
                        try
                        {
                            newWaypoint.overrideSteps = (double) waypoint.get("lastWaypointSteps");
                        } catch (Exception e){}
                    }

                    if (waypoint.get("waypointText") != null) {
                        newWaypoint.description = (String) waypoint.get("waypointText");
                    }

                    if (waypoint.get("waypointTitle") != null)
                    {
                        newWaypoint.title = (String) waypoint.get("waypointTitle");
                    }

                    // Walk ID and chapter always come from the arguments and the parsed chapter
                    // number, never from the waypoint entry.
                    newWaypoint.walkId = walkId;
                    newWaypoint.chapter = chapterNumber;
                    if (chapterFinished)
                    {
                        newWaypoint.completed = true;
                    }
                    if (oldWaypoint == null)
                    {
                        database.addWaypoint(newWaypoint);
                    }
                    else
                    {
                        // Distance only goes up: the stored value wins when it is larger, so an
                        // import never shrinks progress.
                        if (oldWaypoint.distance > newWaypoint.distance)
                        {
                            newWaypoint.distance = oldWaypoint.distance;
                        }
                        // Completion sticks: it is true when the chapter is finished or when
                        // either the copy or the stored waypoint was completed.
                        if (chapterFinished || newWaypoint.completed)
                        {
                            newWaypoint.completed = true;
                        }
                        else
                        {
                            newWaypoint.completed = oldWaypoint.completed;
                        }

                        // The app-wide finished-waypoint flag is raised only on this update path,
                        // not when a waypoint is first added.
                        if (newWaypoint.completed && ! AppStorage.hasFinishedWaypoint(c))
                        {
                            AppStorage.setHasFinishedWaypoint(c, true);
                        }
                        database.updateWaypoint(newWaypoint);
                    }
                } catch (Exception e)
                {e.printStackTrace();}
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // An existing chapter row is written back as it is. A new chapter is added, and the
        // downloaded-chapter counter goes up only when addChapter reports success, so a failed
        // insert is not counted.
        Stage storedChapter = database.getChapter(chapterNumber, walkId);
        if (storedChapter != null)
        {
            database.updateChapter(storedChapter);
        }
        else {
            Stage newChapter = new Stage(chapterNumber, false,
                    walkId,
                    false, true, Calendar.getInstance().getTimeInMillis() / 1000);
            if (database.addChapter(newChapter))
            {
                setChapterCountDownloaded(c, getChapterCountDownloaded(c) + 1);
            }
        }

        // Set after every import that gets this far, whether or not a new chapter was added.
        AppStorage.setDownloadedChapter(c, true);

        return assetFiles;
    }

    /**
     * An empty list gives false, so syncProgressionToServer never reports a chapter that has no
     * waypoints.
     */
    public static boolean allHaveText(ArrayList<Waypoint> waypoints)
    {
        if (waypoints.size() == 0)
        {
            return false;
        }
        boolean someNull = false;

        for (Waypoint waypoint : waypoints
        ) {
            if (waypoint.description == null)
            {
                someNull = true;
            }
        }

        return !someNull;
    }

    /**
     * Returns at once when there is no user ID or when startTaskOnce refuses the task, without
     * touching progressBar or calling back.
     */
    public static void downloadChapter(final Context c, Walk walk, final int chapterNum, final ProgressBar progressBar, WalkDatabaseHelper database, WalkCallbacks callbackHandler)
    {
        String uid = AppStorage.getUid(c);
        if (uid.equals("")) {return;}
        final WalkDownloadTask task = new WalkDownloadTask(callbackHandler, walk, chapterNum);
        if (AppStorage.startTaskOnce(task, 1000))
        {
            String[] args = new String[]{uid, walk.walkId, Integer.toString(chapterNum)};
            // The status is passed as a fourth argument only when the text after its first "%"
            // equals this walk's ID. Example: the status "x%abc" with walk ID "abc" adds it. With
            // no "%", indexOf gives -1 and the whole string is compared.
            if (! RobinHoodSeeder.getNativeFirstChapterStatus(c).equals("none"))
            {
                try {
                    String purchaseDataWithWalkId = RobinHoodSeeder.getNativeFirstChapterStatus(c);
                    String receiptChapterId = purchaseDataWithWalkId.substring(purchaseDataWithWalkId.indexOf("%")+1);
                    if (receiptChapterId.equals(walk.walkId)) {
                        args = new String[]{uid, walk.walkId, Integer.toString(chapterNum),
                                RobinHoodSeeder.getNativeFirstChapterStatus(c)};
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            AuthTokenHelper.executeWithToken(c, task, args);
        }
    }

    /**
     * Produces a pretty-printed JSON array; a serialization error gives "[]", the same as an empty
     * list.
     */
    public static String listToJson(ArrayList<String> input)
    {
        com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();
        com.fasterxml.jackson.databind.ObjectWriter writer = mapper.writer().withDefaultPrettyPrinter();

        try {
            return writer.writeValueAsString(input);
        } catch (Exception e) {
        }
        return "[]";
    }

    /**
     * Both dates are copied and set to local midnight, so times of day are ignored and the inputs
     * are left unchanged. The difference is absolute, so argument order does not matter; one
     * evening and the next morning give 1.
     */
    public static long daysBetween(Calendar startDate, Calendar endDate) {
        Calendar startClone = Calendar.getInstance();
        startClone.setTimeInMillis(startDate.getTimeInMillis());
        startClone.set(Calendar.HOUR_OF_DAY, 0);
        startClone.set(Calendar.MINUTE, 0);
        startClone.set(Calendar.SECOND, 0);
        startClone.set(Calendar.MILLISECOND, 0);
        Calendar endClone = Calendar.getInstance();
        endClone.setTimeInMillis(endDate.getTimeInMillis());
        endClone.set(Calendar.HOUR_OF_DAY, 0);
        endClone.set(Calendar.MINUTE, 0);
        endClone.set(Calendar.SECOND, 0);
        endClone.set(Calendar.MILLISECOND, 0);

        long endMillis = endClone.getTimeInMillis();
        long startMillis = startClone.getTimeInMillis();

        // Rounded, so a day shortened or lengthened by a daylight-saving change counts as one.
        return Math.round(Math.abs(endMillis - startMillis) / (double) TimeUnit.DAYS.toMillis(1));
    }

    /**
     * Fetches Walks/walkId/audioName from Firebase Storage into filesDir/walkId/, named after the
     * reference's last path segment. A file that is already present is not fetched again and
     * onDone is not run; onDone runs only after a successful write.
     */
    public static void downloadAudioFile(final String walkId, String audioName, final Context c, final Runnable onDone)
    {
        try {

        final com.google.firebase.storage.StorageReference ref = com.google.firebase.storage.FirebaseStorage.getInstance().getReference().child("Walks/").child(walkId).child(audioName);
        File file = new File(c.getFilesDir() + "/" + walkId + "/" + ref.getName());

            if ( ! file.exists()) {
                // getBytes fails for an object larger than the given limit, here 5 MiB, while
                // images use 2 MiB. FileUtils creates the walkId folder when it is missing.
                ref.getBytes(1024 * 1024 * 5).addOnSuccessListener(new OnSuccessListener<byte[]>() {
                    @Override
                    public void onSuccess(byte[] bytes) {
                        try {
                            FileUtils.writeByteArrayToFile(new File(c.getFilesDir() + "/" + walkId + "/" + ref.getName()), bytes);
                            if (onDone != null)
                            {
                                onDone.run();
                            }
                            ref.getName();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // A failed download runs no callback.
                        ref.getPath();
                    }
                });
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server for the user's chapter data for one walk and imports it. No callback runs
     * when there is no user ID or when startTaskOnce refuses the task.
     */
    public static void fetchChapterDataFromServer(final Context c, final String walkId, final ProgressBar progressBar, final WalkDatabaseHelper database, final Runnable onFound, final Runnable onNotFound, final Runnable onFailed)
    {
        final String uid = AppStorage.getUid(c);
        if (uid.equals("")) {return;}
        ChapterSyncTask.ChapterSyncListener listener = new ChapterSyncTask.ChapterSyncListener() {
            @Override
            public void onResult(String result) {
                // Hiding is posted to the main looper because views may only change on the main
                // thread; it happens for every result, failures included.
                new Handler(Looper.getMainLooper())
                        .post(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                try {
                    // The literal "failed" runs onFailed, and "found" runs one of the two success
                    // callbacks. Neither imports anything or removes the running-task entry.
                    if (result.equals("failed"))
                    {
                        if (onFailed != null)
                        {
                            onFailed.run();
                        }
                        return;
                    }
                    else if (result.equals("found"))
                    {
                        if (onNotFound != null)
                        {
                            onNotFound.run();
                        }
                        else if (onFound != null)
                        {
                            onFound.run();
                        }
                        return;
                    }
                    // Any other result is treated as JSON. The running-task entry is cleared
                    // first, so a later sync can start even if parsing fails below.
                    AppStorage.removeRunningTask(ChapterSyncTask.class.getName());
                    com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();
                    HashMap<String, Object> inMap = mapper.readValue(result, HashMap.class);
                    // Data is imported only when its Uid matches the current user; a mismatch
                    // skips the import but still runs the callbacks below.
                    if (((String) inMap.get("Uid")).equals(uid))
                    {
                        HashMap<String, Object> chapterData = (HashMap<String, Object>) inMap.get("chapterData");
                        HashMap<String, ArrayList<String>> assets = importChapterData(chapterData, walkId, database, c);
                        for (String imageName : assets.get("imageNames")
                        ) {
                            // Downloads run in the background, and the callbacks below run without
                            // waiting for them.
                            downloadImageFile(database.getWalk(walkId).walkId, imageName, c);
                        }

                        for (String audioName : assets.get("audioNames")
                        ) {
                            downloadAudioFile(database.getWalk(walkId).walkId, audioName, c, null);
                        }
                    }
                    if (onFound != null)
                    {
                        onFound.run();
                    }
                    else if (onNotFound != null)
                    {
                        onNotFound.run();
                    }
                } catch (Exception e)
                {
                    // A parse or import error is printed and no callback runs.
                    e.printStackTrace();
                }
            }
        };

        ChapterSyncTask chapterSyncTask = new ChapterSyncTask(listener);
        if (AppStorage.startTaskOnce(chapterSyncTask, 2000))
        {
            AuthTokenHelper.executeWithToken(c, chapterSyncTask, uid, walkId);
        }

    }

    /**
     * Uses the same path scheme as downloadAudioFile, with a 2 MiB limit and no completion
     * callback; an existing file is left as it is.
     */
    public static void downloadImageFile(final String walkId, String imageName, final Context c)
    {
        try {

            final com.google.firebase.storage.StorageReference ref = com.google.firebase.storage.FirebaseStorage.getInstance().getReference().child("Walks/").child(walkId).child(imageName);
            File file = new File(c.getFilesDir() + "/" + walkId + "/" + ref.getName());

            if ( ! file.exists()) {
                ref.getBytes(1024 * 1024 * 2).addOnSuccessListener(new OnSuccessListener<byte[]>() {
                    @Override
                    public void onSuccess(byte[] bytes) {
                        try {
                            FileUtils.writeByteArrayToFile(new File(c.getFilesDir() + "/" + walkId + "/" + ref.getName()), bytes);
                            ref.getName();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        ref.getPath();
                    }
                });
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sends a summary of locally stored chapters and imports whatever chapters the server returns.
     * Each summary holds walkID, chapterNumber and lastUpdated, and a chapter is included only
     * when it has waypoints and all of them have text.
     */
    public static void syncProgressionToServer(final WalkDatabaseHelper database, final Context c, final Runnable onDone, final Runnable onFailed, boolean toReset, ArrayList<Object[]> chaptersToIgnore)
    {
        ArrayList<Walk> walks = database.getWalks();
        ArrayList<HashMap<String, Object>> progression = new ArrayList<>();
        for (Walk w : walks) {
            ArrayList<Stage> chapters = database.getChapters(w.walkId);
            for (Stage chapter: chapters)
            {
                boolean skip = false;
                if (chapter == null)
                {
                    continue;
                }
                // chaptersToIgnore entries are pairs of walk ID text and Integer chapter number;
                // {"w", 2} drops chapter 2 of walk w. A malformed entry fails its casts and is
                // ignored.
                if (chaptersToIgnore != null)
                {
                    for (Object[] chapterToIgnore : chaptersToIgnore
                            ) {
                        try {
                            String id = (String) chapterToIgnore[0];
                            int number = (Integer) chapterToIgnore[1];
                            if (chapter.walkId.equals(id) && chapter.number == number) {
                                skip = true;
                            }
                        }
                        catch (Exception e){}
                    }
                }
                if (skip) {continue;}
                HashMap<String, Object> chapterData = new HashMap<>();
                chapterData.put("walkID", chapter.walkId);
                chapterData.put("chapterNumber", chapter.number);
                chapterData.put("lastUpdated", chapter.timestamp);

                ArrayList<Waypoint> waypoints = database.getWaypoints(chapter.number, chapter.walkId);
                if (waypoints.size() != 0 && allHaveText(waypoints))
                {
                    progression.add(chapterData);
                }
            }
        }

        try {
            ProgressSyncTask.ProgressSyncListener listener = new ProgressSyncTask.ProgressSyncListener() {
                @Override
                public void onResult(String result) {
                    try {
                        // On "failed" the running-task entry stays registered. That text is not
                        // JSON, so parsing throws and the flow ends in onFailed.
                        if (! result.equals("failed")) {
                            AppStorage.removeRunningTask(ProgressSyncTask.class.getName());
                        }
                        com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();
                        HashMap<String, Object> inMap = mapper.readValue(result, HashMap.class);

                        // Only a response for the current user is imported; any other Uid falls
                        // through to onFailed.
                        if (inMap.get("Uid").equals(AppStorage.loadUid(c))){
                            HashMap<String, ArrayList<String>> imagesToDownloadByWalk = new HashMap<>();
                            HashMap<String, ArrayList<String>> audioNamesByWalk = new HashMap<>();
                            ArrayList<HashMap<String, Object>> chapters = (ArrayList<HashMap<String, Object>>) inMap.get("chapters");
                            // Each chapter imports on its own; one that throws is printed and the
                            // rest continue.
                            for (HashMap<String, Object> chapter : chapters
                            ) {
                                try{
                                    String walkId = (String)chapter.get("walkID");
                                    HashMap<String, ArrayList<String>> outMap = importChapterData(chapter, walkId, database, c);
                                    ArrayList<String> entryInMap = imagesToDownloadByWalk.get(walkId);
                                    if (entryInMap != null)
                                    {
                                        ArrayList<String> assets = imagesToDownloadByWalk.get(walkId);
                                        assets.addAll(outMap.get("imageNames"));
                                    }
                                    else {
                                        imagesToDownloadByWalk.put(walkId, outMap.get("imageNames"));
                                        audioNamesByWalk.put(walkId, outMap.get("audioNames"));
                                    }

                                    if (audioNamesByWalk.get(walkId) != null)
                                    {
                                        ArrayList<String> assets = audioNamesByWalk.get(walkId);
                                        assets.addAll(outMap.get("audioNames"));
                                    }
                                    else
                                    {
                                        audioNamesByWalk.put(walkId, outMap.get("audioNames"));
                                    }

                                } catch (Exception e) {e.printStackTrace();}
                            }
                            for (String key : imagesToDownloadByWalk.keySet())
                            {
                                for (String imageName : imagesToDownloadByWalk.get(key)
                                ) {
                                    downloadImageFile(key, imageName, c);
                                }
                            }

                            // onDone runs before the image downloads finish.
                            if (onDone != null)
                            {
                                onDone.run();
                            }
                            return;
                        }

                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    if (onFailed != null)
                    {
                        onFailed.run();
                    }
                }
            };

            com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();
            String progressionString;
            progressionString = mapper.writeValueAsString(progression);
            // A reset sends "{}" instead of the chapter list, although the list is still built.
            if (toReset)
            {
                progressionString = "{}";
            }

            // If startTaskOnce refuses the task, or building the request throws, neither callback
            // runs.
            ProgressSyncTask task = new ProgressSyncTask(listener);
            if (AppStorage.startTaskOnce(task, 1000))
            {
                AuthTokenHelper.executeWithToken(c, task, AppStorage.loadUid(c), progressionString);
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Turns finished-content data into bare Walk, Stage and Waypoint objects that carry only IDs
     * and numbers, under the same three keys. Chapter and waypoint numbers are expected as text,
     * and an entry with missing or unparseable values is skipped. Missing lists count as empty,
     * but if one of the three values is not a list the result is an empty map with none of the
     * keys.
     */
    public static HashMap<String, Object> parseProgressionMap(HashMap<String, Object> data)
    {
        HashMap<String, Object> out = new HashMap<>();
        try {
            ArrayList<String> finishedWalks = (ArrayList<String>) data.get("finishedWalks");
            ArrayList<HashMap<String, String>> finishedChapters =
                    (ArrayList<HashMap<String, String>>)data.get("finishedChapters");
            ArrayList<HashMap<String, String>> finishedWaypoints =
                    (ArrayList<HashMap<String, String>>)data.get("finishedWaypoints");

            if (finishedWalks == null)
            {
                finishedWalks = new ArrayList<>();
            }
            if (finishedChapters == null)
            {
                finishedChapters = new ArrayList<>();
            }
            if (finishedWaypoints == null)
            {
                finishedWaypoints = new ArrayList<>();
            }

            ArrayList<Walk> walks = new ArrayList<>();
            ArrayList<Stage> chapters = new ArrayList<>();
            ArrayList<Waypoint> waypoints = new ArrayList<>();

            for (String fw : finishedWalks
            ) {
                try {
                    Walk inWalk = new Walk();
                    inWalk.walkId = fw;
                    walks.add(inWalk);
                } catch (Exception e)
                {

                }
            }

            for (HashMap<String, String> fc : finishedChapters
            ) {
                try {
                    Stage inStage = new Stage();
                    inStage.walkId = fc.get("walkID");
                    inStage.number = Integer.parseInt(fc.get("chapterNumber"));
                    chapters.add(inStage);
                } catch (Exception e){}
            }

            for (HashMap<String, String> fw : finishedWaypoints
            ) {
                try {
                    Waypoint waypoint = new Waypoint();
                    waypoint.walkId = fw.get("walkID");
                    waypoint.chapter = Integer.parseInt(fw.get("chapterNumber"));
                    waypoint.order = Integer.parseInt(fw.get("waypointNumber"));
                    waypoints.add(waypoint);
                } catch (Exception e){}
            }

            out.put("finishedWalks", walks);
            out.put("finishedChapters", chapters);
            out.put("finishedWaypoints", waypoints);

        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return out;
    }

    /**
     * Keyed by walk name, so when walks share a name only the last one's total is kept.
     */
    public static HashMap<String, Integer> getWalkProgressMap(WalkDatabaseHelper database, Context context)
    {
        HashMap<String, Integer> out = new HashMap<>();
        ArrayList<Walk> walks = database.getWalks();
        for (Walk walk : walks) {
            out.put(walk.name, Walk.totalSteps(walk.walkId, context, database));
        }

        return out;
    }

    public static int getChapterCountDownloaded(Context c)
    {
        return PreferenceManager.getDefaultSharedPreferences(c).getInt("chapterCountDownloaded", 0);
    }

    /**
     * Reads the day-year key from getCurrentDayKey, so "45-" followed by a year is day 45 of that
     * year. The current time of day is kept, which daysBetween ignores. Text without a dash, or
     * with non-numeric parts, gives null.
     */
    public static Calendar parseDate(String s)
    {
        try {
            Calendar c = Calendar.getInstance();
            int day = Integer.parseInt(s.substring(0, s.indexOf("-")));
            int year = Integer.parseInt(s.substring(s.indexOf("-") + 1));
            c.set(Calendar.DAY_OF_YEAR, day);
            c.set(Calendar.YEAR, year);

            return c;
        } catch (Exception e)
        {
            return null;
        }
    }
    public static int getTotalDistanceTravelled(Context c)
    {
        return PreferenceManager.getDefaultSharedPreferences(c).getInt("totalDistanceTravelled", 0);
    }

    /**
     * Combines finished content from the database (the first set) with the separately stored
     * finished content (the second set), and keeps only items that are in the first set and absent
     * from the second. Walks match by ID, chapters by ID and number, and waypoints by ID, chapter
     * and order.
     */
    public static HashMap<String, Object> mergeProgression(Context c)
    {
        HashMap<String, Object> map1 = parseProgressionMap(AppStorage.getDatabase(c).getFinishedContent());
        HashMap<String, Object> map2 = parseProgressionMap(AppStorage.loadFinishedContent(c));

        ArrayList<Walk> walks1 = (ArrayList<Walk>) map1.get("finishedWalks");
        ArrayList<Stage> chapters1 = (ArrayList<Stage>) map1.get("finishedChapters");
        ArrayList<Waypoint> waypoints1 = (ArrayList<Waypoint>) map1.get("finishedWaypoints");

        ArrayList<Walk> walks2 = (ArrayList<Walk>) map2.get("finishedWalks");
        ArrayList<Stage> chapters2 = (ArrayList<Stage>) map2.get("finishedChapters");
        ArrayList<Waypoint> waypoints2 = (ArrayList<Waypoint>) map2.get("finishedWaypoints");

        ArrayList<Walk> walksToRemove = new ArrayList<>();
        for (Walk walk1 : walks1
        ) {
            for (Walk walk2: walks2
            ) {
                if (walk1.walkId.equals(walk2.walkId))
                {
                    walksToRemove.add(walk1);
                }
            }
        }

        ArrayList<Stage> chaptersToRemove = new ArrayList<>();
        for (Stage stage1 : chapters1
        ) {
            for (Stage stage2: chapters2
            ) {
                if (stage1.walkId.equals(stage2.walkId) && stage1.number == stage2.number)
                {
                    chaptersToRemove.add(stage1);
                }
            }
        }

        ArrayList<Waypoint> waypointsToRemove = new ArrayList<>();
        for (Waypoint w1 : waypoints1
        ) {
            for (Waypoint w2: waypoints2
            ) {
                if (w1.walkId.equals(w2.walkId) && w1.chapter == w2.chapter && w1.order == w2.order)
                {
                    waypointsToRemove.add(w1);
                }
            }
        }

        // Removals happen after both scans, so no list changes while it is being iterated. The
        // removed objects are the ones the scans found, so they match by identity.
        for (Walk walk : walksToRemove)
        {
            walks1.remove(walk);
        }

        for (Stage stage : chaptersToRemove)
        {
            chapters1.remove(stage);
        }

        for (Waypoint w : waypointsToRemove)
        {
            waypoints1.remove(w);
        }

        // Each walk ID maps to a map in which isFinished is true for a finished walk, and each
        // chapter number as text maps to a list holding "isFinished" for a finished chapter
        // followed by finished waypoint orders. Example: chapter 2 of walk W finished, with
        // waypoint 3, gives {W: {"2": ["isFinished", 3]}}.
        HashMap<String, Object> out = new HashMap<>();

        for (Walk walk1 : walks1
        ) {
            if (out.get(walk1.walkId) == null)
            {
                HashMap<String, Object> walkMap = new HashMap<>();
                walkMap.put("isFinished", true);
                out.put(walk1.walkId, walkMap);
            }
        }

        for (Stage stage1 : chapters1
        ) {
            // A chapter whose walk has no entry yet gets a new walk map without isFinished.
            HashMap<String, Object> walkMap = (HashMap<String, Object>) out.get(stage1.walkId);
            if (walkMap == null)
            {
                walkMap = new HashMap<>();
            }
            // Chapter numbers become text keys so they sit beside isFinished in the same walk map.
            String key = stage1.number + "";
            ArrayList<Object> chapterList = (ArrayList<Object>)walkMap.get(key);
            if (chapterList == null)
            {
                chapterList = new ArrayList<>();
            }
            chapterList.add("isFinished");
            walkMap.put(key, chapterList);
            out.put(stage1.walkId, walkMap);
        }

        for (Waypoint w1 : waypoints1
        ) {
            HashMap<String, Object> walkMap = (HashMap<String, Object>) out.get(w1.walkId);
            if (walkMap == null)
            {
                walkMap = new HashMap<>();
            }
            String chapterKey = w1.chapter + "";
            ArrayList<Object> chapterList = (ArrayList<Object>)walkMap.get(chapterKey);
            if (chapterList == null)
            {
                chapterList = new ArrayList<>();
            }
            // A waypoint order is added once per chapter list, however often it appears.
            if (!chapterList.contains(w1.order))
            {
                chapterList.add(w1.order);
            }
            walkMap.put(chapterKey, chapterList);
            out.put(w1.walkId, walkMap);
        }

        // The version key sits in the same map as the walk IDs.
        out.put("version", "2");
        return out;
    }

    /**
     * Returns 0 for an empty list or when no chapter number is above 0.
     */
    public static int maxChapterNumber(ArrayList<Stage> chapters)
    {
        int maxValue = 0;

        for (Stage chapter : chapters
        ) {
            if (chapter.number > maxValue)
            {
                maxValue = chapter.number;
            }
        }

        return maxValue;
    }

    /**
     * Counts only chapters marked completed, returning the highest such number, or 0 when there
     * are none.
     */
    public static int maxDownloadedChapter(ArrayList<Stage> chapters)
    {
        int maxValue = 0;

        for (Stage chapter : chapters
        ) {
            if (chapter.completed && chapter.number > maxValue)
            {
                maxValue = chapter.number;
            }
        }

        return maxValue;
    }

    /**
     * Returns the highest completed waypoint order in the chapter. When none is completed it
     * returns one less than the lowest order: orders 3 to 5 give 2 and orders 1 to 5 give 0. An
     * empty chapter gives -1.
     */
    public static int getResumeWaypoint(String walkId, int chapterNumber, Context c)
    {
        int lastCompletedWaypoint = 0;
        WalkDatabaseHelper database = AppStorage.getDatabase(c);
        database.getChapter(chapterNumber, walkId);
        ArrayList<Waypoint> waypoints = database.getWaypoints(chapterNumber, walkId);
        for (Waypoint waypoint : waypoints) {
            if (waypoint.completed) {
                if (waypoint.order > lastCompletedWaypoint) {
                    lastCompletedWaypoint = waypoint.order;
                }
            }
        }
        if (lastCompletedWaypoint == 0) {
            lastCompletedWaypoint = getMinWaypointNumber(waypoints) - 1;
        }

        return lastCompletedWaypoint;
    }


    /**
     * 0 also means "not set", so the first order seeds the value; orders [2, 5, 4] give 5. An
     * empty list leaves 0 and falls through to getMinWaypointNumber, giving -1.
     */
    public static int getMaxWaypointNumber(ArrayList<Waypoint> waypoints)
    {
        int maxValue = 0;

        for (Waypoint waypoint : waypoints
        ) {
            if (maxValue == 0)
            {
                maxValue = waypoint.order;
            }
            if (waypoint.order > maxValue)
            {
                maxValue = waypoint.order;
            }
        }

        if (maxValue == 0)
        {
            maxValue = getMinWaypointNumber(waypoints) - 1;
        }
        return maxValue;
    }


    /**
     * Reads the per-walk JSON written by saveLastForegroundWaypoint or
     * setLastForegroundWaypointJson and looks the waypoint up in the database. Any exception while
     * reading or looking it up is printed and gives null.
     */
    public static Waypoint getLastForegroundWaypoint(Context c, String walkId)
    {
        String jsonData = PreferenceManager.getDefaultSharedPreferences(c).getString("lastForegroundWaypoint:" + walkId, "{}");
        try {
            com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();
            HashMap<String, Object> data = mapper.readValue(jsonData, HashMap.class);
            Integer waypointNumber = (Integer) data.get("waypointNumber");
            Integer chapterNumber = (Integer) data.get("chapterNumber");
            WalkDatabaseHelper database = AppStorage.getDatabase(c);
            return database.getWaypoint(chapterNumber, walkId, waypointNumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 0 also means "not set", so the first order seeds the value, and an order of 0 later in the
     * list seeds it again. [3, 1, 2] gives 1 and an empty list gives 0.
     */
    public static int getMinWaypointNumber(ArrayList<Waypoint> waypoints)
    {
        int minValue = 0;

        for (Waypoint waypoint : waypoints
             ) {
            if (minValue == 0)
            {
                minValue = waypoint.order;
            }
            if (waypoint.order < minValue)
            {
                minValue = waypoint.order;
            }
        }
        return minValue;
    }

    public static boolean isNotSeenUnlockedWaypoint(Context c, String walkId)
    {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("notSeenUnlockedWaypoint:" + walkId, false);
    }

    /**
     * Compares local waypoints with the last progression snapshot in preferences and returns those
     * whose local progress is ahead, as a JSON list of waypoint JSON strings.
     */
    public static String buildUnsyncedProgressJson(Context c) {
        WalkDatabaseHelper database = AppStorage.getDatabase(c);

        ArrayList<Waypoint> backendProgression = parseProgressEntries(getProgressionList(c), database, c);

        // The snapshot is the one saved by saveProgression. parseProgressEntries drops entries it
        // cannot match, so an empty result can also mean none matched; in either case nothing is
        // compared.
        if (backendProgression.size() == 0) {
            return "[]";
        }

        HashMap<String, Waypoint> backendProgressionMap = new HashMap<>();
        for (Waypoint waypoint : backendProgression) {
            // The key is walkId, chapter index and waypoint order joined with ":". The same form
            // must be used at the lookup below.
            backendProgressionMap.put(waypoint.walkId + ":" + waypoint.chapter + ":" + waypoint.order, waypoint);
        }

        ArrayList<Waypoint> allWaypoints = database.getAllWaypoints();
        ArrayList<String> waypointsToSend = new ArrayList<>();

        for (Waypoint localWaypoint : allWaypoints) {
            // A waypoint whose walk lookup or serialization throws is skipped.
            try {
                Walk walk = database.getWalk(localWaypoint.walkId);
                // only incomplete waypoints of unlocked walks are considered
                if (!walk.isFree || localWaypoint.completed) {
                    continue;
                }

                String key = localWaypoint.walkId + ":" + localWaypoint.chapter + ":" + localWaypoint.order;
                Waypoint backendWaypoint = backendProgressionMap.get(key);

                boolean shouldSend = false;
                Waypoint waypointToSend = localWaypoint;

                // Without a snapshot copy, a positive local distance is enough to send the local
                // waypoint.
                if (backendWaypoint == null) {
                    if (localWaypoint.distance > 0) {
                        shouldSend = true;
                    }
                    if (localWaypoint.completed) {
                        shouldSend = true;
                    }
                } else {
                    // With a snapshot copy, the higher values are merged into it and that copy is
                    // sent. Example: a snapshot of 120 and a local 150 sends the copy with 150,
                    // while a local 100 sends nothing.
                    if (localWaypoint.distance > backendWaypoint.distance) {
                        backendWaypoint.distance = localWaypoint.distance;
                        shouldSend = true;
                    }
                    if (localWaypoint.completed && !backendWaypoint.completed) {
                        backendWaypoint.completed = true;
                        shouldSend = true;
                    }
                    waypointToSend = backendWaypoint;
                }

                if (shouldSend) {
                    String waypointJson = AppStorage.waypointToJson(waypointToSend);
                    if (waypointJson != null) {
                        waypointsToSend.add(waypointJson);
                    }
                }
            } catch (Exception e) {}
        }

        return listToJson(waypointsToSend);
    }

    /**
     * Decodes in two steps, first a list of strings and then each string as a map. The decoding is
     * all or nothing: one bad string returns an empty list.
     */
    public static ArrayList<HashMap<String, Object>> getProgressionList(Context c)
    {
        try {
            String data = PreferenceManager.getDefaultSharedPreferences(c).getString("progressionJSON", "[]");
            com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();
            ArrayList<String> list = mapper.readValue(data, ArrayList.class);
            ArrayList<HashMap<String, Object>> out = new ArrayList<>();
            for (String json: list
            ) {
                out.add(mapper.readValue(json, HashMap.class));
            }
            return out;
        } catch (Exception e)
        {
            return new ArrayList<>();
        }
    }

    /**
     * Gives day of year before year, such as "45-" followed by the year. This text keys each
     * travelling-day row, so a change of form breaks parseDate and the match with existing rows.
     */
    public static String getCurrentDayKey()
    {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.DAY_OF_YEAR) + "-" + c.get(Calendar.YEAR);
    }
}
