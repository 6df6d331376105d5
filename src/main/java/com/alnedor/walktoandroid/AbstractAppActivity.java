/*
 * Base activity that holds behaviour shared by the app's screens: sign-in polling with the
 * authentication picker, achievement popups built in code and dismissed by touch, stock alert
 * dialogs, feedback sending and a delayed slow-progress message. Achievements flow through
 * ShowAchievementRunnable, which builds a popup with createAchievementPopup, makes it
 * currentAchievementView and queues it in AchievementManager.recordList. dispatchTouchEvent later
 * fades it out with fadeOutAchievement, which moves currentAchievementView to the next queued
 * popup. The resumed flag, set in onResume and cleared in onPause, gates most dialogs and the
 * slow-message helpers. setContentView caches the view with id rootView in rootLayout.
 */
package com.alnedor.walktoandroid;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.firebase.ui.auth.AuthMethodPickerLayout;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.walks.Achievement;
import app.walks.AchievementManager;
import app.walks.AchievementPopup;
import app.walks.AppStorage;
import app.walks.AuthTokenHelper;
import app.walks.Walk;
import app.walks.WalkDatabaseHelper;
import network.tasks.NetworkState;
import network.tasks.SendFeedbackTask;

public abstract class AbstractAppActivity extends AppCompatActivity {
    boolean signInResultDisabled;
    AlertDialog dialog;
    /**
     * True between onResume and onPause; dialogs, showAchievement and the slow-message tasks read
     * it, some of them from Timer threads.
     */
    public boolean resumed;
    /**
     * Set by checkSignInOnce and cleared by a Timer five seconds later, so repeated calls inside
     * that window do nothing.
     */
    boolean refreshScheduled;
    /**
     * Popup that dispatchTouchEvent treats as on screen; fadeOutAchievement moves it to the head
     * of AchievementManager.recordList or clears it.
     */
    public AchievementPopup currentAchievementView;
    public boolean pendingDismiss;
    /**
     * Fallback bar that showSlowProgressMessage uses when its bar argument is null.
     */
    ProgressBar slowProgressBar;
    /**
     * The single slow-progress message view; SlowMessageRunnable replaces it and the hide helpers
     * set it GONE.
     */
    AppCompatTextView slowMessageView;
    public ViewGroup rootLayout;
    /**
     * Set when the last queued popup is dismissed; the next ACTION_DOWN while a popup is shown
     * recreates the activity if the queue is still empty.
     */
    boolean needsRecreate;
    /**
     * While true, touches skip popup handling and go to the normal dispatch; it is cleared by the
     * fade callback or after one second, whichever comes first.
     */
    public boolean touchBlocked;
    /**
     * Static, so every instance of this class shares it: a launch from any one blocks launches
     * from all of them for up to one second.
     */
    public static boolean recentlyStarted;
    /**
     * Runs one network check now, then polls every 5 s on a Timer thread until a user is signed
     * in or the activity is destroyed. The check's callback opens the sign-in picker. While there
     * is no connection, a dialog is shown only when callerName is "MainActivity" or
     * "LoadingActivity"; any other name gets no dialog.
     */
    @SuppressLint("StaticFieldLeak")
    public void waitForSignIn(final Runnable onSignedIn, final String callerName) {
        // Handed to each NetworkState check as its callback, both the first check and every poll.
        final Runnable showSignInPicker = () -> {
            // Choose authentication providers
            List<AuthUI.IdpConfig> providers = Arrays.asList(
                    new AuthUI.IdpConfig.EmailBuilder().build(),
                    new AuthUI.IdpConfig.GoogleBuilder().build(),
                    new AuthUI.IdpConfig.FacebookBuilder().build(),
                    new AuthUI.IdpConfig.PhoneBuilder().build());
            // NetworkState.signInShown is a static guard, so overlapping checks open the picker at
            // most once until it is reset elsewhere.
            if (!isFinishing() && !NetworkState.signInShown) {

                AuthMethodPickerLayout customLayout = new AuthMethodPickerLayout
                        .Builder(R.layout.test)
                        .setFacebookButtonId(R.id.facebookButton)
                        .setGoogleButtonId(R.id.googleButton)
                        .setEmailButtonId(R.id.emailButton)
                        .setPhoneButtonId(R.id.phoneButton)
                        .setTosAndPrivacyPolicyId(R.id.privacyTosTextView)
                        .build();
                // Set before the launch so that a later check's callback sees it and skips. The
                // request code 54754 passed below must match the one onActivityResult tests.
                NetworkState.signInShown = true;
                // Create and launch sign-in intent
                startActivityForResult(
                        AuthUI.getInstance()
                                .createSignInIntentBuilder()
                                .setTheme(R.style.AppThemeFirebaseAuth)
                                .setAvailableProviders(providers)
                                .setAuthMethodPickerLayout(customLayout)
                                .setTosAndPrivacyPolicyUrls("https://app-legal.example/terms-conditions/", "https://app-legal.example/privacy-policy/")
                                .build(),
                        54754);
            }
        };
        // The first check runs at once, because the Timer below starts polling only after 5 s.
        NetworkState n= new NetworkState();
        n.callback=showSignInPicker;
        n.execute();
       // Timer runs its task on a background thread, so the UI work below is posted to the main
       // looper.
       final Timer timer=new Timer();
       timer.scheduleAtFixedRate(new TimerTask() {
           @Override
           public void run() {
               // A destroyed activity has no one to sign in for, so its polls end.
               if (isDestroyed()) {
                   timer.cancel();
                   return;
               }
               // The dialog needs a finished check that found no connection and an activity that
               // is resumed.
               if (NetworkState.checkFinished && !NetworkState.reachable) {
                   if (resumed) {

                       new Handler(Looper.getMainLooper()).post(new Runnable() {
                           @Override
                           public void run() {
                               // Each caller keeps its own static dialog slot, and a new dialog
                               // appears only when that slot is empty or no longer showing, so
                               // polls every 5 s do not stack dialogs.
                               if (callerName.equals("MainActivity")) {
                                   if (MainActivity.activeDialog == null || !MainActivity.activeDialog.isShowing()) {
                                       MainActivity.activeDialog = showDialog("No internet connection.", "We need you to sign in so we can manage your content, please check your internet connection.", true);
                                   }
                               }  else if (callerName.equals("LoadingActivity")) {
                                   if (LoadingActivity.errorDialog==null || !LoadingActivity.errorDialog.isShowing()) {
                                       LoadingActivity.errorDialog = showDialog("No internet connection.", "We need you to sign in so we can manage your content, please check your internet connection.", true);
                                   }
                               }
                           }
                       });

                   }
               }
               // While no user is signed in, each poll starts a new check. Once a user exists,
               // onSignedIn runs on this Timer thread, not the main thread, and polling stops.
               if (FirebaseAuth.getInstance().getCurrentUser() == null) {
                   try {
                       NetworkState n= new NetworkState();
                       n.callback=showSignInPicker;
                       n.execute();
                   } catch (Exception e) {
                       e.printStackTrace();
                   }

               } else {
                   if(onSignedIn!=null)
                       onSignedIn.run();
                   timer.cancel();
               }
           }
       },5000,5000*1);
    }


    /**
     * Removal and the queue update wait for the animation to end, so the popup stays on screen
     * while it fades; onAnimationComplete, if given, runs last.
     */
    public void fadeOutAchievement(AchievementPopup achievementPopup, ViewGroup rootLayout, Runnable onAnimationComplete) {
        Animation animFadeOut = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.fade_out);
        animFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Animation started
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Animation ended
                rootLayout.removeView(achievementPopup);
                if(achievementPopup.hiddenViews!=null){
                    for (int i = 0; i <  achievementPopup.hiddenViews.length; i++) {
                        achievementPopup.hiddenViews[i].setVisibility(View.VISIBLE);
                    }
                }

                // If recordList is null the queue is left alone and currentAchievementView keeps
                // the faded popup.
                if (AchievementManager.recordList != null) {
                    if (AchievementManager.recordList.contains(achievementPopup)) {
                        AchievementManager.recordList.remove(achievementPopup);
                    }
                    // After the removal the head of the queue becomes current; for example, with
                    // two popups queued, the second one now receives touches.
                    if (AchievementManager.recordList.size() > 0) {
                        currentAchievementView= AchievementManager.recordList.get(0);
                    } else if (currentAchievementView != null) {
                        currentAchievementView = null;
                    }
                }
                if (onAnimationComplete != null) {
                    onAnimationComplete.run();
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Animation repeated
            }
        });
        achievementPopup.startAnimation(animFadeOut);
    }

    /**
     * x and y must be screen coordinates, because they are compared with the rectangle from
     * getGlobalVisibleRect.
     */
    public boolean isPointInView(View view, int x, int y) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Rect bounds = new Rect();
        view.getGlobalVisibleRect(bounds);
        return bounds.contains(x, y);
    }

    /**
     * An achievement takes precedence over a walk. A walk with an empty walkId adds no extra, and
     * ShareActivity then starts with neither extra. The launch goes through the overridden
     * startActivity, so it is dropped if another launch happened within the last second.
     */
    public void openShare(Achievement achievement,Walk walk) {
        Intent intent=new Intent(this,ShareActivity.class);
        if(achievement!=null){
            intent.putExtra("achievementID",achievement.id);
        }else if(walk!=null&&!walk.walkId.equals("")){
            intent.putExtra("walkID",walk.walkId);
        }
        startActivity(intent);
    }

    /**
     * Builds a centred popup sized from the display, with a trophy image on top, a share button at
     * the bottom and three auto-sized text lines between them. The popup is added to view, which
     * must be a ViewGroup, then faded in.
     */
    public AchievementPopup createAchievementPopup(View view, final Achievement achievement) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;
        float sp = metrics.scaledDensity;
        // Square and wider displays count as landscape.
        boolean landscape = height > width ? false : true;
        RelativeLayout.LayoutParams layoutParams;

        if (landscape) {
            // In landscape the height keeps a margin of height/48 above and below, and the width
            // is 0.86 of that height. For height 1080: 1080/48 = 22 in integer division, the
            // height is 1080 - 44 = 1036 and the width is (int)(1036 * .86) = 890.
            layoutParams = new RelativeLayout.LayoutParams((int) ((height - ((height / 48) * 2)) * .86), height - ((height / 48) * 2));
            layoutParams.setMargins(0, height / 48, 0, height / 48);
        } else {
            // In portrait the popup is the full width less width/45 on each side, and its height
            // is 1.17 times the inner width. For width 1080: 1080/45 = 24, the inner width is 1032
            // and the height is (int)(1032 * 1.17) = 1207.
            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) ((width - ((width / 45) * 2)) * 1.17));
            layoutParams.setMargins(width / 45, 0, width / 45, 0);
        }
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        AchievementPopup achievementPopup = new AchievementPopup(this);
        achievementPopup.setLayoutParams(layoutParams);
        ViewCompat.setElevation(achievementPopup,10);
        achievementPopup.setBackgroundResource(R.drawable.black_cream_rounded_border);


        ImageView trophyImageView = new ImageView(this);
        RelativeLayout.LayoutParams trophyImageViewLayoutParams;

        // layoutParams.height holds a pixel count in both orientations, so the trophy always takes
        // 47% of the popup height; 1207 gives 567.
        if (landscape) {
            trophyImageViewLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, (int) (layoutParams.height * .47));
        } else {
            trophyImageViewLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, (int) (layoutParams.height * .47));
        }
        trophyImageViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        trophyImageView.setLayoutParams(trophyImageViewLayoutParams);
        MyGlideApp
                .applyDrawable(trophyImageView, achievement.heroic ? R.drawable.achievment_pop_up_heroic : R.drawable.achievment_pop_up_standard);
        trophyImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        achievementPopup.addView(trophyImageView);


        // The share button is a square one sixth of the display's shorter side; 1080 gives 180.
        int shareButtonSize;
        if (landscape) {
            shareButtonSize = height / 6;
        } else {
            shareButtonSize = width / 6;
        }

        View shareButton = new Button(this);
        RelativeLayout.LayoutParams shareButtonLayout = new RelativeLayout.LayoutParams(shareButtonSize, shareButtonSize);
        shareButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        shareButtonLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // The bottom margin uses the display height in both orientations: height/48 in landscape
        // and height/80 in portrait.
        shareButtonLayout.setMargins(0, 0, 0, landscape ? height / 48 : height / 80);

        shareButton.setLayoutParams(shareButtonLayout);
        MyGlideApp.applyDrawable(shareButton,R.drawable.share_button);
        // Stored on the popup so that dispatchTouchEvent can run it when a touch lands inside the
        // button's rectangle.
        achievementPopup.shareAction = new ShareButtonRunnable(this,(Button) shareButton,achievement);
        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                achievementPopup.shareAction.run();

            }
        });
        achievementPopup.addView(shareButton);
        achievementPopup.shareButton =shareButton;

        // Repeats the share button's bottom margin so the text column can stop just above the
        // button.
        int shareButtonBottomMargin = (landscape ? height / 48 : height / 80);
        int shareButtonContainerBottom= shareButtonSize+shareButtonBottomMargin;
        LinearLayout shareHolder = new LinearLayout(this);
        RelativeLayout.LayoutParams shareHolderParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // One sp in pixels, used as the gap on each side of the text column.
        int margin = (int) (1.0f * sp);
        // Explicit margins place the column: it starts one sp below the trophy and ends one sp
        // above the share button. With a 567 px trophy and scaledDensity 3.0 the top margin is
        // 570.
        shareHolderParams.setMargins(0,trophyImageView.getLayoutParams().height+margin,0,shareButtonContainerBottom+margin);
        shareHolderParams.addRule(RelativeLayout.ABOVE, shareButton.getId());
        shareHolderParams.addRule(RelativeLayout.BELOW, trophyImageView.getId());
        shareHolder.setLayoutParams(shareHolderParams);

        shareHolder.setOrientation(LinearLayout.VERTICAL);
        achievementPopup.addView(shareHolder);


        // The three lines split the column by weight, 0.16, 0.6 and 0.24 of its height, which add
        // up to 1.
        AppCompatTextView topText = new AppCompatTextView(this);
        LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0);
        // A 3 sp inset, applied to both sides of the top line and to the right side of the bottom
        // line.
        int heroicMarginCorrection = (int) (3.0f * sp);
        topParams.setMargins(heroicMarginCorrection,0,heroicMarginCorrection,0);
        topParams.weight =.16f;
        topText.setLayoutParams(topParams);
        topText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        topText.setTextColor(Color.rgb(249, 242, 221));
        topText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/htowert.TTF"));
        topText.setGravity(Gravity.CENTER);
        // The text shrinks or grows between 10 and 80 dp in 1 dp steps to fit its weighted slot.
        topText.setAutoSizeTextTypeUniformWithConfiguration(
                10, 80, 1,TypedValue.COMPLEX_UNIT_DIP);
        shareHolder.addView(topText);
        topText.setText("You've Unlocked the "+(achievement.heroic?"Heroic ":"")+"Achievement");

        AppCompatTextView middleText = new AppCompatTextView(this);
        LinearLayout.LayoutParams middleTextParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0);
        middleTextParams.weight =.6f;
        middleText.setLayoutParams(middleTextParams);
        middleText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        middleText.setTextColor(Color.rgb(249, 188, 121));

        middleText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/blkchcry.TTF"));
        middleText.setGravity(Gravity.CENTER);
        middleText.setAutoSizeTextTypeUniformWithConfiguration(
                10, 80, 1,TypedValue.COMPLEX_UNIT_DIP);
        shareHolder.addView(middleText);
        middleText.setText(achievement.title);
        // Titles longer than 14 characters are replaced by the result of AppStorage.wrapText with
        // a width argument of 14.
        if(achievement.title.length()>14){
            middleText.setText(AppStorage.wrapText(achievement.title, 14));
        }

        AppCompatTextView bottomText = new AppCompatTextView(this);
        LinearLayout.LayoutParams bottomTextParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0);
        bottomTextParams.weight =.24f;
        bottomTextParams.setMargins(0,0,heroicMarginCorrection,0);
        bottomText.setLayoutParams(bottomTextParams);
        bottomText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        bottomText.setTextColor(Color.rgb(249, 242, 221));
        bottomText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/htowert.TTF"));
        bottomText.setGravity(Gravity.CENTER);
        bottomText.setAutoSizeTextTypeUniformWithConfiguration(
                10, 32, 1,TypedValue.COMPLEX_UNIT_DIP);
        shareHolder.addView(bottomText);
        bottomText.setText(achievement.description);
        // Descriptions longer than 30 characters go through AppStorage.wrapText with 30, which
        // pairs with the smaller 32 dp size limit.
        if(achievement.description.length()>30){
            bottomText.setText(AppStorage.wrapText(achievement.description, 30));
        }

        // The popup starts INVISIBLE and becomes VISIBLE only when the fade_in animation ends.
        achievementPopup.setVisibility(View.INVISIBLE);
        ((ViewGroup)view).addView(achievementPopup);
        Animation animFadeIn = AnimationUtils.loadAnimation(achievementPopup.getContext(),
                R.anim.fade_in);

        animFadeIn.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // Animation started
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Animation ended
                achievementPopup.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Animation repeated
            }
        });

        achievementPopup.startAnimation(animFadeIn);

        // ShowAchievementRunnable receives the popup, makes it current and queues it.
        return achievementPopup;
    }
    /**
     * Only a resumed WalkActivity shows the in-app popup, on the UI thread. Any other activity, or
     * a paused one, gets the notification from AchievementManager.showUnlockNotification instead.
     */
    public void showAchievement(ViewGroup rootLayout,Achievement achievement, View[] hideViews, WalkDatabaseHelper db){
        if(resumed&&this instanceof WalkActivity) {
            runOnUiThread(new ShowAchievementRunnable(this,achievement,rootLayout, hideViews, db));
        }else{
            AchievementManager.showUnlockNotification(getApplicationContext(),achievement);
        }
    }
    /**
     * The Send handler and the sending runnable reach each other through one-element arrays. The
     * dialog exists only after builder.show(), and the anonymous listeners need final references.
     */
    public void showFeedbackDialog() {

        if (isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Feedback");
        builder.setMessage("Enter Feedback");
        final EditText text=new EditText(this);
        text.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
        builder.setView(text);
        final AlertDialog[] dialogHolder = {null};
        final Runnable[] sendHolder = new Runnable[1];
        sendHolder[0] = null;
        // Send posts the runnable to the main looper. It is assigned right after show() on the
        // main thread, so it is set before any click can be handled.
        builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(sendHolder[0] !=null) {
                    new Handler(Looper.getMainLooper()).post(sendHolder[0]);
                }
            }
        });
        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialogHolder[0].cancel();
            }
        });
        dialogHolder[0] = builder.show();
        // Fetches an ID token first; if none is obtained, nothing is sent and a toast reports the
        // failure.
        sendHolder[0] = new Runnable() {
            @Override
            public void run() {
                AuthTokenHelper.getIdToken(new AuthTokenHelper.TokenCallback() {
                    @Override
                    public void onTokenError(String error) {
                        Toast.makeText(AbstractAppActivity.this, "No internet connection, feedback failed to send", Toast.LENGTH_LONG).show();
                        FirebaseCrashlytics.getInstance().log("Failed to get ID token: \n" + error);
                    }

                    @Override
                    public void onToken(String token) {
                        try {
                            // This default is sent when the EditText has no text object.
                            String feedBack = "my feedback";
                            if (text.getText() != null) {
                                feedBack = text.getText().toString();
                            }
                            // The completion runnable posts its UI work to the main looper, so it
                            // works whichever thread SendFeedbackTask calls it on.
                            SendFeedbackTask sendFeedbackTask = new SendFeedbackTask(new Runnable() {
                                @Override
                                public void run() {
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialogHolder[0].dismiss();
                                            Toast.makeText(AbstractAppActivity.this, "Thank you for your feedback!", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            });
                            // The token and the feedback text are the task's two arguments, in
                            // that order.
                            sendFeedbackTask.execute(token, feedBack);
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().log("executeWithToken failed");
                            e.printStackTrace();
                        }
                    }
                });

            }
        };
    }
    /**
     * When renderHTMl is true the message is parsed with Html.fromHtml. Nothing is shown when the
     * activity is finishing or not resumed, and callers receive null whether or not a dialog was
     * shown.
     */
    public AlertDialog showMessageDialog(String title, String message,Boolean renderHTMl, boolean cancelable) {

        if (isFinishing()) return null;
        if(resumed) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(title);
            TextView tv = builder.setMessage(renderHTMl?Html.fromHtml(message):message).setCancelable(cancelable)
                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }).show().findViewById(android.R.id.message);
            // The message TextView is looked up on the dialog returned by show(), once its views
            // exist, and gets LinkMovementMethod so links in it can be tapped.
            tv.setMovementMethod(LinkMovementMethod.getInstance());
        }
        return null;

    }

    /**
     * Unlike showDialog, this shows even when the activity is not resumed. onOk runs before the
     * dialog is cancelled, and only from the OK button, not when back or an outside touch cancels
     * it.
     */
    public AlertDialog showDialogWithCallback(String title, String message, final Runnable onOk, boolean cancelable) {

        if (isFinishing()) return null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title);
        builder.setMessage(message).setCancelable(cancelable)
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if(onOk!=null){
                            onOk.run();
                        }
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
        return alert;

    }

    /**
     * Returns the shown dialog so callers can test isShowing later, as waitForSignIn does with its
     * static dialog slots. Returns null when the activity is finishing or not resumed.
     */
    public AlertDialog showDialog(String title, String message, boolean cancelable) {

        if (isFinishing()) return null;
        if(resumed) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(title);
            builder.setMessage(message).setCancelable(cancelable)
                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
            return alert;
        }
        return null;

    }

    /**
     * A null message leaves the dialog with only a title. Each button runs its callback, if there
     * is one, and then cancels the dialog.
     */
    public void showConfirmDialog(String title, String message, final Runnable onYes, final Runnable onNo, boolean cancelable) {

        if (isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title);
        if (message != null) builder.setMessage(message);
        builder.setCancelable(cancelable).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (onYes != null) onYes.run();
                dialog.cancel();
            }
        })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (onNo != null) onNo.run();
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * The dialog is cancelled before onRefresh runs; dismissing it with back or an outside touch
     * does not run onRefresh.
     */
    public void showRefreshDialog(String title,String message,final Runnable onRefresh) {

        if (isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title);
        builder.setMessage(message).setCancelable(true)
                .setNegativeButton("Refresh", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        if(onRefresh!=null) {
                            onRefresh.run();
                        }
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

    }
    /**
     * refreshScheduled stays true for 5 s, so calls inside that window return without starting
     * another sign-in wait.
     */
    public void checkSignInOnce(final Runnable onSignedIn) {
        if (!refreshScheduled) {
            refreshScheduled = true;
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    refreshScheduled = false;

                }
            }, 5000);
            // Logs a Base64 SHA-1 digest of each signing certificate under the tag KeyHash:, and
            // ignores any failure.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                // Log the key hash of the app's signing certificate
                    try {
                        PackageInfo info = getPackageManager().getPackageInfo(
                                "com.alnedor.walktoandroid",
                                PackageManager.GET_SIGNATURES);
                        for (Signature signature : info.signatures) {
                            MessageDigest md = MessageDigest.getInstance("SHA");
                            md.update(signature.toByteArray());
                            Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
                        }
                    } catch (Exception e) {

                    }}
            });
            // Passes LoadingActivity as the caller name, so the no-connection dialog goes into
            // LoadingActivity.errorDialog whichever activity calls this.
            waitForSignIn(onSignedIn,"LoadingActivity");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Clearing resumed stops new dialogs, popups and slow-progress messages while the activity is
     * paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    /**
     * Handles only request code 123, so it must match the code used when fine location was
     * requested.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handle results from permissions requests.
        if (requestCode == 123) {
            // A denied first result shows the dialog only if fine location is still not granted at
            // that moment.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // If the permission was denied and is still missing, display an error dialog.
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                        showDialog("GPS permission needed", "GPS permission needed", true);
                        return;
                    }

                }
            }
        }

    }

    /**
     * After milliseconds, SlowProgressWatchTask checks on a Timer thread that the activity is
     * resumed and the bar still VISIBLE, and only then shows the message. With a null argument
     * slowProgressBar is used; if both are null nothing is scheduled. sizeHack becomes the task's
     * large flag.
     */
    public void showSlowProgressMessage(ProgressBar progressBar,int milliseconds, final String message, final boolean sizeHack) {
        if(progressBar==null){
            if(slowProgressBar!=null) {
                progressBar = slowProgressBar;
            }
        }
        if(progressBar!=null) {
            new Timer().schedule(new SlowProgressWatchTask(this,progressBar,sizeHack,message), milliseconds);
        }
    }

    /**
     * resumed gates dialogs and popups, so it is set before subclasses continue; pendingDismiss is
     * cleared on every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        pendingDismiss = false;
    }

    /**
     * Handles only the picker's request code. Both success and cancellation refresh subscription
     * and sync, and other result codes do nothing further here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 54754) {
            if (!signInResultDisabled) {
                IdpResponse response = IdpResponse.fromResultIntent(data);
                if (resultCode == RESULT_OK || resultCode == RESULT_CANCELED) {
                    AppStorage.refreshSubscriptionAndSync(getApplicationContext(),null,null);
                } else {
                    // Sign in failed
                    if (response != null && response.getError() != null) {
                        response.getError().getErrorCode();
                    }

                }
            }
        }

    }

    /**
     * Each subclass layout should contain a view with id rootView; without one, findViewById gives
     * null and so does rootLayout.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        rootLayout =  findViewById(R.id.rootView);

    }


    /**
     * A launch is skipped while any instance launched one in the last second, which absorbs double
     * taps. Every call schedules the one-second reset, whether or not it launched.
     */
    @Override
    public void startActivity(Intent intent) {
        if(!recentlyStarted) {
            super.startActivity(intent);
            recentlyStarted = true;
        }
        new Timer().schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        recentlyStarted = false;
                    }
                }, 1000);

    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // While an achievement popup is shown, a touch either triggers its share button or dismisses it.
        if (currentAchievementView != null&&currentAchievementView.isShown()) {

            // Only ACTION_DOWN is handled here; the moves and ups of the same gesture go to the
            // normal dispatch.
            if(event.getAction() == MotionEvent.ACTION_DOWN) {

                // When the last popup was dismissed earlier, the next down recreates the activity
                // if the queue is empty, and that touch is then dispatched normally.
                if(needsRecreate){
                    if(AchievementManager.recordList.size()==0) {
                        recreate();
                        needsRecreate = false;
                        return super.dispatchTouchEvent(event);
                    }
                }

                if(!touchBlocked) {
                    Point point = new Point((int) event.getX(), (int) event.getY());
                    AppStorage.translatePoint(rootLayout, point, currentAchievementView);
                    Rect rect = new Rect();
                    // A down inside the share button's on-screen rectangle runs the share action
                    // and is consumed without dismissing the popup.
                    currentAchievementView.shareButton.getGlobalVisibleRect(rect);
                    if(rect.contains((int)event.getX(),(int)event.getY())){
                        currentAchievementView.shareAction.run();
                        return false;
                    }
                    // Further downs fall through to the normal dispatch until the fade ends or one
                    // second passes.
                    touchBlocked = true;
                    fadeOutAchievement(currentAchievementView, rootLayout, new Runnable() {
                        @Override
                        public void run() {
                            touchBlocked = false;
                        }
                    });
                    // Clears the block after one second even if the fade has not finished yet.
                    new android.os.Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            touchBlocked = false;
                        }
                    }, 1000);

                    // Checked just after the fade starts, before onAnimationEnd removes this popup
                    // from the queue.
                    if(AchievementManager.recordList!=null&&AchievementManager.recordList.size()==0) {
                        currentAchievementView = null;
                        needsRecreate = true;
                    }
                    // Returning false without calling super keeps the views beneath the popup from
                    // receiving this down.
                    return false;
                }

            }

        }

        return super.dispatchTouchEvent(event);
    }

}
