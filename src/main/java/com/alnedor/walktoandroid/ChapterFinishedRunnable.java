/*
 * Switches the walk screen to its chapter-finished state. It hands the dialog to runOnUiThread,
 * sets the distance label to "Chapter Finished" in the asset font, and hides the last-seen label
 * and the progress bar. When a waypoint was given, it also refreshes that waypoint's progress.
 */
package com.alnedor.walktoandroid;

import android.graphics.Typeface;
import android.view.View;

import app.walks.Stage;
import app.walks.Waypoint;

class ChapterFinishedRunnable implements Runnable {

    final int progress;
    final WalkActivity activity;
    final Stage stage;
    final Waypoint waypoint;

    ChapterFinishedRunnable(WalkActivity activity, Stage stage, Waypoint waypoint, int progress) {
        this.activity = activity;
        this.stage = stage;
        this.waypoint = waypoint;
        this.progress = progress;
    }

    @Override
    public void run() {
        // runOnUiThread runs the dialog at once if this is already the UI thread, and posts it
        // otherwise.
        activity.runOnUiThread(new ChapterFinishedDialogRunnable(this));
        activity.distanceTextView.setText("Chapter Finished");
        activity.distanceTextView.setTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/blkchcry.TTF"));
        activity.lastSeenTextView.setVisibility(View.GONE);
        activity.walkProgressBar.setVisibility(View.GONE);

            if (waypoint != null)
                activity.refreshWaypointProgress(waypoint, progress);
    }
}
