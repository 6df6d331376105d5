/*
 * First step of the popup share chain, stored as the popup's shareAction. It posts
 * ShareStartRunnable to the main looper, which pulses the button and then continues to the share
 * screen.
 */
package com.alnedor.walktoandroid;

import android.os.Handler;
import android.os.Looper;
import android.widget.Button;

import app.walks.Achievement;

class ShareButtonRunnable implements Runnable{
    final AbstractAppActivity activity;
    final Button button;
    final Achievement achievement;
    ShareButtonRunnable(AbstractAppActivity activity,Button button,Achievement achievement){
        this.button =button;
        this.activity = activity;
        this.achievement = achievement;
    }
    @Override
    public void run() {
        new Handler(Looper.getMainLooper()).post(new ShareStartRunnable(this));
    }
}
