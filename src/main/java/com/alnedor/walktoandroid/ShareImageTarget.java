/*
 * Receives the Glide bitmap requested by ShareActivity.loadShareImage, stores it in the static
 * ShareActivity.shareBitmap and posts the matching content runnable to the main looper. The
 * achievement is checked before the walk, and with neither set the error dialog is shown.
 * Exceptions in both callbacks are caught and dropped.
 */
package com.alnedor.walktoandroid;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.request.target.CustomTarget;

import com.bumptech.glide.request.transition.Transition;

class ShareImageTarget extends CustomTarget<Bitmap> {
    final ShareActivity activity;
    final int backgroundResource;
    final String id;

    ShareImageTarget(ShareActivity activity, int backgroundResource, String id) {
        this.activity = activity;
        this.backgroundResource = backgroundResource;
        this.id = id;
    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
        try {
            Bitmap shareBitmap = ShareActivity.shareBitmap;
            // Retries only when there is no usable bitmap and the activity has been resumed.
            // imageReady is cleared first so the layout listener does not render before new
            // content is added.
            if (shareBitmap == null || shareBitmap.isRecycled()) {
                if (activity.resumed)
                {
                    activity.imageReady = false;
                    activity.loadShareImage(id);
                }
            }
        } catch (Exception ex) {}
    }

    @Override
    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
        try {
            ShareActivity.shareBitmap = resource;

            if (activity.achievement != null) {
                new Handler(Looper.getMainLooper()).post(new ShareAchievementRunnable(this));
            } else if (activity.walk != null) {
                new Handler(Looper.getMainLooper()).post(new ShareWalkRunnable(this));
            } else {
                activity.showShareError();
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {
        // The bitmap is kept in ShareActivity.shareBitmap, so there is nothing to release here.
    }
}
