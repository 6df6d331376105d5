package com.alnedor.walktoandroid;

import android.os.Handler;
import android.view.View;

import app.walks.ViewAnimations;
import walks.Walk;

class RedeemClickListener implements View.OnClickListener {
    final LibraryActivity.WalkListAdapter adapter;
    final boolean[] busy;
    final LibraryActivity.WalkListAdapter.WalkCellViews cells;
    final Walk walk;

    RedeemClickListener(LibraryActivity.WalkListAdapter adapter, boolean[] busy, LibraryActivity.WalkListAdapter.WalkCellViews cells, Walk walk) {
        this.adapter = adapter;
        this.busy = busy;
        this.cells = cells;
        this.walk = walk;
    }

    public void onClick(View v) {
        // Ignore repeated taps while a click is still being handled
        if (!busy[0]) {
            busy[0] = true;
            // busy[0] stays true until ResetFlagRunnable runs 1000 ms later. The no-argument
            // Handler binds to this thread's looper.
            new Handler().postDelayed(new ResetFlagRunnable(this), 1000);
            this.adapter.activity.showLoading();
            // The fetch starts from the pulse animation's callback.
            ViewAnimations.pulse(cells.downloadImageView, new FetchStartTask(this));
        }
    }
}
