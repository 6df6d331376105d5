/*
 * Posted to the main looper when an image load delivers a bitmap for a waypoint. It shows the
 * bitmap in the story image and stores it in MyGlideApp.bitmaps under the icon's id. Unless the
 * enlarged view is open, it also copies the bitmap into the enlarge image.
 */
package com.alnedor.walktoandroid;

import android.graphics.Bitmap;
import android.view.View;

import app.walks.AppStorage;

class BitmapLoadRunnable implements Runnable {

    final WaypointImageTarget owner;
    final Bitmap bitmap;

    BitmapLoadRunnable(WaypointImageTarget owner, Bitmap bitmap) {
        this.owner = owner;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        try {
            // Applied only while the cache holds no usable bitmap for this icon and inForeground is
            // set. Exceptions are swallowed.
            if ((AppStorage.bitmapCache.get(MyGlideApp.idForName(owner.waypoint.iconName)) == null || AppStorage.bitmapCache.get(MyGlideApp.idForName(owner.waypoint.iconName)).isRecycled()) && WalkActivity.inForeground == true) {
                owner.activity.storyImage.setVisibility(View.VISIBLE);
                owner.activity.storyImage.setImageBitmap(bitmap);
                MyGlideApp.bitmaps.put(MyGlideApp.idForName(owner.waypoint.iconName), bitmap);

                // While enlargeActive is set, the enlarged view keeps the drawable that
                // EnlargeRunnable copied from storyImage when it opened.
                if (!owner.activity.enlargeActive) {
                    owner.activity.enlargeImage.setVisibility(View.VISIBLE);
                    owner.activity.enlargeImage.setImageBitmap(bitmap);
                }
            }
        } catch (Exception e) {
        }
    }
}
