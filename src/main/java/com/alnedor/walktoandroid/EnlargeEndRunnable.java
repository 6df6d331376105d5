/*
 * Runs when the enlarge animation ends and sets the activity's enlargeAnimator to null.
 */
package com.alnedor.walktoandroid;

class EnlargeEndRunnable implements Runnable {

    final EnlargeRunnable owner;

    EnlargeEndRunnable(EnlargeRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.owner.activity.enlargeAnimator = null;
    }
}
