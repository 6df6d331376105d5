/*
 * Timer task that showSlowProgressMessage schedules after the chosen delay. It runs once on the
 * Timer thread, and only if the activity is resumed and the bar is still VISIBLE does it post
 * SlowMessageRunnable to the main thread. Its fields carry the settings that runnable reads.
 */
package com.alnedor.walktoandroid;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import java.util.TimerTask;

class SlowProgressWatchTask extends TimerTask {
    final AbstractAppActivity activity;
    final ProgressBar bar;
    final boolean large;
    final String message;

    SlowProgressWatchTask(AbstractAppActivity activity, ProgressBar bar, boolean large, String message) {
        this.activity = activity;
        this.bar = bar;
        this.large = large;
        this.message = message;
    }

    @Override
    public void run() {

        if (activity.resumed) {

            if(bar.getVisibility()== View.VISIBLE){
                new Handler(Looper.getMainLooper()).post(new SlowMessageRunnable(this));
            }
        }
    }
}
