/*
 * Clears the in-progress flag held by the redeem click listener.
 */
package com.alnedor.walktoandroid;

class ResetFlagRunnable implements Runnable {
    final RedeemClickListener redeemClickListener;

    ResetFlagRunnable(RedeemClickListener redeemClickListener) {
        this.redeemClickListener = redeemClickListener;
    }

    @Override
    public void run() {
        // Only slot 0 of the clickInProgress array is reset.
        redeemClickListener.clickInProgress[0] = false;
    }
}
