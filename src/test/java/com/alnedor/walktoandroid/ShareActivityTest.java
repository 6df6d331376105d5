/*
 * setUp signs in a user and stores two achievements: a finished-walk one whose id is a walk id
 * followed by ":Finished", and a share counter whose predicate (Amount >= 1) names the same user.
 * open() starts ShareActivity with either a walkID or an achievementID extra, then polls until
 * sharePhotoView is visible, which is the sign that the composite is ready. One test replaces the
 * remote-config share templates and relies on tearDown to restore them. The other registers an
 * activity that accepts images, shares through the chooser, checks the sent PNG against the
 * composite, and feeds RESULT_OK back so the share counter completes and a notification is posted.
 */
package com.alnedor.walktoandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import app.walks.Achievement;
import app.walks.AchievementPredicate;
import app.walks.AppStorage;
import app.walks.RemoteConfigManager;
import app.walks.Walk;
import app.walks.WalkDatabaseHelper;

/**
 * Sharing a finished walk's achievement to another app, and coming back from it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareActivityTest {

    Context context;
    WalkDatabaseHelper db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        FreshProcess.reset();
        FirebaseAuth.getInstance().signInStandInUser("standin-user", "Stand In", "standin@example.com");
        db = AppStorage.getDatabase(context);
        // The title and description appear in both tests' expected share text, so changing them
        // here means changing those assertions too.
        db.addAchievement(new Achievement("-LoudYQjwjM0EiGOEMOO:Finished", "Reached the tower's top.", null, false, "", true, 0, "The Tower", 1000));
        // The predicate's user matches the signed-in id, and Amount >= 1 means a single counted
        // share should complete it.
        db.addAchievement(new Achievement("shareAmount", "Share once", new ArrayList<>(Arrays.asList(new AchievementPredicate("Amount", ">=", "1", null, "standin-user"))), false, "", false, 0, "Herald", 0));
    }

    @After
    public void tearDown() {
        // Puts back the app's remote-config defaults that a test replaced.
        RemoteConfigManager.initRemoteConfig();
    }

    /** Opens the screen and waits until the composite (background with its text) shows. */
    ShareActivity open(Intent start) throws InterruptedException {
        // setup() drives create, start, postCreate, resume and visible in one call.
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, start).setup().get();
        // The background is decoded on Glide's threads; the composite is drawn on the next layout.
        for (int i = 0; i < 100 && activity.sharePhotoView.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails here with a clear message if the composite never showed, rather than letting later
        // reads hit an empty container.
        assertEquals(View.VISIBLE, activity.sharePhotoView.getVisibility());
        return activity;
    }

    @Test
    public void aWalkIsSharedWithTheWalkTemplateAndAnAchievementWithItsOwn() throws Exception {
        db.addWalk(new Walk("-LoudYQjwjM0EiGOEMOO", "The Tower Princess", 3, "An old fairy tale", "A princess in a tower.", false));
        HashMap<String, Object> templates = new HashMap<>();
        // The current value is carried over, so the screen keeps its image setting when the
        // defaults are replaced below.
        templates.put("shareImageAllocation", RemoteConfigManager.getRemoteConfig().getString("shareImageAllocation"));
        templates.put("achievementShareText", "I earned [achievementName]: [achievementDescription]");
        // The bracketed tokens are filled by the screen; the assertion below shows [walkSteps]
        // becoming 0 for a walk with no steps, and [walkName] becoming "The Tower Princess".
        templates.put("waypointShareText", "[walkSteps] steps into [walkName]");
        RemoteConfigManager.getRemoteConfig().setDefaultsAsync(templates);

        ShareActivity walk = open(new Intent(context, ShareActivity.class).putExtra("walkID", "-LoudYQjwjM0EiGOEMOO"));
        // Child 1 of imageContainer is the text view; child 0 is the background drawn further
        // down.
        assertEquals("0 steps into The Tower Princess", ((TextView) walk.imageContainer.getChildAt(1)).getText().toString());
        ShareActivity achievement = open(new Intent(context, ShareActivity.class).putExtra("achievementID", "-LoudYQjwjM0EiGOEMOO:Finished"));
        assertEquals("I earned The Tower: Reached the tower's top.", ((TextView) achievement.imageContainer.getChildAt(1)).getText().toString());
    }

    @Test
    public void sharesTheComposedImageAsAPngAndCountsTheReturnTowardShareAmount() throws Exception {
        ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.SendActivity");
        // Exactly one activity is registered that accepts ACTION_SEND of images, which is why the
        // chooser later lists a single item.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(chat);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("image/*");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(chat, filter);
        // The Pictures entry the screen inserts first; its stream goes to a file here.
        File png = new File(context.getCacheDir(), "mediastore.png");
        // The entry URI ending in 1, which the screen's insert is expected to yield; the send
        // intent's EXTRA_STREAM is compared to it.
        Uri stored = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        // The test keeps this stream so it can later check that the screen closed it.
        FileOutputStream entry = new FileOutputStream(png);
        shadowOf(context.getContentResolver()).registerOutputStream(stored, entry);

        ShareActivity activity = open(new Intent(context, ShareActivity.class).putExtra("achievementID", "-LoudYQjwjM0EiGOEMOO:Finished"));
        Bitmap composite = ShareActivity.shareBitmap;
        // This text differs from the other test's because tearDown restored the default
        // achievement template; the parts are separated by "\r\n\n".
        assertEquals("Achievement Unlocked!\r\n\nThe Tower\r\n\nReached the tower's top.\r\n\nJoin the Adventure on " + AppStorage.getAppName(),
                ((TextView) activity.imageContainer.getChildAt(1)).getText().toString());
        // The composite is the background with the text drawn on it.
        Bitmap background = Bitmap.createBitmap(composite.getWidth(), composite.getHeight(), Bitmap.Config.ARGB_8888);
        // Only the background child is drawn into a bitmap of the same size; if it matched the
        // composite, the text would not have been drawn on it.
        activity.imageContainer.getChildAt(0).draw(new Canvas(background));
        assertFalse(background.sameAs(composite));

        activity.shareButton.performClick();
        // Advances the looper clock by two seconds to run delayed posts; the loop below then
        // polls, since the chooser may appear only after work on other threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // Only the one registered activity matches an image send.
        assertEquals(1, chooser.getListView().getAdapter().getCount());
        // Picking the item starts the send for a result, which the shadow records instead of
        // launching.
        shadowOf(chooser).clickOnItem(0);

        ShadowActivity.IntentForResult send = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(531, send.requestCode);
        assertEquals(Intent.ACTION_SEND, send.intent.getAction());
        assertEquals(chat, send.intent.getComponent());
        assertEquals("image/*", send.intent.getType());
        assertEquals(stored, send.intent.getParcelableExtra(Intent.EXTRA_STREAM));
        // The entry's stream is closed, so the image is complete when the entry stops being pending.
        assertFalse(entry.getChannel().isOpen());
        // Reads back what the screen wrote through the registered stream and decodes it; sameAs
        // then compares pixel by pixel.
        byte[] bytes = java.nio.file.Files.readAllBytes(png.toPath());
        Bitmap shared = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertTrue(shared.sameAs(composite));

        // The result is delivered for the recorded intent, as if the chat app had returned
        // successfully.
        shadowOf(activity).receiveResult(send.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The returned share brings the count to 1, which meets the Amount >= 1 predicate.
        assertTrue(db.getAchievement("shareAmount").completed);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification, so the share and its unlock post nothing more.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }
}
