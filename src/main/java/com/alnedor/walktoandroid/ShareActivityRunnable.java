/*
 * Last step of the share chain: opens ShareActivity for the achievement held by the original
 * ShareButtonRunnable, with no walk.
 */
package com.alnedor.walktoandroid;

class ShareActivityRunnable implements Runnable {
    final ShareThreadRunnable shareThread;
    ShareActivityRunnable(ShareThreadRunnable shareThread){
        this.shareThread = shareThread;
    }
    @Override
    public void run() {

        shareThread.shareStart.shareButtonRunnable.activity.openShare(shareThread.shareStart.shareButtonRunnable.achievement,null);
    }
}
