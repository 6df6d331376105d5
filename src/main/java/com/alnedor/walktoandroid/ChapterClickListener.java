package com.alnedor.walktoandroid;

import android.view.View;

import java.util.ArrayList;

import app.walks.AppStorage;
import app.walks.ViewAnimations;
import app.walks.Walk;
import app.walks.WalkProgress;
import app.walks.Waypoint;

/**
 * Handles a tap on a walk. It opens a downloaded chapter, falls back to the previous one, or
 * starts a download.
 */
class ChapterClickListener implements View.OnClickListener {
    final LibraryActivity.WalkListAdapter walkListAdapter;
    final Walk walk;
    final LibraryActivity.WalkListAdapter.WalkCellViews cellViews;

    ChapterClickListener(LibraryActivity.WalkListAdapter walkListAdapter, Walk walk, LibraryActivity.WalkListAdapter.WalkCellViews cellViews) {
        this.walkListAdapter = walkListAdapter;
        this.walk = walk;
        this.cellViews = cellViews;
    }

    @Override
    public void onClick(View v) {
        // Targets the chapter after the highest downloaded one. For example, a maximum of 2 gives
        // index 3.
        int index = WalkProgress.maxDownloadedChapter(AppStorage.getDatabase(walkListAdapter.activity.getApplicationContext()).getChapters(walk.walkId)) + 1;
        ArrayList<Waypoint> waypoints = AppStorage.getDatabase(walkListAdapter.activity.getApplicationContext()).getWaypoints(index, walk.walkId);

        boolean fetchingChapter = false;

        // if we already have spots downloaded for the current chapter then just start it up
        if (waypoints.size() > 0 && WalkProgress.allHaveText(waypoints)) {
            ViewAnimations.pulse(cellViews.startWalkButton, new PostOpenChapterRunnable(this));
        }
        // otherwise we can try to download the chapter
        else {
            // Only an index above 0 has a previous chapter to fall back on.
            if (index > 0) {
                // if the previous chapter has downloaded waypoints then we should just use that chapter instead
                if (AppStorage.getDatabase(walkListAdapter.activity.getApplicationContext()).getWaypoints(index-1, walk.walkId).size() > 0) {
                    ViewAnimations.pulse(cellViews.startWalkButton, new PostOpenPreviousChapterRunnable(this));
                }
                else {
                    fetchingChapter = true;
                }
            }
            else {
                // Compared by exact text, so this must match the string chapterStatusText returns.
                // Any other status at index 0 leaves the click doing nothing.
                if (walkListAdapter.activity.chapterStatusText(walk, index, waypoints, walkListAdapter.activity.getApplicationContext()).equals("Chapter not downloaded")) {
                    fetchingChapter = true;
                }
            }
        }

        // if chapter is not downloaded then display a message and try downloading
        if (fetchingChapter) {

            // Reached only when no chapter pulse was started above.
            ViewAnimations.disableClipToLevels(walkListAdapter.activity.refreshButton, 1);
            ViewAnimations.pulse(walkListAdapter.activity.refreshButton, new DownloadChapterRunnable(this));
        }
    }
}
