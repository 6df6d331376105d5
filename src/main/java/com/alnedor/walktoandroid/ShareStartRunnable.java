/*
 * Runs on the main thread and pulses the share button with ViewAnimations.pulse, handing it
 * ShareThreadRunnable to continue the chain.
 */
package com.alnedor.walktoandroid;

import app.walks.ViewAnimations;

class ShareStartRunnable implements Runnable{
    final ShareButtonRunnable shareButtonRunnable;
    ShareStartRunnable(ShareButtonRunnable shareButtonRunnable){
        this.shareButtonRunnable = shareButtonRunnable;
    }
    @Override
    public void run() {
        ViewAnimations.pulse(shareButtonRunnable.button,new ShareThreadRunnable(this));
    }
}
