/*
 * Main-thread step of HideMessageTask that sets the activity's slow-progress message view GONE,
 * checking again for null when it runs.
 */
package com.alnedor.walktoandroid;

import android.view.View;

class HideMessageRunnable implements Runnable {
    final HideMessageTask hideTask;

    HideMessageRunnable(HideMessageTask hideTask) {
        this.hideTask = hideTask;
    }

    @Override
    public void run() {
        if (hideTask.messageRunnable.watchTask.activity.slowMessageView != null) {
            hideTask.messageRunnable.watchTask.activity.slowMessageView.setVisibility(View.GONE);
        }
    }
}
