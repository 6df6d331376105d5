/*
 * Timer task that tries on each tick to show the subscription-success dialog until it is showing,
 * and then cancels its own timer.
 */
package com.alnedor.walktoandroid;

import android.app.AlertDialog;

import java.util.Timer;
import java.util.TimerTask;

class SubscriptionDialogTimerTask extends TimerTask {
    final SubscriptionSuccessRunnable successRunnable;
    final AlertDialog dialog;
    final Timer timer;

    SubscriptionDialogTimerTask(SubscriptionSuccessRunnable successRunnable, AlertDialog dialog, Timer timer) {
        this.successRunnable = successRunnable;
        this.dialog = dialog;
        this.timer = timer;
    }

    
    public void run() {
        // Retry showing the dialog until it is visible, then stop the timer
        if (dialog != null && !dialog.isShowing()) {
            // show() is called on the Timer thread itself; any exception is printed and the next
            // tick tries again.
            try {
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // A null dialog also reaches this branch and stops the timer.
            timer.cancel();
        }
    }
}
