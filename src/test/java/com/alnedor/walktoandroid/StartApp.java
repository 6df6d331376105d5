/*
 * start() launches LoadingActivity through AppHost and then calls step() in a loop. The loop ends
 * when no activity is in front, when the same activity has stayed in front for QUIET_MS, or when
 * LIMIT_MS has passed. Each screen is saved as it is covered, and the one left in front is saved
 * at the end. save() numbers the files with the shared counter saved, so their names sort in the
 * order the screens were reached.
 */
package com.alnedor.walktoandroid;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import backend.standin.BackendRule;

/**
 * The README's start command ({@code mvn -B test -Pstart}; not part of the normal test run): starts
 * the app in its host, Robolectric, with the backend stand-in up. LoadingActivity is launched as the
 * launcher does, and the app runs its own start sequence; AppHost follows each activity it starts
 * and grants the step-sensor permission as the system dialog would. Each screen reached is printed
 * and saved as a PNG under target/start/. The run ends once a screen has stayed in front for a
 * while. Every run is a fresh install, so it reaches the tutorial.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    /**
     * An unchanged front activity for ten seconds counts as the app having settled.
     */
    static final long QUIET_MS = 10000;
    /**
     * A hard two-minute cap, so screens that keep replacing each other cannot keep the run going.
     */
    static final long LIMIT_MS = 120000;

    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * The start.dir system property replaces the parent folder, which defaults to target.
     */
    final File out = new File(System.getProperty("start.dir", "target"), "start");
    /**
     * Incremented before formatting, so the first file is 01-.
     */
    int saved;

    @Test
    public void start() throws Exception {
        out.mkdirs();
        AppHost host = new AppHost();
        host.onStarted = activity -> System.out.println("Screen: " + activity.getClass().getSimpleName());
        // A screen is saved at the moment another covers it, while its window still holds its
        // content.
        host.onCovered = this::save;
        host.launch(LoadingActivity.class);
        long end = System.currentTimeMillis() + LIMIT_MS;
        Activity front = null;
        long since = 0;
        while (System.currentTimeMillis() < end && host.top() != null) {
            // The quiet timer restarts whenever a different activity comes to the front.
            if (host.top() != front) {
                front = host.top();
                since = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - since > QUIET_MS) {
                break;
            }
            host.step();
        }
        // The activity still in front when the loop ends was never covered, so it is saved here.
        if (host.top() != null) {
            save(host.top());
        }
    }

    void save(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // A zero-size decor view was never laid out, and Bitmap.createBitmap would throw, so no
        // file is written for it.
        if (decor.getWidth() == 0 || decor.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // %02d pads the number to two digits, so up to 99 files list in order.
        File file = new File(out, String.format("%02d-%s.png", ++saved, activity.getClass().getSimpleName()));
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        System.out.println("  saved " + file);
    }
}
