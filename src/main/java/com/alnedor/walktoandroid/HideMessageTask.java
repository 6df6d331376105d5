/*
 * Timer task that polls once a second while a slow-progress message exists. While the progress bar
 * is still shown it waits; otherwise it posts HideMessageRunnable to the main thread and cancels
 * its own timer. If the message view is null it only cancels.
 */
package com.alnedor.walktoandroid;

import android.os.Handler;
import android.os.Looper;

import java.util.Timer;
import java.util.TimerTask;

class HideMessageTask extends TimerTask {
    final SlowMessageRunnable messageRunnable;
    final Timer timer;

    HideMessageTask(SlowMessageRunnable messageRunnable, Timer timer) {
        this.messageRunnable = messageRunnable;
        this.timer = timer;
    }

    @Override
    public void run() {
        final SlowProgressWatchTask watchTask = messageRunnable.watchTask;
        if (watchTask.activity.slowMessageView != null) {
            if (watchTask.bar.isShown()) {
                return;
            }
            new Handler(Looper.getMainLooper()).post(new HideMessageRunnable(this));
        }
        timer.cancel();
    }
}
