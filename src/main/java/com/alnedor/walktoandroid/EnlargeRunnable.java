/*
 * Opens the enlarged waypoint view. It marks enlargeActive and fills the image, title and body
 * from currentWaypointData. It scrolls the body to the same relative place as the story text and
 * raises the root view's elevation. It then animates the root view from a collapsed rect at the
 * page centre to the full size from EnlargeClickListener, and EnlargeEndRunnable clears the
 * animator at the end. Any exception is printed, and the view stays as far as it got.
 */
package com.alnedor.walktoandroid;

import android.graphics.Rect;
import android.view.View;

import androidx.core.view.ViewCompat;

import app.walks.AppStorage;
import app.walks.ViewAnimations;

class EnlargeRunnable implements Runnable {

    final EnlargeClickListener owner;

    EnlargeRunnable(EnlargeClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            // Set before anything else, so that BitmapLoadRunnable stops writing into enlargeImage
            // while this view is open.
            owner.activity.enlargeActive = true;
            final String iconName = owner.activity.currentWaypointData.iconName;
            if (iconName == null || iconName.equals("")) {
                owner.activity.enlargeImage.setVisibility(View.GONE);
            } else {
                // Reuses the drawable storyImage already shows instead of loading the icon again.
                owner.activity.enlargeImage.setImageDrawable(owner.activity.storyImage.getDrawable());
                owner.activity.enlargeImage.setVisibility(View.VISIBLE);
            }
            // For order 3 the title reads "Waypoint 3", with the waypoint title on the next line.
            owner.activity.enlargeTitleTextView.setText("Waypoint " + owner.activity.currentWaypointData.order + "\n" + owner.activity.currentWaypointData.title);
            owner.activity.enlargeBodyTextView.setText(owner.activity.currentWaypointData.description);
            // The scroll position carries over as a percentage: getScrollPercent measures
            // storyScrollView against storyContent, and percentToPixels turns that back into a
            // pixel offset in the body text.
            owner.activity.enlargeScrollView.scrollTo(0, AppStorage.percentToPixels(owner.activity.enlargeBodyTextView, AppStorage.getScrollPercent(owner.activity.storyScrollView, owner.activity.storyContent)));
            ViewCompat.setElevation(owner.activity.enlargeRootView, 10);
            owner.activity.enlargeRootView.getHeight();
            owner.activity.enlargeRootView.setVisibility(View.VISIBLE);
            Rect originalRect = new Rect();
            owner.activity.pageLayout.getGlobalVisibleRect(originalRect);
            int width = originalRect.right - originalRect.left;
            int height = originalRect.bottom - originalRect.top;
            Rect enlargedRect = new Rect();
            enlargedRect.left = 0;
            enlargedRect.top = 0;
            enlargedRect.right = this.owner.width;
            enlargedRect.bottom = this.owner.height;
            // collapsed rect at the centre of the page
            Rect midScreen = new Rect();
            // Example: with left 0 and right 1080, the width is 1080, so left = 540 and right =
            // 1080 - 540 = 540, which is zero wide; an odd width such as 1081 leaves it one pixel
            // wide. Top and bottom meet the same way.
            midScreen.left = originalRect.left + (width / 2);
            midScreen.top = originalRect.top + (height / 2);
            midScreen.right = originalRect.right - (width / 2);
            midScreen.bottom = originalRect.bottom - (height / 2);
            ViewAnimations.animateViewBetweenRects(owner.activity.enlargeAnimator, owner.activity.enlargeRootView, midScreen, enlargedRect, owner.activity.animationDuration, new EnlargeEndRunnable(this));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
