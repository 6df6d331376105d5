package com.alnedor.walktoandroid;

import android.os.Handler;
import android.os.Looper;

import java.util.Timer;
import java.util.TimerTask;

class DialogShowTimerTask extends TimerTask {
    final DownloadSuccessTask successTask;
    final Timer timer;

    DialogShowTimerTask(DownloadSuccessTask successTask, Timer timer) {
        this.successTask = successTask;
        this.timer = timer;
    }

    
    /**
     * Runs on the Timer thread, not the main looper, so the show is posted to the main looper.
     * Show failures are printed and retried next tick. A null dialog stops the timer.
     */
    public void run() {
        // Retry showing the dialog until it is visible, then stop the timer
        if (successTask.poster.dialog[0] != null && !successTask.poster.dialog[0].isShowing()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        successTask.poster.dialog[0].show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            timer.cancel();
        }
    }
}
