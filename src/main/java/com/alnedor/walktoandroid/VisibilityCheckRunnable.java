/*
 * Main-thread check posted by LayoutWatchListener after a layout pass. If the bar is no longer
 * shown, the slow-progress message is set GONE and the given listener is removed from the message
 * view's observer, so later layouts stop checking. In the shown call both constructor arguments
 * are the same listener.
 */
package com.alnedor.walktoandroid;

import android.view.View;
import android.view.ViewTreeObserver;

class VisibilityCheckRunnable implements Runnable {
    final  LayoutWatchListener layoutWatchListener;
    final ViewTreeObserver.OnGlobalLayoutListener listener;

    VisibilityCheckRunnable(LayoutWatchListener layoutWatchListener, ViewTreeObserver.OnGlobalLayoutListener listener) {
        this.layoutWatchListener = layoutWatchListener;
        this.listener = listener;
    }

    @Override
    public void run() {
        final SlowProgressWatchTask watchTask= layoutWatchListener.messageRunnable.watchTask;
        if (watchTask.activity.slowMessageView != null) {
            if (!watchTask.bar.isShown()) {
                watchTask.activity.slowMessageView.setVisibility(View.GONE);
                watchTask.activity.slowMessageView.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
            }
        }
    }
}
