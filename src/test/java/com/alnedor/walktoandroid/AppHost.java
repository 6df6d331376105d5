/*
 * AppHost keeps a stack of Screen entries, bottom first, and step() is its one driver. Each step
 * sleeps a tick of real time, advances the main looper by the same tick, then handles at most one
 * event. In order, that is a finishing activity, a video due to end, a start request, then a
 * permission request. runUntil repeats step() until a condition holds or a wall-clock deadline
 * passes. start() both pushes new entries and records them in started.
 */
package com.alnedor.walktoandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Plays the Android system's part for the app under Robolectric, and no more: it starts the
 * launcher activity, starts each activity the app asks for (and hands results back to the one that
 * asked), grants a runtime permission as the system dialog would when the user allows it, plays a
 * video the app starts to its end, and keeps the main looper and its clock moving in step with real
 * time (the app also uses java.util.Timer, AsyncTask and Glide threads). It types and taps nothing.
 */
class AppHost {
    /**
     * Each step sleeps this many real milliseconds and moves the looper clock by the same amount,
     * so a second of app time takes 40 steps.
     */
    static final int TICK_MS = 25;
    /** How long a video plays (the bundled clips last a second). */
    static final int CLIP_MS = 1000;

    /** An activity the host started, with the request it was started for (-1: none). */
    static final class Screen {
        final ActivityController<? extends Activity> controller;
        final int requestCode;
        boolean shown;
        boolean stopped;

        Screen(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    /**
     * The last entry is the front activity; entries leave only in step(), once their activity is
     * finishing.
     */
    final List<Screen> stack = new ArrayList<>();
    /** Each activity started, as "SimpleName:requestCode". */
    final List<String> started = new ArrayList<>();
    /** Called with each activity as it comes to the front for the first time. */
    Consumer<Activity> onStarted = a -> { };
    /** Called with the front activity just before another covers it. */
    Consumer<Activity> onCovered = a -> { };
    /**
     * getLastRequestedPermission keeps returning the same request object, so comparing identity
     * stops one request being granted on every step.
     */
    private ShadowActivity.PermissionsRequest handledPermission;
    /**
     * Wall-clock time the playing video was first seen, or 0 when none is playing; one field
     * serves every VideoView the walk meets.
     */
    private long clipStarted;
    private final Application app = RuntimeEnvironment.getApplication();

    AppHost() {
        // Frames (animations, layout) come as the looper clock moves, not all at once: the walk
        // button's bounce would otherwise play its 11 days in one idle.
        ShadowChoreographer.setPaused(true);
    }

    /** Starts activity as the launcher does. */
    Activity launch(Class<? extends Activity> activity) {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, activity));
    }

    /** Starts the activity intent names in a new task, as a launcher or notification does. */
    Activity launch(Intent intent) {
        start(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -1);
        return top();
    }

    Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** Runs the app until condition holds; false when timeoutMs passed first. */
    boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        // The deadline is wall time. Each step takes at least TICK_MS, so 1000 ms allows at most
        // about 40 steps; a condition already true returns true without running anything.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            step();
        }
        return true;
    }

    /** Runs the app until the front activity is of type activity. */
    <T extends Activity> T runUntilShown(Class<T> activity, long timeoutMs) {
        // The result is ignored, so after a timeout with another activity in front, cast throws
        // ClassCastException; with an empty stack it returns null.
        runUntil(() -> activity.isInstance(top()), timeoutMs);
        return activity.cast(top());
    }

    void step() {
        try {
            // The real sleep gives the app's Timer, AsyncTask and Glide threads time to work
            // alongside the looper.
            Thread.sleep(TICK_MS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TICK_MS));
        if (stack.isEmpty()) {
            return;
        }
        // An activity that finished goes, and its result goes back to the one below it.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen screen = stack.get(i);
            Activity activity = screen.controller.get();
            if (!activity.isFinishing()) {
                continue;
            }
            stack.remove(i);
            // After the removal, i equals the new size only if the entry was last, that is, in
            // front.
            boolean wasTop = i == stack.size();
            // An activity that finished during create was never started, so it is only destroyed.
            if (screen.shown) {
                screen.controller.pause().stop();
            }
            screen.controller.destroy();
            if (wasTop && !stack.isEmpty()) {
                Screen below = stack.get(stack.size() - 1);
                // Restarted only if it was stopped when this one covered it.
                if (below.stopped) {
                    below.controller.restart();
                    below.stopped = false;
                }
                // A request code of -1 means a plain start, which gives no result back.
                if (screen.requestCode >= 0) {
                    ShadowActivity shadow = shadowOf(activity);
                    shadowOf(below.controller.get()).callOnActivityResult(screen.requestCode, shadow.getResultCode(), shadow.getResultIntent());
                }
                // Resume follows the result, so onActivityResult runs before onResume.
                below.controller.resume();
            }
            return;
        }
        Activity front = top();
        playVideo(front.getWindow().getDecorView());
        // Taking the request removes it from the queue; one without a component, such as an
        // implicit share intent, is dropped.
        ShadowActivity.IntentForResult started = shadowOf(front).getNextStartedActivityForResult();
        if (started != null && started.intent.getComponent() != null) {
            start(started.intent, started.requestCode);
            // Returning here leaves any permission request for a later step.
            return;
        }
        ShadowActivity.PermissionsRequest asked = shadowOf(front).getLastRequestedPermission();
        if (asked != null && asked != handledPermission) {
            // The system's permission dialog: the activity pauses under it, the user allows, the
            // result arrives and the activity resumes.
            handledPermission = asked;
            ActivityController<? extends Activity> controller = stack.get(stack.size() - 1).controller;
            controller.pause();
            shadowOf(app).grantPermissions(asked.requestedPermissions);
            // Every requested permission is answered as granted.
            int[] granted = new int[asked.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            front.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
            controller.resume();
        }
    }

    /** The media player's part: a started video reaches its end after CLIP_MS. */
    private void playVideo(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                playVideo(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof VideoView) {
            ShadowVideoView video = shadowOf((VideoView) view);
            // Any state other than started resets the clock, so a clip restarted later plays its
            // full CLIP_MS again.
            if (video.getCurrentVideoState() != ShadowVideoView.START) {
                clipStarted = 0;
            } else if (clipStarted == 0) {
                clipStarted = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - clipStarted >= CLIP_MS && video.getOnCompletionListener() != null) {
                clipStarted = 0;
                ((VideoView) view).stopPlayback();
                video.getOnCompletionListener().onCompletion(null);
            }
        }
    }

    private void start(Intent intent, int requestCode) {
        Class<? extends Activity> type;
        try {
            // The name must be an Activity subclass; asSubclass throws ClassCastException
            // otherwise, which is not caught.
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("No activity " + intent.getComponent(), e);
        }
        // A plain start records as, for example, "ShareActivity:-1".
        started.add(type.getSimpleName() + ":" + requestCode);
        Activity covered = top();
        if (covered != null) {
            onCovered.accept(covered);
            // The covered activity pauses before the new one is created, as the system pauses the
            // old one first.
            stack.get(stack.size() - 1).controller.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        Screen screen = new Screen(controller, requestCode);
        stack.add(screen);
        controller.create();
        // An activity that finishes in onCreate is never started or shown. The one below stays
        // paused, not stopped, until step() removes the finished entry and resumes it.
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible().topActivityResumed(true);
            screen.shown = true;
            onStarted.accept(controller.get());
            if (covered != null) {
                // The entry just below the new one; it is stopped only once the new one is
                // visible.
                Screen below = stack.get(stack.size() - 2);
                below.controller.stop();
                below.stopped = true;
            }
        }
    }
}
