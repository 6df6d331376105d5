/*
 * Callback of the download-success dialog. It refreshes the buttons of the downloaded walk if its
 * cell is known, and otherwise rebuilds the whole list.
 */
package com.alnedor.walktoandroid;

class RefreshWalkTask implements Runnable {
    final DownloadSuccessTask successTask;

    RefreshWalkTask(DownloadSuccessTask successTask) {
        this.successTask = successTask;
    }

    
    public void run() {
        // A cell found in cellsByWalkId is updated in place, so the list is not rebuilt.
        if (successTask.poster.activity.cellsByWalkId.get(successTask.poster.walkId) != null) {
            successTask.poster.activity.updateWalkButtons(successTask.poster.walk, successTask.poster.activity.cellsByWalkId.get(successTask.poster.walkId));
        } else {
            // Rebuild the list, keeping the current scroll position
            successTask.poster.activity.scrollPosition = successTask.poster.activity.walksListView.getScrollY();
            successTask.poster.activity.refreshWalks.run();
            successTask.poster.activity.walksListView.setScrollY(successTask.poster.activity.scrollPosition);
        }
        // Marks completion in the flag shared with DownloadSuccessPoster.
        successTask.poster.finished[0] = true;
    }
}
