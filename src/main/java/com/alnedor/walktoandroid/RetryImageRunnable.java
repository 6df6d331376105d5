/*
 * Posted after a failed image load; asks the activity to load this target's waypoint image again,
 * with false as the second argument.
 */
package com.alnedor.walktoandroid;

class RetryImageRunnable implements Runnable {


    final WaypointImageTarget owner;

    RetryImageRunnable(WaypointImageTarget owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.activity.loadWaypointImage(owner.waypoint, false);
    }
}
