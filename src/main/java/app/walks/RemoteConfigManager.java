/*
 * Checks Firebase Remote Config for change counters, resyncs data when they advance, and stores
 * server walks in the local database. fetchRemoteConfig compares each numeric counter with the
 * last value kept in default shared preferences. When the remote value is larger, it flags the
 * counter, saves the new value and starts the matching sync. The walks sync hands its results to
 * the callback built by createWalkListener, which writes or updates Walk rows and caches the raw
 * JSON. Config access goes through getRemoteConfig, which lazily builds the shared static instance
 * with a 60-second minimum fetch interval and default values.
 */
package app.walks;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import network.tasks.FetchWalksTask;

/**
 * This class is in charge of everything related to the remote config.
 */
public final class RemoteConfigManager
{
    /**
     * Shared instance, null until the first getRemoteConfig or initRemoteConfig call; it is
     * public, so other code can read or replace it directly.
     */
    public static FirebaseRemoteConfig remoteConfig;
    
    /**
     * Fetches and activates the config, then triggers a resync for each numeric counter whose
     * remote value exceeds the stored one. The callback runs once per counter that advanced, so it
     * can run zero to three times, and it does not run when the fetch fails.
     */
    public static void fetchRemoteConfig(Context context, WalkDatabaseHelper db, Runnable onConfigChecked)
    {
        getRemoteConfig().fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>()
        {
            @Override
            public void onComplete(Task<Boolean> task)
            {
                if (task.isSuccessful())
                {
                    boolean updated = task.getResult();
                    Log.w("RemoteConfig", "Config params updated: " + updated);
                    // The two share-text keys hold strings, so the loop skips them and compares
                    // only the three counters.
                    ArrayList<String> functions = new ArrayList<String>(Arrays.asList("getMissingChapters", "getAchievements", "getWalks", "achievementShareText", "waypointShareText"));

                    for(String function : functions)
                    {
                        if(!function.equals("achievementShareText") && !function.equals("waypointShareText"))
                        {
                            long newValue = getRemoteConfig().getLong(function);

                            // Zero is the default set in initRemoteConfig, so an unset counter
                            // never triggers a sync.
                            if (newValue != 0)
                            {
                                long oldValue = getLongPref(function, context);

                                // Example: a stored 5 and a remote 7 set the flag, store 7 and
                                // resync. A later fetch that still returns 7 is not greater, so
                                // nothing happens until the remote value is raised again.
                                if (newValue > oldValue)
                                {
                                    // flag that the value of this function changed
                                    setBooleanPref(function, true, context);
                                    // save the last modified config value for the function
                                    setLongPref(function, newValue, context);

                                    // Each sync runs asynchronously with null or fixed arguments;
                                    // the walks sync reuses createWalkListener with no completion
                                    // runnable.
                                    switch (function)
                                    {
                                        case "getMissingChapters":
                                            WalkProgress.syncProgressionToServer(db, context, null, null, true, null);

                                            break;
                                        case "getAchievements":
                                            AchievementManager.syncAchievements(context, null, db, true, null);

                                            break;
                                        case "getWalks":
                                            WalkProgress.fetchWalks(context, createWalkListener(context, db, null), true, null);

                                            break;
                                    }

                                    if(onConfigChecked != null)
                                    {
                                        onConfigChecked.run();
                                    }
                                }
                            }
                        }
                    }
                } else
                {
                    // On failure no counter is read or saved, and onConfigChecked is not run.
                    Log.w("RemoteConfig", "Fetch failed");
                }
            }
        });
    }

    /**
     * Fetches the config and stores the firstWalks string through AppStorage before running the
     * callback. Unlike fetchRemoteConfig, the callback also runs on cancellation and on failure,
     * so a caller waiting on it is released in every outcome. In those two cases the dedicated
     * listeners run it; onComplete only logs.
     */
    public static void fetchFirstWalks(Context context, Runnable onConfigChecked)
    {
        getRemoteConfig().fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>()
        {
            @Override
            public void onComplete(Task<Boolean> task)
            {
                if (task.isSuccessful())
                {
                    boolean updated = task.getResult();
                    Log.w("RemoteConfig", "Config params first walks updated: " + updated);

                    // firstWalks has no entry in the defaults map set in initRemoteConfig; the
                    // value read here is passed to AppStorage unchanged.
                    String firstWalksStr = getRemoteConfig().getString("firstWalks");
                    AppStorage.setFirstWalks(context, firstWalksStr);

                    if(onConfigChecked != null)
                    {
                        onConfigChecked.run();
                    }
                } else
                {
                    Log.w("RemoteConfig", "Fetch first walks failed");
                }
            }
        }).addOnCanceledListener(new OnCanceledListener()
        {

            @Override
            public void onCanceled()
            {
                // continue even when the fetch is cancelled
                if(onConfigChecked != null)
                {
                    onConfigChecked.run();
                }
            }
        }).addOnFailureListener(new OnFailureListener()
        {
            @Override
            public void onFailure(Exception ex)
            {
                // continue even when the fetch fails
                if(onConfigChecked != null)
                {
                    onConfigChecked.run();
                }
            }
        });
    }

    /**
     * Returns the last stored counter for a key, or 0 when none was saved, which matches the
     * remote defaults.
     */
    public static long getLongPref(String prefName, Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(prefName, 0);
    }

    // singleton for managing the remote config
    public static FirebaseRemoteConfig getRemoteConfig()
    {
        // The first call builds and configures the instance; later calls return the same object.
        if (remoteConfig == null)
        {
            initRemoteConfig();
        }

        return remoteConfig;
    }

    // listener that stores the walks returned by the server
    public static FetchWalksTask.Callback createWalkListener(Context context, WalkDatabaseHelper db, Runnable onConfigChecked)
    {
        FetchWalksTask.Callback listener = new FetchWalksTask.Callback()
        {
            @Override
            public void onResult(String result, boolean callingBecauseNoCachedResult, Runnable onLoadCached)
            {
                if (!result.equals("failed"))
                {
                    try
                    {
                        com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();
                        // The raw ArrayList type makes Jackson turn each JSON object into a map of
                        // plain boxed values, which the casts below depend on.
                        ArrayList<HashMap<String, Object>> walks = mapper.readValue(result, ArrayList.class);

                        HashMap<String, ArrayList<Integer>> walksChaptersWithAudio = new HashMap<>();

                        for (HashMap<String, Object> walkData : walks)
                        {
                            // Errors are caught per walk. A walk with a missing or mistyped
                            // required field is skipped while the rest are stored; for example, a
                            // null walkNoOfChapters fails the int cast.
                            try
                            {
                                String walkID = (String) walkData.get("walkID");
                                String walkName = (String) walkData.get("walkName");
                                int walkNoOfChapters = (int) walkData.get("walkNoOfChapters");
                                String source = (String) walkData.get("source");
                                String description = (String) walkData.get("description");
                                
                                try
                                {
                                    // A missing list stores null for the walk, while a value of
                                    // another type fails the cast and is ignored.
                                    ArrayList<Integer> chaptersWithAudio = (ArrayList<Integer>) walkData.get("chaptersWithAudio");
                                    walksChaptersWithAudio.put(walkID, chaptersWithAudio);
                                } catch (Exception ex)
                                {

                                }
                                
                                // The optional flags default to false. When the key is absent,
                                // unboxing null throws and the catch leaves false in place.
                                boolean epicDistance = false;

                                try
                                {
                                    epicDistance = (boolean) walkData.get("epicDistance");
                                }  catch (Exception eds)
                                {
                                }

                                boolean isFree = false;

                                try
                                {
                                    isFree = (boolean) walkData.get("isFree");
                                } catch (Exception ex)
                                {

                                }

                                Walk walk = new Walk(walkID, walkName, walkNoOfChapters, source, description, epicDistance);
                                walk.isFree = isFree;

                                Walk existingWalk = db.getWalk(walkID);

                                // A row with an empty walkId is treated as absent, so the walk is
                                // inserted instead of updated.
                                if (existingWalk == null || existingWalk.walkId.equals(""))
                                {
                                    db.addWalk(walk);
                                } else
                                {
                                    // Copies the local finished state onto the new object, because
                                    // the server data does not set it.
                                    walk.finished = existingWalk.finished;
                                    db.updateWalk(walk);
                                }
                            } catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                        
                        // store the chapters with audio of each walk
                        WalkProgress.saveWalksChaptersWithAudio(context, walksChaptersWithAudio);

                        // cache contents
                        if(!callingBecauseNoCachedResult)
                        {
                            // Caching is skipped when callingBecauseNoCachedResult is true and
                            // when the response is empty. Only a fresh, non-empty server response
                            // overwrites the cache and its last-used time.
                            if(!result.equals(""))
                            {
                                AppStorage.setWalksCache(context, result);
                                AppStorage.setGetWalksLastUsed(context);
                            }
                        }

                        // onConfigChecked runs before onLoadCached, and both run only after every
                        // walk above has been processed.
                        if(onConfigChecked != null)
                        {
                            onConfigChecked.run();
                        }

                        if(onLoadCached != null)
                            onLoadCached.run();
                    } catch (Exception ex)
                    {
                        // Only failures outside the per-walk handling land here, such as a parse
                        // error or a storage error. The user ID is logged to Crashlytics and both
                        // runnables are skipped.
                        FirebaseCrashlytics.getInstance().log("Failed to get walks, userID: "+AppStorage.getUid(context));
                    }
                }
            }
        };
        return listener;
    }

    // loads a new remote config object
    public static void initRemoteConfig()
    {
        // Replaces the static field with the default Firebase instance. Settings and defaults are
        // applied asynchronously and are not awaited.
        remoteConfig = FirebaseRemoteConfig.getInstance();

        // Remote values are fetched at most once every 60 seconds; calls inside that window get
        // the cached config.
        FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(60)
                .build();

        remoteConfig.setConfigSettingsAsync(settings);

        HashMap<String, Object> defaultRemoteConfig = new HashMap<>();
        // A zero counter means nothing has changed, and fetchRemoteConfig treats it as nothing to
        // sync.
        defaultRemoteConfig.put("getMissingChapters", 0);
        defaultRemoteConfig.put("getAchievements", 0);
        defaultRemoteConfig.put("getWalks", 0);
        defaultRemoteConfig.put("achievementShareText", "");
        defaultRemoteConfig.put("waypointShareText", "");
        defaultRemoteConfig.put("shareImageAllocation", "{\"-LoudYQjwjM0EiGOEMOO\":\"princessscape\",\"-LoudbJD4zwZAcIRusQB\":\"shirescape\"}");
        // Stored as the string "false", not as a boolean.
        defaultRemoteConfig.put("showROTGMSuggestion", "false");

        remoteConfig.setDefaultsAsync(defaultRemoteConfig);
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so a
     * following getLongPref sees the new value.
     */
    public static void setLongPref(String prefName, long l, Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = prefs.edit();
        e.putLong(prefName, l);

        e.apply();
    }

    public static void setBooleanPref(String prefName, boolean b, Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean(prefName, b);

        e.apply();
    }
}
