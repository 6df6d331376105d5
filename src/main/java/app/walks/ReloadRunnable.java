/*
 * Saves progression through the context and database held by the SyncCallback that hands it to
 * syncProgressionToServer.
 */
package app.walks;

class ReloadRunnable implements Runnable {

    final SyncCallback outer;
    ReloadRunnable(SyncCallback outer) {
        this.outer = outer;
    }
        @Override
        public void run() {
            WalkProgress.saveProgression(outer.context, outer.database);
        }
    }
