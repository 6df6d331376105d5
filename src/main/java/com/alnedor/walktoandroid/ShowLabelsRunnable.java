/*
 * Posted for a waypoint that is not yet completed; makes the distance and last-seen labels visible
 * again, touching each one only when it is not visible already.
 */
package com.alnedor.walktoandroid;

import android.view.View;

class ShowLabelsRunnable implements Runnable {
    final ShowDistanceRunnable owner;

    ShowLabelsRunnable(ShowDistanceRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.activity.distanceTextView.getVisibility() != View.VISIBLE)
            owner.activity.distanceTextView.setVisibility(View.VISIBLE);
        if (owner.activity.lastSeenTextView.getVisibility() != View.VISIBLE)
            owner.activity.lastSeenTextView.setVisibility(View.VISIBLE);
    }
}
