package com.alnedor.walktoandroid;

import android.os.Handler;
import android.view.View;

import app.walks.ViewAnimations;
import app.walks.Walk;

class RedeemClickListener implements View.OnClickListener {
    final LibraryActivity.WalkListAdapter walkListAdapter;
    final boolean[] clickInProgress;
    final LibraryActivity.WalkListAdapter.WalkCellViews cellViews;
    final Walk walk;

    RedeemClickListener(LibraryActivity.WalkListAdapter adapter, boolean[] busy, LibraryActivity.WalkListAdapter.WalkCellViews cells, Walk walk) {
        this.walkListAdapter = adapter;
        this.clickInProgress = busy;
        this.cellViews = cells;
        this.walk = walk;
    }

    public void onClick(View v) {
        // Ignore repeated taps while a click is still being handled
        if (!clickInProgress[0]) {
            clickInProgress[0] = true;
            // clickInProgress[0] stays true until ResetFlagRunnable runs 1000 ms later. The
            // no-argument Handler binds to this thread's looper.
            new Handler().postDelayed(new ResetFlagRunnable(this), 1000);
            this.walkListAdapter.activity.showLoading();
            // The fetch starts from the pulse animation's callback.
            ViewAnimations.pulse(cellViews.downloadImageView, new FetchStartTask(this));
        }
    }
}
