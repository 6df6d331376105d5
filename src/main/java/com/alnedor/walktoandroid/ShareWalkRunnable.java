/*
 * Posted to the main looper by ShareImageTarget to add walk text over the loaded background image.
 */
package com.alnedor.walktoandroid;

class ShareWalkRunnable implements Runnable {
    final ShareImageTarget target;

    ShareWalkRunnable(ShareImageTarget target) {
        this.target = target;
    }

    @Override
    public void run() {
        target.activity.addShareContent(null, target.activity.walk, target.backgroundResource);
    }
}
