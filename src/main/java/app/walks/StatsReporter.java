/*
 * Computes bucketed user statistics from preferences and the walk database and publishes them as
 * Firebase Analytics user properties. reportUserStats is the entry point: it reads the current AG
 * count once, then calls each range method. Each method recomputes its value from storage and maps
 * it to a coarse label such as "5-6" or "40+". The analytics instance is created lazily and shared
 * through a static field. Values that match no branch mostly fall back to "0", and
 * getShareAmountRange also returns "0" on any exception.
 */
package app.walks;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

import androidx.preference.PreferenceManager;

public class StatsReporter {

    /**
     * Set by getAnalytics on its first call and reused after that.
     */
    static FirebaseAnalytics analytics;

    /**
     * apply queues the disk write but updates the in-memory preferences at once, so
     * getNumberOfLaunches right after sees the new value.
     */
    public static void setNumberOfLaunches(Context context, int num) {
        SharedPreferences editor = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = editor.edit();
        e.putInt("numberOfLaunches", num);
        e.apply();
    }

    public static FirebaseAnalytics getAnalytics(Context context) {
        if(analytics == null) {
            analytics = FirebaseAnalytics.getInstance(context);
        }
        return analytics;
    }

    /**
     * Returns 0 when no launch count has been stored.
     */
    public static int getNumberOfLaunches(Context context) {
        SharedPreferences editor = PreferenceManager.getDefaultSharedPreferences(context);
        return editor.getInt("numberOfLaunches", 0);
    }

    /**
     * Counts finished walk ids and maps the count to a label: exact values up to 4, then ranges
     * that widen, so 10 finished walks give "9-11".
     */
    public static String getFinishedWalksRange(Context context) {
        WalkDatabaseHelper db = AppStorage.getDatabase(context);
        int numberOfWalks = db.getFinishedWalkIds().size();
        if(numberOfWalks == 0) {
            return "0";
        } else if(numberOfWalks == 1) {
            return "1";
        } else if(numberOfWalks == 2) {
            return "2";
        } else if(numberOfWalks == 3) {
            return "3";
        } else if(numberOfWalks == 4) {
            return "4";
        } else if(numberOfWalks >= 5 && numberOfWalks <= 6) {
            return "5-6";
        } else if(numberOfWalks >= 7 && numberOfWalks <= 8) {
            return "7-8";
        } else if(numberOfWalks >= 9 && numberOfWalks <= 11) {
            return "9-11";
        } else if(numberOfWalks >= 12 && numberOfWalks <= 15) {
            return "12-15";
        } else if(numberOfWalks >= 16 && numberOfWalks <= 20) {
            return "16-20";
        } else if(numberOfWalks >= 21 && numberOfWalks <= 28) {
            return "21-28";
        } else if(numberOfWalks >= 29 && numberOfWalks <= 39) {
            return "29-39";
        } else if(numberOfWalks > 39) {
            return "40+";
        } else {
            return "0";
        }
    }

    /**
     * Counts completed chapters across every walk in the database, then uses the same buckets as
     * getFinishedWalksRange; 13 completed chapters give "12-15".
     */
    public static String getFinishedChaptersRange(Context context) {
        int finishedChapters = 0;
        for (Walk walk: AppStorage.getDatabase(context).getWalks()) {
            for (Stage stage: AppStorage.getDatabase(context).getChapters(walk.walkId)) {
                if (stage.completed) {
                    finishedChapters++;
                }
            }
        }

        if(finishedChapters == 0) {
            return "0";
        }  else if(finishedChapters == 1) {
            return "1";
        } else if(finishedChapters == 2) {
            return "2";
        } else if(finishedChapters == 3) {
            return "3";
        } else if(finishedChapters == 4) {
            return "4";
        } else if(finishedChapters >= 5 && finishedChapters <= 6) {
            return "5-6";
        } else if(finishedChapters >= 7 && finishedChapters <= 8) {
            return "7-8";
        } else if(finishedChapters >= 9 && finishedChapters <= 11) {
            return "9-11";
        } else if(finishedChapters >= 12 && finishedChapters <= 15) {
            return "12-15";
        } else if(finishedChapters >= 16 && finishedChapters <= 20) {
            return "16-20";
        } else if(finishedChapters >= 21 && finishedChapters <= 28) {
            return "21-28";
        } else if(finishedChapters >= 29 && finishedChapters <= 39) {
            return "29-39";
        } else if(finishedChapters > 39) {
            return "40+";
        } else {
            return "0";
        }

    }


    /**
     * Averages the daily step counts from WalkProgress using integer division and buckets the
     * result.
     */
    public static String getAverageStepsRange(Context context) {
        ArrayList<Integer> dailyCounts = WalkProgress.getDailyCounts(AppStorage.getDatabase(context));
        int totalSteps = 0;
        for(Integer i : dailyCounts) {
            totalSteps = totalSteps + i;
        }
        // Checking the list size here also keeps the division below from dividing by zero.
        if(totalSteps == 0 || dailyCounts.size() == 0) {
            return "0-100";
        } else {
            // Daily counts 1200, 800 and 0 total 2000 over 3 days, which truncates to 666 and
            // gives "501-1000".
            int average = totalSteps / dailyCounts.size();
            if(average >= 0 && average <= 100) {
                return "0-100";
            } else if(average >= 101 && average <= 500) {
                return "101-500";
            } else if(average >= 501 && average <= 1000) {
                return "501-1000";
            } else if(average >= 1001 && average <= 2000) {
                return "1001-2000";
            } else if(average >= 2001 && average <= 3500) {
                return "2001-3500";
            } else if(average >= 3501 && average <= 5000) {
                return "3501-5000";
            } else if(average >= 5001 && average <= 7000) {
                return "5001-7000";
            } else if(average >= 7001 && average <= 10000) {
                return "7001-10000";
            } else if(average >= 10000) {
                return "10000+";
            } else {
                return "0";
            }
        }
    }



    /**
     * Derives the total number of shares from the tiered shareAmount achievements. The digits in a
     * completed tier's description give that tier's threshold, and the current progress is added
     * on top.
     */
    public static String getShareAmountRange(Context context) {
        try {
            WalkDatabaseHelper db = AppStorage.getDatabase(context);
            int shareAmount = 0;
            Achievement share = AchievementManager.resolveAchievement(db, null, "shareAmount");
            // A description whose only digits are 1 and 0 gives 10; with progress 3 the total is
            // 13, giving "12-15". All digits are joined together, so digits that sit apart in the
            // text become one number.
            if(share.completed) {
                String number = "";
                for(char s : share.description.toCharArray())
                    if(Character.isDigit(s))
                        number += s;
                shareAmount = Integer.parseInt(number) + share.progress;
            } else {
                // The previous tier's key is "shareAmount" plus one less than the number in the
                // current id, so an id whose digits are 3 looks up "shareAmount2". Without a
                // previous tier, only progress counts.
                String prevKey = "shareAmount";
                Achievement prevAchievement = db.getAchievement(prevKey + (AchievementManager.parseDigits(share.id) - 1));
                if (prevAchievement == null) {
                    shareAmount = share.progress;
                } else if (prevAchievement.completed) {
                    String number = "";
                    for (char s : prevAchievement.description.toCharArray())
                        if (Character.isDigit(s))
                            number += s;
                    shareAmount = Integer.parseInt(number) + share.progress;
                }
            }


            if(shareAmount == 0) {
                return "0";
            }  else if(shareAmount == 1) {
                return "1";
            } else if(shareAmount == 2) {
                return "2";
            } else if(shareAmount == 3) {
                return "3";
            } else if(shareAmount == 4) {
                return "4";
            } else if(shareAmount >= 5 && shareAmount <= 6) {
                return "5-6";
            } else if(shareAmount >= 7 && shareAmount <= 8) {
                return "7-8";
            } else if(shareAmount >= 9 && shareAmount <= 11) {
                return "9-11";
            } else if(shareAmount >= 12 && shareAmount <= 15) {
                return "12-15";
            } else if(shareAmount >= 16 && shareAmount <= 20) {
                return "16-20";
            } else if(shareAmount >= 21 && shareAmount <= 28) {
                return "21-28";
            } else if(shareAmount >= 29 && shareAmount <= 39) {
                return "29-39";
            } else if(shareAmount > 39) {
                return "40+";
            } else {
                return "0";
            }
        } catch(Exception ex) {
            // Any failure reports "0", for example parseInt failing on a description with no
            // digits, or a null achievement.
            return "0";
        }
    }

    /**
     * Gives the exact count from 0 to 7, "8+" above that, and "0" for negative values.
     */
    public static String getCurrentAgRange(int currentAg) {
        if(currentAg == 0) {
            return "0";
        } else if(currentAg == 1) {
            return "1";
        } else if(currentAg == 2) {
            return "2";
        } else if(currentAg == 3) {
            return "3";
        } else if(currentAg == 4) {
            return "4";
        }  else if(currentAg == 5) {
            return "5";
        } else if(currentAg == 6) {
            return "6";
        }  else if(currentAg == 7) {
            return "7";
        } else if(currentAg > 7) {
            return "8+";
        } else {
            return "0";
        }
    }

    /**
     * Maps the milesPerDayMultiplierv2 preference to a level: 50 gives "1", 100 or an unset
     * preference gives "2", and any other stored value gives "3".
     */
    public static String getDifficultyLevel(Context context) {
        int mode = PreferenceManager.getDefaultSharedPreferences(context).getInt("milesPerDayMultiplierv2", 100);
        switch(mode) {
            case 50:
                return "1";
            case 100:
                return "2";
            default:
                return "3";
        }
    }

    /**
     * Starts from the current AG count and adds one for each chapter other than chapter 1. This
     * covers every walk except the one with the hard-coded id, and only walks whose first waypoint
     * of chapter 1 has a description.
     */
    public static String getTotalAgEarnedRange(int currentAg, Context context) {
        int totalAg = currentAg;
        for (Walk walk: AppStorage.getDatabase(context).getWalks()) {
            try {
                if(!walk.walkId.equals("-LoudbJD4zwZAcIRusQB")) {
                    for (Stage stage : AppStorage.getDatabase(context).getChapters(walk.walkId)) {
                        // The waypoint lookup does not depend on the stage, so within a walk it
                        // gives the same result for every chapter numbered above 1. A missing
                        // waypoint throws, and the catch skips only that walk.
                        if (stage.number != 1 && AppStorage.getDatabase(context).getWaypoint(1, walk.walkId, 1).description != null) {
                            totalAg = totalAg + 1;
                        }
                    }
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }

        }
        if(totalAg == 0) {
            return "0";
        }  else if(totalAg == 1) {
            return "1";
        } else if(totalAg == 2) {
            return "2";
        } else if(totalAg == 3) {
            return "3";
        } else if(totalAg >= 4 && totalAg <= 5) {
            return "4-5";
        } else if(totalAg >= 6 && totalAg <= 7) {
            return "6-7";
        } else if(totalAg >= 8 && totalAg <= 10) {
            return "8-10";
        } else if(totalAg >= 11 && totalAg <= 15) {
            return "11-15";
        } else if(totalAg >= 16 && totalAg <= 20) {
            return "16-20";
        } else if(totalAg >= 21 && totalAg <= 26) {
            return "21-26";
        } else if(totalAg >= 27 && totalAg <= 32) {
            return "27-32";
        } else if(totalAg > 32) {
            return "33+";
        } else {
            return "0";
        }
    }


    /**
     * Buckets the total from WalkProgress.getTotalDistanceTravelled into ranges that widen as the
     * value grows; negative values give "0".
     */
    public static String getCumulativeStepsRange(Context context) {
        int steps = WalkProgress.getTotalDistanceTravelled(context);
        if(steps >= 0 && steps <= 50) {
            return "0-50";
        }  else if(steps >= 51 && steps <= 150) {
            return "51-150";
        } else if(steps >= 151 && steps <= 300) {
            return "151-300";
        } else if(steps >= 301 && steps <= 500) {
            return "301-500";
        } else if(steps >= 501 && steps <= 800) {
            return "501-800";
        } else if(steps >= 801 && steps <= 1200) {
            return "801-1200";
        } else if(steps >= 1201 && steps <= 1500) {
            return "1201-1500";
        } else if(steps >= 1501 && steps <= 2000) {
            return "1501-2000";
        } else if(steps >= 2001 && steps <= 5000) {
            return "2001-5000";
        } else if(steps >= 5001 && steps <= 10000) {
            return "5001-10000";
        } else if(steps >= 10001 && steps <= 15000) {
            return "10001-15000";
        } else if(steps >= 15001 && steps <= 20000) {
            return "15001-20000";
        } else if(steps >= 20001 && steps <= 30000) {
            return "20001-30000";
        } else if(steps >= 30001 && steps <= 40000) {
            return "30001-40000";
        } else if(steps >= 40001 && steps <= 50000) {
            return "40001-50000";
        } else if(steps >= 50001 && steps <= 60000) {
            return "50001-60000";
        } else if(steps >= 60001 && steps <= 70000) {
            return "60001-70000";
        } else if(steps >= 70001 && steps <= 80000) {
            return "70001-80000";
        } else if(steps >= 80001 && steps <= 90000) {
            return "80001-90000";
        } else if(steps >= 90001 && steps <= 100000) {
            return "90001-100000";
        } else if(steps >= 100001 && steps <= 130000) {
            return "100001-130000";
        } else if(steps >= 130001 && steps <= 160000) {
            return "130001-160000";
        } else if(steps >= 160001 && steps <= 190000) {
            return "160001-190000";
        } else if(steps >= 190001 && steps <= 240000) {
            return "190001-240000";
        } else if(steps >= 240001 && steps <= 300000) {
            return "240001-300000";
        } else if(steps >= 300001 && steps <= 400000) {
            return "300001-400000";
        } else if(steps >= 400001 && steps <= 500000) {
            return "400001-500000";
        } else if(steps >= 500001 && steps <= 600000) {
            return "500001-600000";
        } else if(steps >= 600001 && steps <= 800000) {
            return "600001-800000";
        } else if(steps >= 800001 && steps <= 1000000) {
            return "800001-1000000";
        } else if(steps >= 1000001 && steps <= 1500000) {
            return "1000001-1500000";
        } else if(steps >= 1500001 && steps <= 3000000) {
            return "1500001-3000000";
        } else if(steps >= 3000000) {
            return "3000000+";
        } else {
            return "0";
        }


    }

    /**
     * Sets eight user properties in turn. Each one recomputes its value from preferences or the
     * database, so the cost of one report grows with the number of walks and chapters.
     */
    public static void reportUserStats(Context context) {
        // This one AG count feeds both the current and the total AG properties.
        int currentAg = PreferenceManager.getDefaultSharedPreferences(context).getInt("AGCount", 0);

        getAnalytics(context).setUserProperty("finished_walks_count",
                getFinishedWalksRange(context));
        getAnalytics(context).setUserProperty("finished_chapters_count",
                getFinishedChaptersRange(context));
        getAnalytics(context).setUserProperty("average_steps_per_day",
                getAverageStepsRange(context));
        getAnalytics(context).setUserProperty("share_amount",
                getShareAmountRange(context));
        getAnalytics(context).setUserProperty("difficulty_level",
                getDifficultyLevel(context));
        getAnalytics(context).setUserProperty("current_AG_total",
                getCurrentAgRange(currentAg));
        getAnalytics(context).setUserProperty("total_AG_earned",
                getTotalAgEarnedRange(currentAg, context));
        getAnalytics(context).setUserProperty("cumulative_steps",
                getCumulativeStepsRange(context));
    }
}
