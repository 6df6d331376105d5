package app.walks;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * This class is in charge of seeding the native Robin Hood walk and its first chapter
 * from the bundled assets.
 */
public class RobinHoodSeeder
{
    public static boolean seeded = false;
    public static boolean ready = false;
    public static boolean paused = false;

    /**
     * Adds the walk record first, then imports its first chapter from the bundled asset only when
     * needed. onComplete runs on every path, including when reading or importing the chapter
     * fails.
     */
    public static void seedRobinHood(Context context, Runnable onComplete)
    {
        String robinHoodId = getRobinHoodId();
        Walk robinHood = new Walk(robinHoodId, "Robin Hood", 4, "The Legends of Robin Hood",
                "You've lived your life in Sherwood Forest; now your home's in danger and it's up to you to save it!\r\n\r\nDiscover the secrets of Nottingham; from the heart of the forest to the Lord's Castle, from the bright May Festival to the dark dungeon gaol. Master archery, swordcraft, tracking and disguise to become the Champion of Nottingham and the most famous outlaw in England.\r\n\r\nMeet living legends; noble Maid Marian, faithful Little John, gentle Friar Tuck and outwit the tyrannical Sheriff of Nottingham in this original quest based on the Tales of Robin Hood.", false);
        // The seeded walk is stored as not free. The server walk listener instead sets isFree
        // from the server's isFree.
        robinHood.isFree = false;
        AppStorage.getDatabase(context).addWalk(robinHood);

        // The import is skipped when waypoint 1 of this walk at tier 1 already has a description,
        // so seeding again does not import the chapter a second time.
        if(!hasFirstChapter(context, robinHoodId, 1))
        {
            String rhFirstChapter = readAssetText(context, "robin_hood_native_chapter.json");

            try
            {
                // Only the "chapterData" entry of the asset JSON is imported. If the asset text is
                // null or cannot be parsed, the import and the status write are both skipped.
                HashMap<String, Object> rhFirstChapterData = new com.fasterxml.jackson.databind.ObjectMapper().readValue(rhFirstChapter, HashMap.class);
                Object rhChapterData = rhFirstChapterData.get("chapterData");

                // The status pref is written only after the import returns, so a failed import
                // leaves the previous status in place.
                WalkProgress.importChapterData((HashMap<String, Object>) rhChapterData, robinHoodId, AppStorage.getDatabase(context), context);
                // save the status of Robin Hood first chapter's seeding in prefs
                setNativeFirstChapterProgress(context, robinHoodId, 4, "Robin Hood");
            } catch (Exception ex)
            {
            }
        }

        if(onComplete != null)
        {
            onComplete.run();
        }
    }

    // true if the stored waypoint of the walk has a non-empty description
    public static boolean hasFirstChapter(Context context, String robinHoodId, int subscriptionTier)
    {
        Waypoint firstChapter = AppStorage.getDatabase(context).getWaypoint(subscriptionTier, robinHoodId, 1);
        // An empty description counts the same as a missing waypoint.
        return ((firstChapter != null) && (firstChapter.description != null) && !(firstChapter.description.equals("")));
    }

    // returns the walk stored from a dynamic link, or an empty string
    public static String getDynamicLinkWalk(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("dynamicLinkWalk", "");
    }

    // check the status of Robin Hood first chapter's seeding
    public static String getNativeFirstChapterStatus(Context context)
    {
        // Returns "none" when no seeding status has been recorded.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("nativeFirstChapterDownloaded", "none") + "";
    }

    // returns Robin Hood's ID
    public static String getRobinHoodId()
    {
        return "-LoudvdgM7yyjnpH8vv3";
    }

    // given a file name, reads the asset's content and returns it as a UTF-8 String
    public static String readAssetText(Context context, String fileName)
    {
        try
        {
            InputStream is = context.getAssets().open(fileName);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            // Returns null when the asset cannot be opened or read; callers get no exception.
            return new String(buffer, "UTF-8");
        } catch (IOException ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    // stores the walk coming from a dynamic link
    public static void setDynamicLinkWalk(Context context, String walk)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = prefs.edit();
        e.putString("dynamicLinkWalk", walk);
        e.apply();
    }

    // save in prefs the status of Robin Hood first chapter's seeding
    public static void setNativeFirstChapterStatus(Context context, String status)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = prefs.edit();
        e.putString("nativeFirstChapterDownloaded", status);
        e.apply();
    }

    // saves the status combined from walk ID, progress and name
    public static void setNativeFirstChapterProgress(Context context, String walkID, int progress, String name)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = prefs.edit();
        // For example, walk ID "abc", progress 4 and name "Robin Hood" give "abc:4%Robin Hood".
        // This uses the same key as setNativeFirstChapterStatus, so whichever call runs last wins.
        String status = walkID + ":" + progress + "%" + name;
        e.putString("nativeFirstChapterDownloaded", status);
        e.apply();
    }
}
