/*
 * Two callbacks by which step reports reach a screen: one for newly unlocked achievements, one for
 * each batch of steps recorded against a waypoint.
 */
package app.events;

import java.util.ArrayList;

import app.walks.Achievement;
import app.walks.Waypoint;

/**
 * Receives step reports for the walk screen. Both calls come from a background thread.
 */
public interface WalkEventListener {
    void onAchievementsUnlocked(ArrayList<Achievement> achievements);

    void onStepsRecorded(Waypoint waypoint, double steps, boolean walking);
}
