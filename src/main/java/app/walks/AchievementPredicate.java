/*
 * One stored condition of an achievement, linked to it and its user by ids. threshold pulls the
 * number out of whichever comparator slot parses.
 */
package app.walks;

/**
 * One condition of an achievement, such as "Amount" ">=" "5". The name may stand in either
 * comparator slot and the number in the other.
 */
public class AchievementPredicate {
    public String firstComparator;
    public String conditional;
    public String secondComparator;
    public String achievementId;
    public String userId;

    public AchievementPredicate() {
    }

    public AchievementPredicate(String firstComparator, String conditional, String secondComparator, String achievementId, String userId) {
        this.firstComparator = firstComparator;
        this.conditional = conditional;
        this.secondComparator = secondComparator;
        this.achievementId = achievementId;
        this.userId = userId;
    }

    /**
     * The numeric comparator. Throws when neither slot holds a number; callers catch that.
     */
    public int threshold() {
        try {
            // The second slot is tried first, so when both slots are numbers the second wins. trim
            // lets " 5 " parse as 5.
            return Integer.parseInt(secondComparator.trim());
        } catch(Exception e) {
            // Any failure, including a null second slot, falls back here. For "5" ">=" "Amount",
            // this returns 5.
            return Integer.parseInt(firstComparator.trim());
        }
    }
}
