/*
 * Main-thread label update that ShowDistanceRunnable posts for a completed waypoint. For a null or
 * completed stage it shows "Walk Finished" if the stored walk is finished, and "Chapter Finished"
 * otherwise, in the asset font, and it hides the last-seen label and the progress bar. For an
 * unfinished stage it only makes the distance and last-seen labels visible.
 */
package com.alnedor.walktoandroid;

import android.graphics.Typeface;
import android.view.View;

import app.walks.AppStorage;
import app.walks.Stage;
import app.walks.Walk;

class FinishedLabelRunnable implements Runnable {

    final Stage stage;
    final ShowDistanceRunnable owner;

    FinishedLabelRunnable(ShowDistanceRunnable owner, Stage stage) {
        this.owner = owner;
        this.stage = stage;
    }

    @Override
    public void run() {
        // A null stage, from a lookup that found nothing, takes the finished branch as well.
        if (stage == null || stage.completed) {

            Walk walk = AppStorage.getDatabase(owner.activity.getApplicationContext()).getWalk(owner.waypoint.walkId);
            // A walk the database does not return counts as not finished, so the label falls back
            // to "Chapter Finished".
            if (walk != null && walk.finished)
                owner.activity.distanceTextView.setText("Walk Finished");
            else
                owner.activity.distanceTextView.setText("Chapter Finished");
            owner.activity.distanceTextView.setTypeface(Typeface.createFromAsset(owner.activity.getAssets(), "fonts/blkchcry.TTF"));
            owner.activity.lastSeenTextView.setVisibility(View.GONE);
            owner.activity.walkProgressBar.setVisibility(View.GONE);
        } else {
            owner.activity.distanceTextView.setVisibility(View.VISIBLE);
            owner.activity.lastSeenTextView.setVisibility(View.VISIBLE);
        }
    }
}
