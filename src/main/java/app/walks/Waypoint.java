package app.walks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;

import androidx.preference.PreferenceManager;

/**
 * Represents a goal or "milestone" on a walk, i.e. a waypoint. Includes the waypoint's title and step count, and whether the waypoint has been reached.
 */
public class Waypoint {
    /**
     * The title for the waypoint.
     */
    public String title;
    /**
     * The description for the waypoint.
     */
    public String description;
    /**
     * The distance recorded for the waypoint; when positive it is counted directly in a walk's total steps.
     */
    public double distance = 0;
    /**
     * The read progress of the waypoint (read_progress).
     */
    public double readProgress = 0;
    /**
     * When non-zero, used instead of {@link #steps} by {@link #computeSteps(Context)}.
     */
    public double overrideSteps;
    /**
     * The step count of the waypoint.
     */
    public int steps;
    /**
     * Whether the waypoint has been reached.
     */
    public boolean completed;
    /**
     * The order of the waypoint.
     */
    public int order;
    /**
     * The name of the icon for the waypoint.
     */
    public String iconName;
    public ArrayList<String> audioNames = new ArrayList<String>();
    public int chapter;
    public String walkId;

    public Waypoint() {

    }

    public Waypoint(int order, String title, String description, double distance, int steps, String iconName, int chapter, String walkId, boolean completed, double readProgress, double overrideSteps, ArrayList<String> audioNames) {
        this.title = title;
        this.description = description;
        this.order =order;
        this.iconName = iconName;
        this.distance = distance;
        this.steps = steps;
        this.walkId = walkId;
        this.chapter = chapter;
        this.completed = completed;
        this.readProgress = readProgress;
        this.overrideSteps = overrideSteps;
        this.audioNames = audioNames;
    }

    /**
     * Any exception during parsing yields an empty list instead.
     */
    public static ArrayList<String> parseAudioNames(String string) {
        ArrayList<String> audioNames = null;
        try {
            ObjectMapper mapper = new ObjectMapper();

            audioNames = mapper.readValue(string, ArrayList.class);
        } catch (Exception e) {
            audioNames = new ArrayList<String>();
        }
        return audioNames;

    }

    /**
     * On any failure this returns "[]", so an empty JSON array is stored instead of nothing.
     */
    public static String serializeAudioNames(ArrayList<String> audioNames) {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            return objectMapper.writer().withDefaultPrettyPrinter().writeValueAsString(audioNames);
        } catch (Exception e) {
            return "[]";
        }
    }

    /**
     * The constructor stores the audioNames reference, so the copy and the original share one
     * list.
     */
    public Waypoint copy() {
        return new Waypoint(order, title, description, distance, steps, iconName, chapter, walkId, completed, readProgress, overrideSteps, audioNames);
    }

    /**
     * Only the first call changes anything. The waypoint is saved before the finished-waypoint
     * count is read. That makes a count of exactly 1 mean this is the first one, which triggers
     * the "first_waypoint_completed" event for an order-1 waypoint.
     */
    public void complete(WalkDatabaseHelper db, Context context, AchievementManager.AchievementCallback callback) {
            if (!completed) {
                completed = true;
                db.updateWaypoint(this);
                WalkProgress.setNotSeenUnlockedWaypoint(context, walkId, true);
                AchievementManager.unlockAchievement(context, db.getAchievement(walkId + ":" + chapter + ":" + order + ":Finished"), callback);

                if(order==1 && !AppStorage.hasFinishedWaypoint(context)) {
                    if(db.getFinishedWaypoints().size() == 1) {
                        Bundle b = new Bundle();
                        StatsReporter.getAnalytics(context).logEvent("first_waypoint_completed", b);
                    }
                }
        }
    }

    /**
     * A non-zero overrideSteps replaces steps. The result is scaled by the percentage preference
     * unless the walk uses raw steps. Example: 4000 steps at 80 gives 3200. If the walk lookup
     * throws, the preference value is used.
     */
    public int computeSteps(Context context){
        double calculating = (double)steps;
        if(overrideSteps!=0) calculating = overrideSteps;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        float milesPerDayMultiplier = prefs.getInt("milesPerDayMultiplierv2", 100);
        try {
            if (AppStorage.getDatabase(context).getWalk(walkId).usesRawSteps) milesPerDayMultiplier = 100;
        } catch (Exception e) {
            milesPerDayMultiplier = prefs.getInt("milesPerDayMultiplierv2", 100);
        }
        // The int cast truncates toward zero: 3999.6 gives 3999.
        return (int)(calculating * (milesPerDayMultiplier/100));
    }


}
