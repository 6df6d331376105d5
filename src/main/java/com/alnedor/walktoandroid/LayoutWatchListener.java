/*
 * Global layout listener that SlowMessageRunnable adds to the progress bar's tree. On each layout
 * pass while the activity is resumed, it posts VisibilityCheckRunnable to recheck the bar. When
 * the activity is not resumed, it hides the message at once and unregisters itself from the
 * message view's observer.
 */
package com.alnedor.walktoandroid;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;

class LayoutWatchListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final SlowMessageRunnable messageRunnable;

    LayoutWatchListener(SlowMessageRunnable messageRunnable) {
        this.messageRunnable = messageRunnable;
    }

    @Override
    public void onGlobalLayout() {
        if (messageRunnable.watchTask.activity.slowMessageView != null) {
            if (messageRunnable.watchTask.activity.resumed) {
                new Handler(Looper.getMainLooper()).post(new VisibilityCheckRunnable(this,this));
            } else {
                messageRunnable.watchTask.activity.slowMessageView.setVisibility(View.GONE);
                messageRunnable.watchTask.activity.slowMessageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        }

    }
}
