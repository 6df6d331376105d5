/*
 * Holds one chapter of a walk and decides when it becomes completed, saving the flag and starting
 * chapter achievement checks. tryCompleteStage loads the walk and the chapter and compares the
 * resume waypoint with the highest waypoint number. When they match it calls complete, which
 * writes through the database helper only on the first change to completed.
 */
package app.walks;

import android.content.Context;

import java.util.ArrayList;

public class Stage {
    public String title;
    public int number;
    public boolean completed;
    public long timestamp;
    public String walkId;
    public ArrayList<Waypoint> items;

    public Stage() {
    }

    public Stage(int number, boolean owned, String walkId, boolean finished, boolean downloaded, long timestamp) {
        this.number = number;
        this.walkId = walkId;
        this.completed = finished;
        this.timestamp = timestamp;
    }

    /**
     * Returns true only when this call marks the stage completed. A chapter number above the
     * walk's chapterCount is clamped to chapterCount.
     */
    public static boolean tryCompleteStage(String walkId, int chapter, Context context, AchievementManager.AchievementCallback callback, Waypoint nextWaypointIfLastOnChapter) {
        WalkDatabaseHelper db = AppStorage.getDatabase(context);
        Walk w = db.getWalk(walkId);
        if(w != null) {
            if (chapter > w.chapterCount)
                chapter = w.chapterCount;
        }

        Stage stage = db.getChapter(chapter, walkId);
        ArrayList<Waypoint> waypoints = db.getWaypoints(chapter, walkId);
        if(stage != null && !stage.completed) {

            int last = WalkProgress.getResumeWaypoint(walkId, chapter, context);
            int maxWaypoint = WalkProgress.getMaxWaypointNumber(waypoints);
            // The chapter counts as finished once the resume waypoint equals the highest waypoint
            // number, for example resume 7 with waypoints numbered up to 7.
            boolean done = last == maxWaypoint;

            // On the last chapter, if the passed waypoint is completed and second to last (order 6
            // of max 7), the final waypoint is completed as well. This happens before the done
            // check and does not change done, which was already computed.
            if(w != null && w.chapterCount == chapter && nextWaypointIfLastOnChapter != null && nextWaypointIfLastOnChapter.completed && nextWaypointIfLastOnChapter.order == maxWaypoint - 1) {
                Waypoint nextWaypoint = db.getWaypoint(chapter, walkId, nextWaypointIfLastOnChapter.order + 1);
                if(nextWaypoint != null)
                    nextWaypoint.complete(db, context, callback);
            }
            if(done) {
                stage.complete(db, context, callback);
                return true;
            }
        }
        return false;
    }

    public void complete(WalkDatabaseHelper db, Context c, AchievementManager.AchievementCallback callback) {
        // The guard stops a repeat call from rewriting the row or running the achievement checks
        // again.
        if(!completed) {
            completed = true;
            db.updateChapter(this);
            AchievementManager.checkFinishedChapters(c, db, callback);
        }
    }
}
