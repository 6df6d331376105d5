/*
 * Final step of a ShowDistanceRunnable pass, run on the main looper. Unless showProgress is set,
 * it writes steps/total in the asset font and sets the progress bar to the percentage done. In
 * every case it clears WalkActivity.waypointHandled.
 */
package com.alnedor.walktoandroid;

import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

class UpdateProgressRunnable implements Runnable {
    final ShowDistanceRunnable owner;

    UpdateProgressRunnable(ShowDistanceRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (!owner.showProgress) {
            Looper.myQueue();
            owner.activity.distanceTextView.setTypeface(Typeface.createFromAsset(owner.activity.getAssets(), "fonts/goudmed.ttf"));
            // The steps are truncated for the text, so 450.8 shows as 450.
            owner.activity.distanceTextView.setText((int) owner.steps + "/" + owner.waypoint.computeSteps(owner.activity.getApplicationContext()));
            owner.activity.walkProgressBar.setMax(100);
            owner.activity.walkProgressBar.setProgress(0);
            owner.activity.walkProgressBar.setMax(100);
            ProgressBar bar = owner.activity.walkProgressBar;
            double num = (owner.steps);
            double den = owner.waypoint.computeSteps(owner.activity.getApplicationContext());
            // Example: 450 steps over a total of 1200 gives 0.375 * 100 = 37.5, cast to 37. A zero
            // total makes the ratio infinite or NaN, and the int cast turns these into
            // Integer.MAX_VALUE or 0.
            bar.setProgress((int) (((num / den) * 100.0)));
            owner.activity.walkProgressBar.setVisibility(View.VISIBLE);
        }
        WalkActivity.waypointHandled = false;
    }
}
