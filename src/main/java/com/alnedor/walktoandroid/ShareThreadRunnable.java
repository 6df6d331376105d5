/*
 * Callback given to the pulse animation; it posts ShareActivityRunnable to the main looper so the
 * share screen opens from the main thread.
 */
package com.alnedor.walktoandroid;

import android.os.Looper;

class ShareThreadRunnable implements Runnable{
    final ShareStartRunnable shareStart;
    ShareThreadRunnable(ShareStartRunnable shareStart){
        this.shareStart=shareStart;
    }
    @Override
    public void run() {
        new android.os.Handler(Looper.getMainLooper()).post(new ShareActivityRunnable(this));
    }
}
