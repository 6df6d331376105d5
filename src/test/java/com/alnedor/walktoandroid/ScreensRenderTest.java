package com.alnedor.walktoandroid;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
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

import app.walks.Achievement;
import app.walks.AppStorage;
import app.walks.Stage;
import app.walks.StepTracker;
import app.walks.Walk;
import app.walks.WalkDatabaseHelper;
import app.walks.Waypoint;

/**
 * Opens every screen of the manifest on a 360x640 dp phone with a signed-in user, the Robin Hood walk
 * (first chapter downloaded) and three achievements (earned, heroic earned, locked), checks that no
 * resource is missing or fails to decode and that its key views show, and draws it to
 * target/screens/NAME.png under the build folder to be looked at.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreensRenderTest {

    static final String WALK = "-LoudvdgM7yyjnpH8vv3";
    Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        FreshProcess.reset();
        // Animations jump to their end: the main menu's walk button bounces 999999 times.
        ValueAnimator.setDurationScale(0f);
        FirebaseAuth.getInstance().signInStandInUser("user1", "Walker", "walker@example.com");
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("Uid", "user1").apply();
        WalkDatabaseHelper db = AppStorage.getDatabase(context);
        db.addWalk(new Walk(WALK, "Robin Hood", 4, "The Legends of Robin Hood", "Sherwood Forest is in danger.", true));
        db.addChapter(new Stage(1, true, WALK, false, true, 0));
        db.addWaypoint(new Waypoint(1, "The Greenwood", "You step under the old oaks of Sherwood.", 0, 100, "", 1, WALK, false, 0, 0, new ArrayList<String>()));
        db.addAchievement(new Achievement(WALK + ":1:1:Finished", "Reach the Greenwood", null, false, "", true, 0, "Outlaw", 1700000000L));
        db.addAchievement(new Achievement("cumulativeDistance", "Walk 1,000 steps.", null, false, "", false, 40, "First Steps", 0));
        db.addAchievement(new Achievement("heroicCumulativeDistance", "Walk 50,000 steps as a subscriber.", null, true, "", true, 0, "Heroic Walker", 1690000000L));
    }

    <T extends Activity> T open(Class<T> type, Intent intent) throws Exception {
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
            String text = item.msg + item.throwable;
            assertFalse(name + ": " + text, text.contains("NotFoundException") || text.contains("No package ID"));
        }
        // A placeholder that Glide could not decode is kept as null.
        assertFalse(name, MyGlideApp.bitmaps.containsValue(null));
        File dir = new File(new File(ClassLoader.getSystemResource("robolectric.properties").toURI()).getParentFile().getParentFile(), "screens");
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    void shown(Activity activity, int... ids) {
        for (int id : ids) {
            View view = activity.findViewById(id);
            assertNotNull(activity.getResources().getResourceEntryName(id), view);
            assertTrue(activity.getResources().getResourceEntryName(id), view.isShown());
        }
    }

    Intent intent(Class<?> type) {
        return new Intent(context, type);
    }

    @Test
    public void loading() throws Exception {
        Activity activity = open(LoadingActivity.class, intent(LoadingActivity.class));
        render(activity.getWindow().getDecorView(), "loading");
        shown(activity, R.id.backgroundImageView);
    }

    @Test
    public void main() throws Exception {
        Activity activity = open(MainActivity.class, intent(MainActivity.class));
        render(activity.getWindow().getDecorView(), "main");
        shown(activity, R.id.titleTextView1, R.id.walkButton);
    }

    @Test
    @Config(qualifiers = "+land")
    public void mainLandscape() throws Exception {
        Activity activity = open(MainActivity.class, intent(MainActivity.class));
        render(activity.getWindow().getDecorView(), "main_landscape");
        shown(activity, R.id.titleTextView1, R.id.walkButton);
    }

    @Test
    public void walk() throws Exception {
        WalkActivity activity = open(WalkActivity.class, intent(WalkActivity.class).putExtra("selectedWalkID", WALK).putExtra("resumeWalk", true));
        StepTracker.reportSteps(context, 40, false);
        idle();
        render(activity.getWindow().getDecorView(), "walk");
        shown(activity, R.id.storyTitleTextView, R.id.distanceTextView, R.id.enlargeButton);
        // The popup a completed waypoint brings up.
        activity.showAchievement(activity.rootLayout, AppStorage.getDatabase(context).getAchievement(WALK + ":1:1:Finished"), null, AppStorage.getDatabase(context));
        idle();
        render(activity.getWindow().getDecorView(), "walk_achievement");
    }

    @Test
    public void library() throws Exception {
        Activity activity = open(LibraryActivity.class, intent(LibraryActivity.class));
        render(activity.getWindow().getDecorView(), "library");
        shown(activity, R.id.titleLabel, R.id.walksListView, R.id.optionsButton);
        activity.findViewById(R.id.optionsButton).performClick();
        idle();
        render(activity.getWindow().getDecorView(), "library_menu");
    }

    @Test
    public void achievements() throws Exception {
        Activity activity = open(AchievementActivity.class, intent(AchievementActivity.class));
        render(activity.getWindow().getDecorView(), "achievements");
        shown(activity, R.id.titleLabel, R.id.backButton, R.id.achievementsListView);
    }

    @Test
    public void profile() throws Exception {
        Activity activity = open(ProfileActivity.class, intent(ProfileActivity.class));
        render(activity.getWindow().getDecorView(), "profile");
        shown(activity, R.id.profileNameTextView, R.id.backButton, R.id.preferencesLayout);
        ((ScrollView) activity.findViewById(R.id.profileScrollView)).fullScroll(View.FOCUS_DOWN);
        idle();
        render(activity.getWindow().getDecorView(), "profile_bottom");
    }

    @Test
    public void shareAchievement() throws Exception {
        Activity activity = open(ShareActivity.class, intent(ShareActivity.class).putExtra("achievementID", WALK + ":1:1:Finished"));
        render(activity.getWindow().getDecorView(), "share");
        shown(activity, R.id.titleLabel, R.id.shareButton, R.id.backButton);
    }

    @Test
    @Config(qualifiers = "+land")
    public void shareWalkLandscape() throws Exception {
        Activity activity = open(ShareActivity.class, intent(ShareActivity.class).putExtra("walkID", WALK));
        render(activity.getWindow().getDecorView(), "share_landscape");
        shown(activity, R.id.titleLabel, R.id.shareButton, R.id.backButton);
    }

    @Test
    public void tutorial() throws Exception {
        Activity activity = open(TutorialActivity.class, intent(TutorialActivity.class));
        // No clip plays here: end the first one, which brings up the tap indicator.
        shadowOf((VideoView) activity.findViewById(R.id.videoView)).getOnCompletionListener().onCompletion(null);
        idle();
        render(activity.getWindow().getDecorView(), "tutorial");
        shown(activity, R.id.videoView, R.id.tapIndicatorView);
    }

    @Test
    public void signIn() throws Exception {
        // The stand-in sign-in activity signs in and closes at once; the picker layout it is handed is drawn alone.
        Activity activity = open(com.firebase.ui.auth.KickoffActivity.class, intent(com.firebase.ui.auth.KickoffActivity.class));
        assertTrue(activity.isFinishing());
        View picker = LayoutInflater.from(activity).inflate(R.layout.test, null);
        picker.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        picker.layout(0, 0, 720, 1280);
        render(picker, "sign_in_picker");
    }
}
