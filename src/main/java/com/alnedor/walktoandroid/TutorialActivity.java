/*
 * Plays a tutorial as a chain of raw video clips named tutorial1 to tutorial4, going forward on a
 * tap and back on Back by playing a reversed clip. stage counts finished clips while currentClip
 * names the one playing, and input is acted on only when they are equal, that is after the current
 * clip has ended and the tap indicator shows. The completion listener set in onResume moves stage
 * up or down depending on reversing. A tap after the fourth clip records that the carousel was
 * shown and closes the activity; pausing resets everything to the first clip.
 */
package com.alnedor.walktoandroid;

import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.fragment.app.FragmentActivity;

import com.airbnb.lottie.LottieAnimationView;

import app.walks.AppStorage;

public class TutorialActivity  extends FragmentActivity {
    /**
     * Finished clips: raised by a forward completion, lowered by a reversed one; 4 means the last
     * clip has played.
     */
    int stage = 0;
    /**
     * Number of the clip playing or last played, from 1 to 4.
     */
    int currentClip = 1;
    /**
     * Set by Back and cleared by a tap, so the completion listener knows which way to move stage.
     */
    boolean reversing;

    LottieAnimationView tapIndicator;
    VideoView videoView;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if(stage == 4) {
            AppStorage.setShownTutorialCarousel(this, true);
            finish();
        } else if(stage == currentClip) {
            reversing = false;
            ++currentClip;
            tapIndicator.setVisibility(View.GONE);
            // Looks up the raw resource by name and turns it into an android.resource URI built
            // from its package, type and entry names.
            int resId = getResources().getIdentifier("tutorial" + currentClip, "raw", getPackageName());
            videoView.setVideoURI(new Uri.Builder().scheme("android.resource").authority(getResources().getResourcePackageName(resId)).appendPath(getResources().getResourceTypeName(resId)).appendPath(getResources().getResourceEntryName(resId)).build());
            videoView.start();
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // At stage 1 only the first clip has played, so Back leaves the activity as usual. Example
        // of a step back: at stage 3, currentClip drops to 2 and tutorial2_reversed plays; its
        // completion lowers stage to 2, so they match again.
        if(stage == 1) {
            super.onBackPressed();
        } else if(stage == currentClip) {
            reversing = true;
            --currentClip;
            tapIndicator.setVisibility(View.GONE);
            int resId = getResources().getIdentifier("tutorial" + currentClip + "_reversed", "raw", getPackageName());
            videoView.setVideoURI(new Uri.Builder().scheme("android.resource").authority(getResources().getResourcePackageName(resId)).appendPath(getResources().getResourceTypeName(resId)).appendPath(getResources().getResourceEntryName(resId)).build());
            videoView.start();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Resizes only the video for the new orientation; the tap indicator keeps the size set in
        // onCreate.
        updateVideoLayout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenHeight = metrics.heightPixels;
        int screenWidth = metrics.widthPixels;
        boolean landscape = false;

        if(screenWidth > screenHeight)
            landscape = true;

        tapIndicator = findViewById(R.id.tapIndicatorView);
        tapIndicator.setAnimation(R.raw.tap);
        tapIndicator.setRepeatCount(999);

        RelativeLayout.LayoutParams layoutParams;
        // Landscape gives a square a third of the screen height; portrait a square half the gap
        // between height and width, e.g. (2340 - 1080) / 2 = 630 px on a 1080 by 2340 screen.
        if(landscape) {
            int newSizePx = screenHeight / 3;
            layoutParams = new RelativeLayout.LayoutParams(newSizePx, newSizePx);
            layoutParams.setMargins(0, 0, 0, 0);
        } else {
            layoutParams = new RelativeLayout.LayoutParams((screenHeight - screenWidth) / 2, (screenHeight - screenWidth) / 2);
            layoutParams.setMargins(0, 0, 0, (((screenHeight - screenWidth) / 2) / 2) - (((screenHeight - screenWidth) / 2) / 2));
        }
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        tapIndicator.setLayoutParams(layoutParams);
        tapIndicator.playAnimation();
        // The animation runs from the start but stays hidden until a clip finishes.
        tapIndicator.setVisibility(View.GONE);

        videoView = findViewById(R.id.videoView);
        updateVideoLayout();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen restarts the tutorial, since onResume replays currentClip.
        stage = 0;
        currentClip = 1;
        reversing = false;
        tapIndicator.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoView.setBackgroundColor(getResources().getColor(R.color.cream));
        // The listener removes itself after the first layout, so each resume starts a clip only
        // once.
        videoView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Start the current clip once the video view has been laid out
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // After a pause currentClip is 1, so this replays the first clip.
                        int resId = getResources().getIdentifier("tutorial" + currentClip, "raw", getPackageName());
                        videoView.setVideoURI(new Uri.Builder().scheme("android.resource").authority(getResources().getResourcePackageName(resId)).appendPath(getResources().getResourceTypeName(resId)).appendPath(getResources().getResourceEntryName(resId)).build());

                        videoView.start();

                        // The cream background covers the view for about one second after playback
                        // starts, then is made transparent on the main thread.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        videoView.setBackgroundColor(Color.TRANSPARENT);
                                    }
                                });
                            }
                        }, 1000);

                        // The listener stays on the VideoView, so it also handles clips later
                        // started by taps and Back.
                        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                // Runs on the media player's callback; the indicator is shown
                                // through the main looper.
                                stage = reversing ? stage - 1 : stage + 1;
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        tapIndicator.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        });
                    }
                });

                videoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    public void updateVideoLayout() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenHeight = metrics.heightPixels;
        int screenWidth = metrics.widthPixels;
        RelativeLayout.LayoutParams vLayoutParams;

        // Landscape makes the video twice the screen height wide at full height; portrait makes it
        // full width and twice the screen width tall, with 1% negative side margins, e.g. 10 px
        // each on a 1080 px wide screen.
        if(screenWidth > screenHeight) {
            vLayoutParams = new RelativeLayout.LayoutParams(screenHeight * 2, RelativeLayout.LayoutParams.MATCH_PARENT);
            vLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            videoView.setLayoutParams(vLayoutParams);
        } else {
            vLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, screenWidth * 2);
            vLayoutParams.setMargins(-(int)(screenWidth * 0.01), 0, -(int)(screenWidth * 0.01), 0);
            vLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            videoView.setLayoutParams(vLayoutParams);
        }

        videoView.setEnabled(false);
    }
}
