/*
 * Walk is a data record for a walk loaded from the database, with its chapters held in a list.
 * totalSteps adds up the steps credited across every chapter's waypoints. The source for each
 * waypoint is chosen in a fixed order: a positive recorded distance, then raw steps for completed
 * waypoints on raw-step walks, then steps scaled by the user's multiplier percentage. finish marks
 * the walk finished once, saves it and then unlocks the related achievements.
 */
package app.walks;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import androidx.preference.PreferenceManager;

public class Walk {
    public String walkId;
    public String name;
    public int chapterCount;
    public String source;
    public String description;
    public boolean usesRawSteps;
    public boolean finished;
    public boolean isFree;
    public Walk(){

    }

    /**
     * finished and isFree keep their default false with this constructor.
     */
    public Walk(String walkId, String name, int chapterCount, String source, String description, boolean usesRawSteps){
        this.walkId = walkId;
        this.name = name;
        this.chapterCount = chapterCount;
        this.source = source;
        this.description = description;
        this.usesRawSteps = usesRawSteps;
    }

    public Walk(String walkId, String name, int chapterCount, String source, String description, boolean usesRawSteps, boolean finished, boolean isFree){
        this.walkId = walkId;
        this.name = name;
        this.chapterCount = chapterCount;
        this.source = source;
        this.description = description;
        this.usesRawSteps = usesRawSteps;
        this.finished = finished;
        this.isFree = isFree;
    }

    public ArrayList<Stage> chapters;

    /**
     * Per waypoint, a positive distance is added even when the waypoint is not completed.
     * Otherwise only completed waypoints count. Each waypoint's errors are caught, so one failing
     * waypoint is skipped and the rest still count.
     */
    public static int totalSteps(String walkId, Context context, WalkDatabaseHelper db) {
        int steps = 0;
        Walk walk = db.getWalk(walkId);
        ArrayList<Stage> chapters = db.getChapters(walkId);
        for (Stage chapter : chapters) {
            ArrayList<Waypoint> waypoints = db.getWaypoints(chapter.number, walkId);
            for (Waypoint waypoint : waypoints) {
                try {
                    if (waypoint.distance > 0) {
                        // The sum is truncated after each addition, so fractional distances are
                        // dropped waypoint by waypoint.
                        steps = (int) (steps + waypoint.distance);
                        continue;
                    }
                    if(!waypoint.completed)continue;
                    // Raw-step walks take steps unscaled, provided the walk exists and has a
                    // non-empty id.
                    if(walk!=null && !walk.walkId.equals("") && walk.usesRawSteps){
                        steps = steps + waypoint.steps;
                        continue;
                    }
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    // The percentage is stored as an int but held in a float, so the division
                    // below is not integer division. Example: 1000 steps at 150 gives 1000 × 1.5 =
                    // 1500, and the default 100 leaves steps unchanged.
                    float milesPerDayMultiplier = prefs.getInt("milesPerDayMultiplierv2", 100);
                    int numberOfSteps = (int) (waypoint.steps * (milesPerDayMultiplier / 100));
                    steps = steps + numberOfSteps;
                }catch (Exception  e){e.printStackTrace();}
            }
        }
        return steps;
    }

    public void finish(WalkDatabaseHelper db, Context context, AchievementManager.AchievementCallback callback) {
            // The guard makes repeat calls do nothing, so the finish achievements unlock only
            // once.
            if (!this.finished) {
            this.finished = true;
                // The finished state is saved before any achievement is unlocked. The walk's
                // achievement key is its id followed by ":Finished".
                db.updateWalk(this);
                AchievementManager.unlockAchievement(context, db.getAchievement(walkId + ":Finished"), callback);
                AchievementManager.checkFinishedWalks(context, db, callback);

            }

    }
}
