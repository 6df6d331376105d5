/*
 * Posted to the main looper by ShareImageTarget to add achievement text over the loaded background
 * image.
 */
package com.alnedor.walktoandroid;

class ShareAchievementRunnable implements Runnable {
    final ShareImageTarget target;

    ShareAchievementRunnable(ShareImageTarget target) {
        this.target = target;
    }

    @Override
    public void run() {
        target.activity.addShareContent(target.activity.achievement, null, target.backgroundResource);
    }
}
