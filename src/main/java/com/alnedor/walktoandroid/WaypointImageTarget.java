package com.alnedor.walktoandroid;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.request.target.CustomTarget;

import com.bumptech.glide.request.transition.Transition;

import app.walks.AppStorage;
import app.walks.Waypoint;

/**
 * Receives the loaded waypoint bitmap and hands it to the main looper. On failure it may schedule
 * a retry.
 */
class WaypointImageTarget extends CustomTarget<Bitmap> {

    final WalkActivity activity;
    final Waypoint waypoint;

    WaypointImageTarget(WalkActivity activity, Waypoint waypoint) {
        this.activity = activity;
        this.waypoint = waypoint;
    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
        // Retries after 1000 ms only while the cache has no usable bitmap and inForeground is set. Any
        // exception is swallowed, so no retry follows.
        try {
            // retry later while the image is still missing from the cache
            if ((AppStorage.bitmapCache.get(MyGlideApp.idForName(this.waypoint.iconName)) == null || AppStorage.bitmapCache.get(MyGlideApp.idForName(this.waypoint.iconName)).isRecycled()) && WalkActivity.inForeground == true)
                new Handler().postDelayed(new RetryImageRunnable(this), 1000);
        } catch (Exception e) {
        }
    }

    @Override
    public void onResourceReady(Bitmap image, Transition<? super Bitmap> transition) {
        // The bitmap is applied on the main looper because BitmapLoadRunnable touches views.
        new Handler(Looper.getMainLooper()).post(new BitmapLoadRunnable(this, image));

    }

    @Override
    public void onLoadCleared(Drawable placeholder) {
        // The bitmap is kept in the app's own cache, so there is nothing to release here.
    }
}
