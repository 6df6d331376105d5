/*
 * Tracks and unlocks achievements stored in the walk database. Each check method resolves the
 * current tier of a tiered achievement, counts progress from walks, chapters, steps or distance,
 * and hands a match to unlockAchievement or tryUnlock, which mark it earned and write it back.
 * Heroic achievements count only when the stored heroic level is one of three subscription tier
 * strings. syncAchievements gets the achievement catalogue as JSON, either from a cached string or
 * from a RemoteFetcher run, parses it into the database on a background thread, and then reapplies
 * earned times saved in preferences. Unlock notifications are skipped for IDs already in a JSON
 * list kept in default shared preferences, and a second JSON map there records when each
 * notification was attempted.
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
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import androidx.preference.PreferenceManager;
import com.alnedor.walktoandroid.LoadingActivity;
import com.alnedor.walktoandroid.R;
import network.tasks.RemoteFetcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

public final class AchievementManager {

    /**
     * Per-category achievement slots handed to resolveAchievement: a non-null slot is returned as
     * it is, and a null slot makes resolveAchievement read the achievement from the database by
     * ID.
     */
    public static Achievement chaptersAchievement, walksAchievement, shareAchievement, distanceAchievement, heroicDistanceAchievement, gearAchievement, unlockedAchievement;
    /**
     * Popups queued for display; containsRecord matches entries by achievement ID, not by object
     * identity.
     */
    public static ArrayList<AchievementPopup> recordList = new ArrayList<>();

    /**
     * True when the database returns at least one achievement row, whatever its completed state.
     */
    public static boolean hasAnyAchievements(Context context) {
        WalkDatabaseHelper wbdh = AppStorage.getDatabase(context);
        return wbdh.getAchievements().size() != 0;
    }

    /**
     * Linear scan that compares each popup's achievement ID with equals; it keeps scanning after a
     * match, so it always walks the whole list.
     */
    public static boolean containsRecord(Achievement achievement) {
        boolean found = false;
        for(AchievementPopup popup : recordList)
            if(popup.achievement.id.equals(achievement.id))
                found = true;
        return found;
    }

    /**
     * Read, append, write of the JSON list under "notifiedAchievements". The ID is appended even
     * if already present, and apply commits asynchronously. A serialization error is printed and
     * leaves the stored preference unchanged.
     */
    public static void saveNotifiedAchievement(Context context, String achievementID) {
        ArrayList<String> notifiedAchievements = getNotifiedAchievements(context);
        notifiedAchievements.add(achievementID);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        try {
            String json = new com.fasterxml.jackson.databind.ObjectMapper().writer().withDefaultPrettyPrinter().writeValueAsString(notifiedAchievements);
            editor.putString("notifiedAchievements", json);
            editor.apply();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same read, modify, write pattern as saveNotifiedAchievement, but with a JSON object mapping
     * ID to epoch milliseconds under "notifiedAchievementsDebug". A repeated ID overwrites its
     * earlier time.
     */
    public static void recordNotificationTime(Context context, String achievementID, long time) {
        HashMap<String, Long> notifiedAchievements = getNotifiedAchievementTimes(context);
        notifiedAchievements.put(achievementID, time);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        try {
            String json = new com.fasterxml.jackson.databind.ObjectMapper().writer().withDefaultPrettyPrinter().writeValueAsString(notifiedAchievements);
            editor.putString("notifiedAchievementsDebug", json);
            editor.apply();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Non-heroic achievements always pass. A heroic one passes only when getHeroicLevel returns
     * one of the three listed strings, so "tier_two_subscription" passes and any other value
     * fails.
     */
    public static boolean isSubscriptionSatisfied(Context context, Achievement achievement) {
        if(achievement.heroic) {
            String subscriptionTier = AppStorage.getHeroicLevel(context);
            if(!subscriptionTier.equals("tier_one_subscription") && !subscriptionTier.equals("tier_two_subscription") && !subscriptionTier.equals("subscribe_adventurer")) return false;
        }
        return true;
    }

    /**
     * Acts only on a non-null achievement that is not yet completed and passes the subscription
     * check: it marks the achievement earned, writes it to the database, then calls the callback.
     * The returned value is the second update's result when the achievement is still not completed
     * after markEarned, and false otherwise, even after a successful first write.
     */
    public static boolean unlockAchievement(Context context, Achievement achievement, AchievementCallback callback) {
        if(achievement != null && AchievementManager.isSubscriptionSatisfied(context, achievement) && !achievement.completed) {
            WalkDatabaseHelper wbdh = AppStorage.getDatabase(context);
            achievement.markEarned();
            wbdh.updateAchievement(achievement);
            if(callback != null) {
                callback.onUnlocked(achievement);
            }
            if(!achievement.completed && AchievementManager.isSubscriptionSatisfied(context, achievement)) {
                achievement.markEarned();
                return wbdh.updateAchievement(achievement);
            }
        }
        return false;
    }

    /**
     * Returns a two-slot array where slot 0 holds "newSubscriber" and slot 1 holds
     * "subscribeMonthlyThree" when each was unlocked by this call; an unfilled slot stays null.
     */
    public static Achievement[] checkSubscriptionAchievements(Context context, String newToken) {
        Achievement[] earnedAchievements = new Achievement[2];
        // The current subscription expiry time becomes a string ID for this subscription period.
        // It is read before the new token is stored, and the cast throws if the info has no Long
        // under "subExpiryTime".
        String tokenId = "" + ((Long)SubscriptionManager.getSubscriptionInfo(context).get("subExpiryTime")).longValue();
        AppStorage.setSubscriptionToken(context, newToken);
        // After a successful unlock, the achievement is read again from the database, so the array
        // holds the stored row rather than the object that was updated.
        if(AchievementManager.tryUnlock(context, AppStorage.getDatabase(context).getAchievement("newSubscriber"), AppStorage.getDatabase(context))) {
            earnedAchievements[0] = AppStorage.getDatabase(context).getAchievement("newSubscriber");
        }
        // The stored set of distinct expiry IDs counts subscription periods. A renewal with the
        // same expiry adds nothing, so three different expiries are needed before the second
        // achievement is tried.
        HashSet<String> tokenIds = SubscriptionManager.getSubscriptionExpiries(context);
        if(!tokenIds.contains(tokenId)) {
            tokenIds.add(tokenId);
        }
        SubscriptionManager.setSubscriptionExpiries(context, tokenIds);
        if(tokenIds.size() >= 3) {
            if(AchievementManager.tryUnlock(context, AppStorage.getDatabase(context).getAchievement("subscribeMonthlyThree"), AppStorage.getDatabase(context))) {
                earnedAchievements[1] = AppStorage.getDatabase(context).getAchievement("subscribeMonthlyThree");
            }
        }
        return earnedAchievements;
    }

    /**
     * Resolves the current distance tier and compares total distance travelled with its first
     * predicate's threshold. Once the threshold is reached, it unlocks with a callback that posts
     * the system notification. It returns the resolved achievement when the threshold is met and
     * null otherwise; any exception, such as an empty predicate list, also gives null.
     */
    public static Achievement checkDistanceAchievement(final Context context, WalkDatabaseHelper wbdh) {
        Achievement achievement = resolveAchievement(wbdh, distanceAchievement, "cumulativeDistance");
        if(achievement != null) {
            try {
                if(AchievementManager.isSubscriptionSatisfied(context, achievement)) {
                    if (WalkProgress.getTotalDistanceTravelled(context) >= achievement.predicates.get(0).threshold()) {
                        AchievementManager.unlockAchievement(context, achievement, new AchievementCallback() {
                            @Override
                            public void onUnlocked(Achievement unlockedAchievement) {
                                AchievementManager.showUnlockNotification(context, unlockedAchievement);
                            }
                        });
                        return achievement;
                    }
                }
            } catch(Exception e) {
            }
        }
        return null;
    }

    /**
     * Same marking and write as unlockAchievement, but with no callback and a single update. Any
     * exception, including one from a null achievement, gives false.
     */
    public static boolean tryUnlock(Context context, Achievement achievement, WalkDatabaseHelper wbdh) {
        try {
            if(!achievement.completed && AchievementManager.isSubscriptionSatisfied(context, achievement)) {
                achievement.markEarned();
                return wbdh.updateAchievement(achievement);
            }
        } catch(Exception e) { }
        return false;
    }

    /**
     * Applies earned timestamps from a JSON-derived map: for each ID it marks the achievement
     * earned, sets dateEarned and appends the update result. An ID missing from the database
     * throws inside the loop and appends nothing, so the list can be shorter than the map;
     * syncAchievements uses that size difference to decide whether to keep the saved map.
     */
    public static ArrayList<Boolean> updateAchievementTimes(HashMap<String, Long> earnedTimeMap, WalkDatabaseHelper wbdh) {
        ArrayList<Boolean> achievementsUpdated = new ArrayList<>();
        for(String key : earnedTimeMap.keySet()) {
            try {
                Achievement achievement = wbdh.getAchievement(key);
                achievement.markEarned();
                // Unboxing the value as Long throws ClassCastException when Jackson read it as an
                // Integer, such as 1500; the catch then converts it through Number.
                try { achievement.dateEarned = earnedTimeMap.get(key); }
                catch(Exception e) {
                    // parsed JSON may hold other number types than Long
                    achievement.dateEarned = ((Number) (Object) earnedTimeMap.get(key)).longValue();
                }
                achievementsUpdated.add(wbdh.updateAchievement(achievement));
            } catch(Exception e) { e.printStackTrace(); } // achievement can't be found
        }
        return achievementsUpdated;
    }

    /**
     * Counts completed chapters across all walks and unlocks the resolved achievement as soon as
     * the count reaches its first threshold, returning true at once. With a threshold of 10, the
     * tenth completed chapter triggers it. Exceptions, including a null resolved achievement, are
     * swallowed per chapter and counting goes on, so false means the threshold was not reached or
     * could not be read.
     */
    public static boolean checkFinishedChapters(final Context context, WalkDatabaseHelper wbdh, AchievementCallback callback) {
        // Handles only the cumulative chapters finished
        Achievement achievement = resolveAchievement(wbdh, walksAchievement, "finishedChapters");
        int finishedChapters = 0;
        for(Walk walk : wbdh.getWalks()) {
            for(Stage chapter : wbdh.getChapters(walk.walkId))
                try {
                    if(chapter.completed) finishedChapters++;
                    if(finishedChapters >= achievement.predicates.get(0).threshold()) {
                        AchievementManager.unlockAchievement(context, achievement, callback);
                        return true;
                    }
                } catch(Exception e) {
                }
        }
        return false;
    }

    /**
     * Same early-exit count as checkFinishedChapters, but over walks marked finished.
     */
    public static boolean checkFinishedWalks(Context context, WalkDatabaseHelper wbdh, AchievementCallback callback) {
        Achievement achievement = resolveAchievement(wbdh, walksAchievement, "finishedWalks");
        int finishedWalks = 0;
        for(Walk walk : wbdh.getWalks()) {
            try {
                if(walk.finished) finishedWalks++;
                if(finishedWalks >= achievement.predicates.get(0).threshold()) {
                    AchievementManager.unlockAchievement(context, achievement, callback);
                    return true;
                }
            } catch(Exception e) {
            }
        }
        return false;
    }

    /**
     * Joins every digit in the string in order and parses the result, so "tier2x3" gives 23. A
     * string with no digits, or digits too large for an int, gives 1.
     */
    public static int parseDigits(String idNumber) {
        String finalNumber = "";
        for(int i = 0; i < idNumber.length(); i++) {
            char currentCharacter = idNumber.charAt(i);
            if(Character.isDigit(currentCharacter))
                finalNumber = finalNumber.concat(Character.toString(currentCharacter));
        }
        if(!finalNumber.equals("")) try {
            return Integer.parseInt(finalNumber);
        } catch(Exception e) {
            return 1;
        }
        else return 1;
    }

    /**
     * Returns at once when the stored UID is empty. Otherwise it picks a JSON source, the cached
     * string when recent enough or a RemoteFetcher run, and both paths end in the listener below.
     * Because that listener does its work on a new thread, onCompleteRun and onFailedRun run off
     * the caller's thread.
     */
    public static void syncAchievements(Context context, Runnable onCompleteRun, final WalkDatabaseHelper wbdh, boolean forceUpdate, final Runnable onFailedRun) {
        final Context finalContext = context;
        if(AppStorage.getUid(finalContext).equals("")) return;
        final RemoteFetcher.SyncListener syncListener = new RemoteFetcher.SyncListener() {

            @Override
            public void onResult(final String result, final boolean usePrevious) {
                // The work runs on a new thread, so onResult returns at once and completion is
                // signalled only through the runnables.
                Thread thread = new Thread() {

                    @Override
                    public void run() {
                        super.run();
                        try {
                            // Both fetch hooks run back to back before parsing, each only if it is
                            // set.
                            Runnable runnable = RemoteFetcher.onFetchStart; if(runnable != null) runnable.run(); runnable = RemoteFetcher.onFetchDone; if(runnable != null) runnable.run();

                            // The running-task entry is cleared unless the result is the literal
                            // "failed". That string is not valid JSON, so it then fails parsing
                            // and lands in the outer catch, which runs onFailedRun.
                            if(!result.equals("failed"))
                                AppStorage.removeRunningTask(RemoteFetcher.class.getName());

                            // The top level must be a JSON object. Each value that is itself an
                            // object is read as one achievement; any other value, such as the
                            // numeric lastUpdated, fails the cast and is skipped by the inner
                            // catch.
                            HashMap<String, Object> resultMap = new com.fasterxml.jackson.databind.ObjectMapper().readValue(result, HashMap.class);
                            for(String key : resultMap.keySet())
                                try {
                                    HashMap<String, Object> achievementMap = (HashMap<String, Object>) resultMap.get(key);
                                    Achievement achievement = new Achievement();
                                    // A failure on description, ID or title is rethrown, which
                                    // drops the whole entry. The remaining fields are left
                                    // unchanged when they are missing or of another type.
                                    try {
                                        achievement.description = (String) achievementMap.get("achievementDescription");
                                    } catch(Exception e) {
                                        throw e;
                                    }
                                    try {
                                        achievement.id = (String) achievementMap.get("achievementID");
                                    } catch(Exception e) {
                                        throw e;
                                    }
                                    try {
                                        achievement.title = (String) achievementMap.get("achievementTitle");
                                    } catch(Exception e) {
                                        throw e;
                                    }
                                    try {
                                        achievement.followup = (String) achievementMap.get("achievementFollowup");
                                    } catch (Exception e) {
                                    }
                                    try {
                                        achievement.heroic = (Boolean) achievementMap.get("isHeroic");
                                    } catch (Exception e) {
                                    }
                                    try {
                                        achievement.progress = (Integer) achievementMap.get("progress");
                                    } catch (Exception e) {
                                    }
                                    try {
                                        // dateEarned is kept only when Jackson produced a Long,
                                        // which happens for values beyond int range. Smaller
                                        // numbers come back as Integer and leave the field
                                        // unchanged.
                                        achievement.dateEarned = (Long) achievementMap.get("dateEarned");
                                    } catch(Exception e) { }
                                    achievement.predicates = new ArrayList<>();
                                    // Each predicate is written to the database under the
                                    // achievement ID before the achievement itself is added, and
                                    // achievement.predicates stays the empty list set above. A
                                    // failing predicate is printed and skipped, while a missing or
                                    // non-list predicates value drops the whole entry.
                                    try { for(HashMap<String, Object> predicateMap : (ArrayList<HashMap<String, Object>>)achievementMap.get("achievementPredicates")) try {
                                        AchievementPredicate predicate = new AchievementPredicate();
                                        predicate.firstComparator = (String) predicateMap.get("firstComparator");
                                        try {
                                            predicate.conditional = (String) predicateMap.get("conditional");
                                        } catch (Exception e) {
                                        }
                                        try {
                                            predicate.secondComparator = (String) predicateMap.get("secondComparator");
                                        } catch (Exception e) {
                                        }
                                        try {
                                            wbdh.addPredicate(predicate, achievement.id);
                                        } catch(Exception e) {
                                            throw e;
                                        }
                                    } catch(Exception e) {
                                        e.printStackTrace();
                                    }
                                    } catch(Exception e) {
                                        throw e;
                                    }
                                    wbdh.addAchievement(achievement);
                                } catch(Exception e) {
                                    e.printStackTrace();
                                }
                            // A fetched catalogue refreshes the open screen only once it is stored.
                            runnable = RemoteFetcher.syncCallback; if(!usePrevious && runnable != null) runnable.run();
                            // lastUpdated must parse as a Double, meaning a JSON number with a
                            // decimal point or exponent. Otherwise the cast throws and onFailedRun
                            // runs; the achievements are already stored by then, but the timestamp
                            // and cache below are not updated.
                            long lastUpdated = ((Double)resultMap.get("lastUpdated")).longValue();
                            // The timestamp and the raw JSON are stored together, so a call within
                            // the next day can replay the same string with usePrevious true.
                            AppStorage.setAchievementsLastUpdated(finalContext, lastUpdated);
                            AppStorage.setAchievementsCache(finalContext, result);
                            AppStorage.recordRateLimitedCall("getWalksCount", finalContext, 2);
                            AppStorage.refreshSubscriptionAndSync(finalContext, null, null);
                            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(finalContext);
                            // The saved map of ID to earned time is reapplied after the catalogue
                            // has been written. It is cleared only when every entry produced an
                            // update result; if any achievement was not found, the map is kept for
                            // the next sync.
                            String completedAchievementHash = settings.getString("allCompletedAchievements", "");
                            if(!completedAchievementHash.equals("")) {
                                try {
                                    HashMap achievementMap = new com.fasterxml.jackson.databind.ObjectMapper().readValue(completedAchievementHash, HashMap.class);
                                    HashMap<String, Long> achievementTimeMap = (HashMap<String, Long>) achievementMap;
                                    ArrayList<Boolean> finishedAchievements = AchievementManager.updateAchievementTimes(achievementTimeMap, AppStorage.getDatabase(finalContext));
                                    if(finishedAchievements.size() == achievementTimeMap.size()) {
                                        SharedPreferences.Editor editor = settings.edit();
                                        editor.putString("allCompletedAchievements", "");
                                        editor.apply();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            if (onCompleteRun != null)
                                onCompleteRun.run();
                        } catch (Exception e) {
                            e.printStackTrace();
                            if(onFailedRun != null)
                                onFailedRun.run();
                        }
                    }
                };
                thread.start();
            }
        };
        boolean usePrevious = false;
        // Uses the cached JSON only when not forced, a previous sync time exists, and less than
        // 1440 * 60 = 86,400 seconds have passed since it. lastUpdated is compared in seconds
        // against the current milliseconds / 1000.
        if(!forceUpdate && AppStorage.getAchievementsLastUpdated(finalContext) != 0 &&
                ((Calendar.getInstance().getTimeInMillis() / 1000 - AppStorage.getAchievementsLastUpdated(finalContext)) <  1440 * 60)) usePrevious = true;
        // The cached path calls the listener directly with usePrevious true. It still parses,
        // stores and caches the JSON, but it skips syncCallback.
        if(usePrevious) syncListener.onResult(AppStorage.getAchievementsCache(finalContext), true);
        else {
            RemoteFetcher remoteFetcher = new RemoteFetcher(syncListener, usePrevious);
            // startTaskOnce is evaluated first in every case, and the fetch runs when it accepts
            // the task or when the update is forced. The last sync time passed along is 0 when no
            // sync has been recorded.
            if((AppStorage.startTaskOnce(remoteFetcher, 1000) || forceUpdate))
                AuthTokenHelper.executeWithToken(finalContext, remoteFetcher, AppStorage.getAchievementsLastUpdated(finalContext));
        }
    }

    /**
     * Receives the achievement right after it has been marked earned and written to the database.
     */
    public interface AchievementCallback {
        public void onUnlocked(Achievement achievement);
    }

    /**
     * Scans the completed-achievement dates for the largest time and loads that ID. The first
     * entry seeds the maximum, and later entries replace it only when strictly later, so a tie
     * keeps whichever the HashMap iterates first. An empty map or any outer failure gives null.
     */
    public static Achievement getLatestCompletedAchievement(Context context) {
        try {
            WalkDatabaseHelper wbdh = AppStorage.getDatabase(context);
            HashMap<String, Long> achievementTimeMap = wbdh.getCompletedAchievementDates();
            Object[] latestAchievement = null;
            for(String achievementID : achievementTimeMap.keySet())
                try {
                    if (latestAchievement == null)
                        latestAchievement = new Object[]{achievementID, achievementTimeMap.get(achievementID)};
                    long latestTime = (long) latestAchievement[1];
                    if (achievementTimeMap.get(achievementID) > latestTime) {
                        latestAchievement = new Object[]{achievementID, achievementTimeMap.get(achievementID)};
                    }
                } catch (Exception e) { }
            if (latestAchievement != null)
                return wbdh.getAchievement((String) latestAchievement[0]);
            else return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A non-null achievement passed in is returned unchanged. Otherwise the ID is loaded, and if
     * that achievement is completed the method moves to the next tier. A trailing digit n gives
     * level n+1 with the digit stripped, so "shareAmount2" looks up "shareAmount3". Without a
     * trailing digit the level stays 2, so "finishedWalks" looks up "finishedWalks2". The result
     * is null when the ID is missing or no open later tier exists.
     */
    public static Achievement resolveAchievement(WalkDatabaseHelper wbdh, Achievement achievement, String achievementID) {
        if(achievement == null) {
            achievement = wbdh.getAchievement(achievementID);
            if(achievement != null && achievement.completed) {
                int currentLevel = 2;
                try {
                    // a trailing digit in the ID gives the current level
                    currentLevel = Integer.parseInt(String.valueOf(achievementID.charAt(achievementID.length()-1)));
                    currentLevel += 1;
                    achievementID = achievementID.substring(0, achievementID.length() - 1);
                } catch(Exception e) {
                }
                Achievement nextAchievement = findNextAchievement(wbdh, achievementID, currentLevel);
                if(nextAchievement == null) return null;
                achievement = nextAchievement;
            }
            if(achievement == null) return null;
        }
        return achievement;
    }

    /**
     * Looks up templateID plus level and returns it if it is not completed. A completed tier
     * recurses one level higher, and a missing tier ends the search with null. For the recursion,
     * every occurrence of the level's digits is removed from the template, so a template "walks"
     * at level 3 goes on to "walks4".
     */
    public static Achievement findNextAchievement(WalkDatabaseHelper wbdh, String templateID, int level) {
        Achievement achievement = wbdh.getAchievement(templateID + level);
        if(achievement == null) return null;
        else if(!achievement.completed) return achievement;
        else {
            Achievement subsequentAchievement = findNextAchievement(wbdh, templateID.replace("" + level, ""), level+1);
            if(subsequentAchievement != null)
                return subsequentAchievement;
            else return null;
        }
    }

    /**
     * Any read or parse failure gives an empty list, including when nothing is stored and the
     * default "{}", a JSON object rather than an array, is parsed.
     */
    public static ArrayList<String> getNotifiedAchievements(Context context) {
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            String previousArray = settings.getString("notifiedAchievements", "{}");
            return new com.fasterxml.jackson.databind.ObjectMapper().readValue(previousArray, ArrayList.class);
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * The values take whatever number type Jackson chose while parsing, whatever the declared Long
     * type; a read failure gives an empty map.
     */
    public static HashMap<String, Long> getNotifiedAchievementTimes(Context context) {
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            String previousMap = settings.getString("notifiedAchievementsDebug", "{}");
            return new com.fasterxml.jackson.databind.ObjectMapper().readValue(previousMap, HashMap.class);
        } catch(Exception e) {
            e.printStackTrace();
            return new HashMap<>();
        }
    }

    /**
     * Same flow as checkDistanceAchievement, but for the heroic distance tiers, so it also needs a
     * qualifying subscription tier.
     */
    public static Achievement checkHeroicDistance(final Context context, WalkDatabaseHelper wbdh) {
        Achievement achievement = resolveAchievement(wbdh, heroicDistanceAchievement, "heroicCumulativeDistance");
        if(achievement != null)
            try {
                if(AchievementManager.isSubscriptionSatisfied(context, achievement)) {
                    if (WalkProgress.getTotalDistanceTravelled(context) >= achievement.predicates.get(0).threshold()) {
                        AchievementManager.unlockAchievement(context, achievement, new AchievementCallback() {
                            @Override
                            public void onUnlocked(Achievement unlockedAchievement) {
                                AchievementManager.showUnlockNotification(context, unlockedAchievement);
                            }
                        });
                        return achievement;
                    }
                }
            } catch(Exception e) { }
        return null;
    }

    /**
     * Adds one to the progress of an open achievement that passes the subscription check. On
     * reaching the first threshold it unlocks the achievement, copies the progress into the next
     * tier and returns the achievement; otherwise, or after an exception, it saves the progress
     * and returns null. With "shareAmount2", threshold 5 and progress 4: progress becomes 5, it
     * unlocks, and "shareAmount3" starts at 5.
     */
    public static Achievement incrementProgress(final Context context, Achievement achievement, AchievementCallback callback) {
        Achievement pendingAchievement = null;
        if(achievement != null && !achievement.completed && AchievementManager.isSubscriptionSatisfied(context, achievement)) {
            try {
                achievement.progress++;
                if(achievement.progress >= achievement.predicates.get(0).threshold()) {
                    AchievementManager.unlockAchievement(context, achievement, callback);
                    // The level is every digit of the ID read as one number, or 1 when there are
                    // none, and every occurrence of it is removed to form the template.
                    int currentLevel = parseDigits(achievement.id);
                    String templateID = achievement.id.replace("" + currentLevel, "");
                    Achievement nextAchievement = findNextAchievement(AppStorage.getDatabase(context), templateID, currentLevel + 1);
                    if (nextAchievement != null) {
                        nextAchievement.progress = achievement.progress;
                        AppStorage.getDatabase(context).updateAchievement(nextAchievement);
                    }
                    AppStorage.getDatabase(context).updateAchievement(achievement);
                    return achievement;
                }
            } catch(Exception e) { }
            AppStorage.getDatabase(context).updateAchievement(achievement);
        }
        return pendingAchievement;
    }

    public static void resolveAllAchievements(WalkDatabaseHelper wbdh) {
        AchievementManager.resolveAchievement(wbdh, chaptersAchievement, "finishedChapters");
        AchievementManager.resolveAchievement(wbdh, walksAchievement, "finishedWalks");
        AchievementManager.resolveAchievement(wbdh, shareAchievement, "shareAmount");
        AchievementManager.resolveAchievement(wbdh, distanceAchievement, "cumulativeDistance");
        AchievementManager.resolveAchievement(wbdh, gearAchievement, "adventuringGearFound");
        AchievementManager.resolveAchievement(wbdh, unlockedAchievement, "unlockedAchievements");
    }

    /**
     * Checks one step achievement against a list of daily step counts. Without a streak predicate,
     * the Amount-th qualifying day unlocks it, or the first qualifying day when there is no
     * Amount; those days need not be consecutive. With a streak predicate, that many consecutive
     * qualifying days are needed. Nothing happens without a "Steps In One Day" predicate.
     */
    public static boolean checkStepsAchievement(final Context context, final Achievement achievement, ArrayList<Integer> stepsPerDay, final WalkDatabaseHelper wbdh, AchievementCallback callback) {
        boolean complete = false;
        if(!achievement.completed && AchievementManager.isSubscriptionSatisfied(context, achievement)) {
            AchievementPredicate stepPredicate = null, daysPredicate = null, amountPredicate = null;
            // Both comparators of every predicate are switched on, so neither may be null;
            // switching on a null string throws NullPointerException here, outside any catch. A
            // later predicate with the same name replaces an earlier one.
            for(AchievementPredicate predicate : achievement.predicates)
                for(String predicateName : new ArrayList<>(Arrays.asList(predicate.firstComparator, predicate.secondComparator)))
                    switch(predicateName) {
                        case "Steps In One Day":
                            stepPredicate = predicate; break;
                        case "Days Other Predicates Have Been Achieved In A Row":
                            daysPredicate = predicate; break;
                        case "Amount":
                            amountPredicate = predicate; break;
                    }
            if (stepPredicate != null)
                try {
                    // The label lets a match leave the day loop and the whole if-else in one step.
                    checkStepsReached:
                    if (daysPredicate == null) {
                        int totalDaysReached = 0;
                        for (int daySteps : stepsPerDay)
                            if (daySteps >= stepPredicate.threshold()) {
                                if (amountPredicate != null) {
                                    try {
                                        totalDaysReached++;
                                        if (totalDaysReached >= amountPredicate.threshold()) {
                                            AchievementManager.unlockAchievement(context, achievement, callback);
                                            complete = true;
                                            break checkStepsReached;
                                        } // else continue
                                    } catch (Exception e) { }
                                } else {
                                    try {
                                        AchievementManager.unlockAchievement(context, achievement, callback);
                                        complete = true;
                                        break checkStepsReached;
                                    } catch (Exception e) { }
                                }
                            }
                    } else {
                        // Any day below the step threshold resets the streak. With 8000 steps and
                        // a streak of 3, the days 9000, 8500, 7000, 8100, 8200, 9100 unlock on the
                        // sixth day.
                        int reachedDayStreak = 0;
                        for (int daySteps : stepsPerDay)
                            if (daySteps >= stepPredicate.threshold()) {
                                reachedDayStreak++;
                                try {
                                    if (reachedDayStreak >= daysPredicate.threshold()) {
                                        AchievementManager.unlockAchievement(context, achievement, callback);
                                        complete = true;
                                        break checkStepsReached;
                                    }
                                } catch (Exception e) { }
                            } else reachedDayStreak = 0;
                    }
                } catch (Exception e) { }
        }
        // After a match, the next tier is resolved from this ID and checked against the same days,
        // so one call can climb tier by tier while each resolved tier is met.
        if(complete) {
            Achievement nextAchievement = AchievementManager.resolveAchievement(wbdh, null, achievement.id);
            if(nextAchievement != null)
                checkStepsAchievement(context, nextAchievement, stepsPerDay, wbdh, callback);
        }
        return complete;
    }

    /**
     * Always records the time first, then posts only for an ID not yet in the notified list, and
     * adds the ID to that list after posting.
     */
    public static void showUnlockNotification(Context context, Achievement achievement) {
        recordNotificationTime(context, achievement.id, Calendar.getInstance().getTimeInMillis());
        ArrayList<String> notifiedAchievements = AchievementManager.getNotifiedAchievements(context);
        if (!notifiedAchievements.contains(achievement.id)) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
            final String CHANNEL_ID = "Walk To-02";
            // The channel name falls back to the app name when the selected walk can't be loaded.
            // The channel is created only on API 26 and later, where notification channels exist.
            String channelName = "" + AppStorage.getAppName();
            try {
                final Walk walk = AppStorage.getDatabase(context).getWalk(PreferenceManager.getDefaultSharedPreferences(context).getString("selectedWalkID", ""));
                channelName = "Walk To " + walk.name;
            } catch(Exception e) { }
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
            }
            final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);
            mBuilder.setAutoCancel(true).setSmallIcon(R.mipmap.icon_3).setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon_3)).setContentTitle("Achievement Unlocked!").setContentText("You just unlocked the achievement " + achievement.title + "!");
            // Tapping the notification opens LoadingActivity with the achievement ID in the
            // "earnedAchievement" extra.
            final Intent nextIntent = new Intent(context, LoadingActivity.class); nextIntent.putExtra("earnedAchievement", achievement.id);
            final TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(nextIntent);
            // FLAG_IMMUTABLE is added only on API 23 and later, where the flag exists. A fixed
            // request code with FLAG_UPDATE_CURRENT makes each new notification update the extras
            // of the same pending intent.
            final PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(5678, android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);
            final Notification mNotification = mBuilder.build();
            // A fixed notification ID, so a new unlock replaces the previous unlock notification
            // instead of stacking.
            notificationManager.notify(2, mNotification);
            AchievementManager.saveNotifiedAchievement(context, achievement.id);
        }
    }

    /**
     * Sorts in place with the newest dateEarned first, because the comparator compares rhs with
     * lhs.
     */
    public static void sortByDateEarned(ArrayList<Achievement> currentAchievements) {
        Collections.sort(currentAchievements, new Comparator<Achievement>() {

            @Override
            public int compare(Achievement lhs, Achievement rhs) {
                return Long.compare(rhs.dateEarned, lhs.dateEarned);
            }
        });
    }

    /**
     * Builds the open tier for each of five step achievements: a completed one is swapped for its
     * next tier, and a missing or exhausted one is dropped. Daily counts are read once and every
     * tier is checked against them; finishedAchievements stops the same ID from being checked
     * twice in one pass.
     */
    public static void checkStepsAchievements(Context context, WalkDatabaseHelper wbdh, AchievementCallback callback) {
        String[] stepsAchievementsId = new String[] { "stepsPerDayTierOne", "stepsPerDayTierTwo", "stepsPerDayTierThree", "stepsPerDayTierFour", "stepsInOneDayTierOne" };
        ArrayList<Achievement> currentAchievements = new ArrayList<>();
        for(String achievementID : stepsAchievementsId) {
            Achievement achievement = wbdh.getAchievement(achievementID);
            if(achievement != null) {
                if(achievement.completed) {
                    achievement = AchievementManager.resolveAchievement(wbdh, null, achievementID);
                    if(achievement != null) {
                        currentAchievements.add(achievement);
                    }
                } else {
                    currentAchievements.add(achievement);
                }
            }
        }
        ArrayList<Integer> stepsPerDay = WalkProgress.getDailyCounts(wbdh);
        ArrayList<String> finishedAchievements = new ArrayList<>();
        for(Achievement achievement : currentAchievements) {
            if (!finishedAchievements.contains(achievement.id)) {
                boolean metAchievement = AchievementManager.checkStepsAchievement(context, achievement, stepsPerDay, wbdh, callback);
                if(metAchievement)
                    finishedAchievements.add(achievement.id);
            }
        }
    }

    /**
     * Counts the completed achievements among all stored ones and unlocks the resolved tier once
     * the count reaches its first threshold, returning true at once. Exceptions, including a null
     * resolved achievement, are printed and counting goes on.
     */
    public static boolean checkUnlockedAchievements(Context context, WalkDatabaseHelper wbdh, AchievementCallback callback) {
        Achievement achievement = resolveAchievement(wbdh, unlockedAchievement, "unlockedAchievements");
        int achievementsUnlocked = 0;
        for(Achievement unlockedAchievement : wbdh.getAchievements()) {
            try {
                if (unlockedAchievement.completed) achievementsUnlocked++;
                if (achievementsUnlocked >= achievement.predicates.get(0).threshold()) {
                    AchievementManager.unlockAchievement(context, achievement, callback);
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

}
