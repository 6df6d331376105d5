/*
 * Each test opens a screen through open(), which runs the full activity lifecycle and then lets
 * idle() pump the main looper so that Glide's background decodes are delivered. render() then
 * fails on any logged resource-lookup error or on a null cached placeholder, and only after that
 * draws the decor view into a PNG. shown() then checks that the listed views exist and are
 * visible. setUp runs before every test and rebuilds the shared state: it calls
 * FreshProcess.reset(), zeroes animator durations, signs in a user whose id matches the "Uid"
 * preference, and stores one walk with one downloaded chapter holding one waypoint. One test skips
 * rendering and checks only the two-state background that applyDrawable builds from the cached
 * bitmaps.
 */
package com.alnedor.walktoandroid;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import androidx.preference.PreferenceManager;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import app.walks.AppStorage;
import app.walks.Stage;
import app.walks.Walk;
import app.walks.WalkDatabaseHelper;
import app.walks.Waypoint;

/**
 * Opens the screens, orientations and paths that no other test opens (landscape main menu and walk
 * share, the tutorial after its first clip) on a 360x640 dp phone with a signed-in user and the Robin
 * Hood walk (first chapter downloaded), checks that no resource is missing or fails to decode and that
 * its key views show, and draws it to target/screens/NAME.png under the build folder to be looked at.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreensRenderTest {

    /**
     * The same id goes to the walk, chapter and waypoint rows in setUp and to the share intent, so
     * changing it here keeps them all pointing at one walk.
     */
    static final String WALK = "-LoudvdgM7yyjnpH8vv3";
    Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Runs before the auth and database calls below, so they act on the state that reset()
        // leaves.
        FreshProcess.reset();
        // Animations jump to their end: the main menu's walk button bounces 999999 times.
        ValueAnimator.setDurationScale(0f);
        FirebaseAuth.getInstance().signInStandInUser("user1", "Walker", "walker@example.com");
        // The preference holds the same id as the signed-in user, so both sources agree on who is
        // walking.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("Uid", "user1").apply();
        WalkDatabaseHelper db = AppStorage.getDatabase(context);
        db.addWalk(new Walk(WALK, "Robin Hood", 4, "The Legends of Robin Hood", "Sherwood Forest is in danger.", true));
        // The chapter carries WALK, and so does the waypoint below, so both belong to the walk
        // just added.
        db.addChapter(new Stage(1, true, WALK, false, true, 0));
        db.addWaypoint(new Waypoint(1, "The Greenwood", "You step under the old oaks of Sherwood.", 0, 100, "", 1, WALK, false, 0, 0, new ArrayList<String>()));
    }

    <T extends Activity> T open(Class<T> type, Intent intent) throws Exception {
        // visible() attaches the window, so the decor view gets a size and isShown() can be true;
        // render() needs a nonzero size.
        T activity = Robolectric.buildActivity(type, intent).create().start().postCreate(null).resume().visible().get();
        idle();
        return activity;
    }

    void idle() throws InterruptedException {
        // Glide decodes the placeholders on its own threads and hands them back through the main looper.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    void render(View view, String name) throws Exception {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Concatenating a null throwable yields the text "null", which matches neither
            // pattern, so entries without an exception pass unless their message matches.
            String text = item.msg + item.throwable;
            assertFalse(name + ": " + text, text.contains("NotFoundException") || text.contains("No package ID"));
        }
        // A placeholder that Glide could not decode is kept as null.
        assertFalse(name, MyGlideApp.bitmaps.containsValue(null));
        // Takes the folder two levels above the one holding robolectric.properties on the class
        // path, and adds "screens" to it.
        File dir = new File(new File(ClassLoader.getSystemResource("robolectric.properties").toURI()).getParentFile().getParentFile(), "screens");
        dir.mkdirs();
        // Bitmap.createBitmap throws on a zero width or height, so the view must already have been
        // laid out, which visible() in open() provides.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality value has no effect on the pixels written.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    void shown(Activity activity, int... ids) {
        for (int id : ids) {
            View view = activity.findViewById(id);
            // The resource entry name is used as the failure message, so a failing assertion names
            // the missing view.
            assertNotNull(activity.getResources().getResourceEntryName(id), view);
            // isShown() is true only when the view and all its ancestors are visible and attached
            // to a window.
            assertTrue(activity.getResources().getResourceEntryName(id), view.isShown());
        }
    }

    Intent intent(Class<?> type) {
        return new Intent(context, type);
    }

    @Test
    @Config(qualifiers = "+land")
    public void mainLandscape() throws Exception {
        // The "+land" qualifier adds landscape orientation to the class-level 360x640 dp
        // qualifiers.
        Activity activity = open(MainActivity.class, intent(MainActivity.class));
        render(activity.getWindow().getDecorView(), "main_landscape");
        shown(activity, R.id.titleTextView1, R.id.walkButton);
    }

    @Test
    @Config(qualifiers = "+land")
    public void shareWalkLandscape() throws Exception {
        // Opens the share screen for the walk stored in setUp.
        Activity activity = open(ShareActivity.class, intent(ShareActivity.class).putExtra("walkID", WALK));
        render(activity.getWindow().getDecorView(), "share_landscape");
        shown(activity, R.id.titleLabel, R.id.shareButton, R.id.backButton);
    }

    @Test
    public void aButtonGivenAnImageAndItsPressedImageShowsTheSizedBitmapsAsTheStatesWereGiven() throws Exception {
        Activity activity = open(MainActivity.class, intent(MainActivity.class));
        View button = activity.findViewById(R.id.walkButton);
        // Neither bitmap is cached yet, as on a screen's first use.
        MyGlideApp.applyDrawable(button, R.drawable.story_forward_button, R.drawable.story_back_button);
        idle();
        // The cast succeeds only if applyDrawable replaced the background with a state list.
        StateListDrawable states = (StateListDrawable) button.getBackground();
        // The pressed and enabled state must select the first drawable given to applyDrawable.
        states.setState(new int[] {android.R.attr.state_pressed, android.R.attr.state_enabled});
        // assertSame checks identity, so the drawable must wrap the exact bitmap held in the
        // cache.
        assertSame(MyGlideApp.bitmaps.get(R.drawable.story_forward_button), ((BitmapDrawable) states.getCurrent()).getBitmap());
        // Enabled alone, without pressed, must fall through to the second drawable.
        states.setState(new int[] {android.R.attr.state_enabled});
        assertSame(MyGlideApp.bitmaps.get(R.drawable.story_back_button), ((BitmapDrawable) states.getCurrent()).getBitmap());
    }

    @Test
    public void tutorial() throws Exception {
        Activity activity = open(TutorialActivity.class, intent(TutorialActivity.class));
        // No clip plays here: end the first one, which brings up the tap indicator.
        shadowOf((VideoView) activity.findViewById(R.id.videoView)).getOnCompletionListener().onCompletion(null);
        // Lets the tap indicator's appearance and any placeholder decodes finish before the screen
        // is drawn.
        idle();
        render(activity.getWindow().getDecorView(), "tutorial");
        shown(activity, R.id.videoView, R.id.tapIndicatorView);
    }
}
