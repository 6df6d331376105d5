/*
 * Plain data holder for one achievement. Its public fields are filled either one by one after the
 * empty constructor or all at once, and markEarned switches it to earned.
 */
package app.walks;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * One achievement of the user, as stored in the achievements table and sent by the server.
 * completed is the single earned state; dateEarned is in seconds.
 */
public class Achievement {
    public String id;
    public String title;
    public String description;
    /**
     * Starts as an empty list, so it is not null unless reassigned. The constructor keeps this
     * list when it is passed null.
     */
    public ArrayList<AchievementPredicate> predicates = new ArrayList<>();
    public boolean heroic;
    public String followup;
    public boolean completed;
    public int progress;
    public long dateEarned;
    public String note;

    public Achievement() {
    }

    /**
     * Parameter order differs from field order: title comes after progress. note is left null.
     */
    public Achievement(String id, String description, ArrayList<AchievementPredicate> predicates, boolean heroic, String followup, boolean completed, int progress, String title, long dateEarned) {
        this.id = id;
        this.description = description;
        if (predicates != null) this.predicates = predicates;
        this.heroic = heroic;
        this.followup = followup;
        this.completed = completed;
        this.progress = progress;
        this.title = title;
        this.dateEarned = dateEarned;
    }

    /**
     * Sets the earned state and stamps the time in seconds.
     */
    public void markEarned() {
        completed = true;
        // Integer division truncates, so 12,345 ms becomes 12 s.
        dateEarned = Calendar.getInstance().getTimeInMillis() / 1000;
    }
}
