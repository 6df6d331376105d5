/*
 * Builds the "taking a while" message under a progress bar on the main thread, replacing any
 * earlier message view the activity holds. It then installs two watchers that hide the message
 * once the bar is no longer shown: LayoutWatchListener on layout passes, and a HideMessageTask
 * timer that polls every second after a 500 ms delay.
 */
package com.alnedor.walktoandroid;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.view.ViewCompat;

import java.util.Timer;

class SlowMessageRunnable implements Runnable {
    final SlowProgressWatchTask watchTask;

    SlowMessageRunnable(SlowProgressWatchTask watchTask) {
        this.watchTask = watchTask;
    }

    @Override
    public void run() {
        final AbstractAppActivity activity = watchTask.activity;
        final ViewGroup rootLayout = activity.findViewById(R.id.rootView);
        // By default the box is 1.5 times the bar's width and 0.7 times its height; a 100 x 100 px
        // bar gives 150 x 70.
        int messageWidth = (int) (watchTask.bar.getWidth() * 1.5);
        int messageHeight = (int) (watchTask.bar.getHeight() * .7);
        // When large is set, fixed sizes of 130 by 70 sp are used instead, which is 390 x 210 px
        // at scaledDensity 3.0.
        if (watchTask.large) {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            float sp = metrics.scaledDensity;
            messageHeight = (int) (70 * sp);
            messageWidth = (int) (130 * sp);


        }
        // Any earlier message is detached from its parent first, and errors such as a missing
        // parent are ignored.
        if (activity.slowMessageView != null) {
            try {
                ViewGroup vg = (ViewGroup) activity.slowMessageView.getParent();
                vg.removeView(activity.slowMessageView);
                activity.slowMessageView = null;
            } catch (Exception e) {

            }
        }
        activity.slowMessageView = new AppCompatTextView(activity);
        RelativeLayout.LayoutParams messageParams = new RelativeLayout.LayoutParams(messageWidth,
                messageHeight);
        messageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // These RelativeLayout rules take effect only when rootView is a RelativeLayout that holds
        // the bar.
        messageParams.addRule(RelativeLayout.BELOW, watchTask.bar.getId());
        activity.slowMessageView.setLayoutParams(messageParams);
        activity.slowMessageView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        activity.slowMessageView.setTextColor(Color.rgb(249, 242, 221));
        activity.slowMessageView.setTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/htowert.TTF"));
        activity.slowMessageView.setGravity(Gravity.CENTER);
        activity.slowMessageView.setAutoSizeTextTypeUniformWithConfiguration(
                6, 80, 1, TypedValue.COMPLEX_UNIT_DIP);
        // A null message falls back to the default text.
        activity.slowMessageView.setText(watchTask.message == null ? "Sorry, this is taking a while..." : watchTask.message);
        activity.slowMessageView.setBackgroundResource(R.drawable.black_cream_rounded_border);
        ViewCompat.setElevation(activity.slowMessageView, 25);

        // The view is added only while the bar is VISIBLE; otherwise it stays detached, but both
        // watchers are still installed.
        if (watchTask.bar.getVisibility() == View.VISIBLE) {
            rootLayout.addView(activity.slowMessageView);
        }
        watchTask.bar.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutWatchListener(this));
        final Timer timer = new Timer();
        // The timer is handed to its own task so the task can cancel it once the message is
        // hidden.
        timer.scheduleAtFixedRate(new HideMessageTask(this, timer), 500, 1000 * 1);
    }
}
