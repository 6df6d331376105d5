/*
 * Returns every static field that the screens, tasks and helpers keep across Robolectric tests to
 * its starting value. Each test class's setUp calls reset first, before it signs in, opens a
 * database or builds an activity. Any new static that carries state or a callback between tests
 * needs a line here, or it will leak into later tests.
 */
package com.alnedor.walktoandroid;

import java.util.HashMap;

import app.walks.AchievementManager;
import app.walks.AppStorage;
import app.walks.RobinHoodSeeder;
import app.walks.StepTracker;
import network.tasks.FetchWalksTask;
import network.tasks.NetworkState;
import network.tasks.RemoteFetcher;
import network.tasks.SyncTask;

/**
 * The app's process-wide state outlives each Robolectric test's application: this puts it back as
 * a new process has it, including the hooks that screens of earlier tests left pointing at
 * themselves.
 */
public final class FreshProcess {
    /**
     * Nulls the cached database and task set, so the next AppStorage.getDatabase or task start
     * builds them again for the current test's application.
     */
    public static void reset() {
        AppStorage.database = null;
        AppStorage.heroicLevel = null;
        AppStorage.runningTasks = null;
        StepTracker.currentWalk = null;
        StepTracker.walkListener = null;
        // Empties the existing list in place rather than replacing it, so any holder of that list
        // also sees it empty.
        AchievementManager.recordList.clear();
        AbstractAppActivity.recentlyStarted = false;
        RobinHoodSeeder.ready = false;
        NetworkState.signInShown = false;
        NetworkState.checkFinished = false;
        MyGlideApp.loadedCount = 0;
        // A new map replaces the old one, so bitmaps loaded in an earlier test are not reused.
        MyGlideApp.bitmaps = new HashMap<>();
        ShareActivity.shareBitmap = null;
        // One chained assignment sets all four sync hooks to null.
        SyncTask.onSyncFinished = SyncTask.syncCompleteCallback = SyncTask.SyncEvents.onSyncStart = SyncTask.SyncEvents.onSyncDone = null;
        RemoteFetcher.onFetchStart = RemoteFetcher.onFetchDone = RemoteFetcher.syncCallback = null;
        RemoteFetcher.isSyncing = false;
        FetchWalksTask.overrideCallback = null;
        // Clearing the in-progress flags lets the first fetch or sync of the next test start and
        // not be taken as already running.
        FetchWalksTask.fetching = false;
    }
}
