/*
 * Click handler for the enlarge button. It shows the enlarge image at once when the current
 * waypoint has a non-empty icon name, then passes EnlargeRunnable to ViewAnimations.pulse on the
 * button. EnlargeRunnable does the actual opening with the width and height held here.
 */
package com.alnedor.walktoandroid;

import android.view.View;

import app.walks.ViewAnimations;

class EnlargeClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        final String iconName = activity.currentWaypointData.iconName;
        if(iconName!=null && iconName.equals("")==false) {
            activity.enlargeImage.setVisibility(View.VISIBLE);
        }

        ViewAnimations.pulse(activity.enlargeButton, new EnlargeRunnable(this));
    }

    final WalkActivity activity;
    // size of the enlarged view at the end of the animation
    final int width;
    final int height;

    EnlargeClickListener(WalkActivity activity, int width, int height)
    {
        this.activity = activity;
        this.width = width;
        this.height = height;

    }
}
