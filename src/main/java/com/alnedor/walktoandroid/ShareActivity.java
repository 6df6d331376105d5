/*
 * Builds a screen that composes a share image from a Glide-loaded background picture plus overlay
 * text for an achievement or walk, previews it, and sends it to an app the user picks. On first
 * build, buildLayout lays out the views and calls loadShareImage. ShareImageTarget then posts
 * addShareContent, which fills imageContainer and sets imageReady, and a global layout listener
 * renders the container into the static shareBitmap and shows it in the PhotoView. The share
 * button writes shareBitmap as a PNG to MediaStore or the external cache and lists matching
 * activities in a custom chooser dialog. onActivityResult counts the share toward an achievement,
 * and a configuration change rebuilds the views while reusing shareBitmap.
 */
package com.alnedor.walktoandroid;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.FileProvider;

import com.github.chrisbanes.photoview.PhotoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.walks.Achievement;
import app.walks.AchievementManager;
import app.walks.AppStorage;
import app.walks.RemoteConfigManager;
import app.walks.StatsReporter;
import app.walks.ViewAnimations;
import app.walks.Walk;

public class ShareActivity extends AbstractAppActivity {

    /**
     * Chooser list adapter over ResolveInfo entries, styled with the screen's cream background,
     * dark text and custom font.
     */
    class ShareAppChooserAdapter extends ArrayAdapter {
        Object[] items;

        public ShareAppChooserAdapter(Context context, Object[] shareApps) {
            super(context, R.layout.social_share, shareApps);

            this.items = shareApps;
        }

        /**
         * Builds a fresh row for every position and does not reuse convertView. Each row gets the
         * app label and icon from the ResolveInfo, a custom font, and a divider under every row
         * except the last.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int screenWidth = displayMetrics.widthPixels;
            float scaledDensity = displayMetrics.scaledDensity;

            ViewGroup shareOption = (ViewGroup) getLayoutInflater().inflate(R.layout.social_share, null, true);

            shareOption.setBackgroundColor(Color.rgb(239, 236, 210));

            AppCompatTextView shareName = (AppCompatTextView) shareOption.findViewById(R.id.shareName);
            shareName.setTextColor(Color.rgb(43, 43, 43));
            shareName.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/htowert.TTF"));

            ImageView shareImage = (ImageView) shareOption.findViewById(R.id.shareImage);

            // The divider is 2 scaled pixels tall, inset on the right by a twentieth of the screen
            // width and 30% opaque. Position items.length - 1 gets none, so the list ends without
            // a line.
            if (!(position == (items.length - 1))) {
                View shareBorder = new View(shareOption.getContext());
                shareBorder.setBackgroundColor(Color.rgb(43, 43, 43));
                RelativeLayout.LayoutParams shareBorderParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (2 * scaledDensity));
                shareBorderParams.setMargins(0, 0, (screenWidth / 20), 0);
                shareBorderParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                shareBorder.setLayoutParams(shareBorderParams);
                shareBorder.setAlpha(0.3f);
                shareOption.addView(shareBorder);
            }

            ResolveInfo info = (ResolveInfo) items[position];

            // Label and icon come from the owning application, so several activities of one app
            // show the same name until a suffix below tells them apart.
            shareName.setText(info.activityInfo.applicationInfo.loadLabel(getPackageManager()).toString());
            shareImage.setImageDrawable(info.activityInfo.applicationInfo.loadIcon(getPackageManager()));

            System.out.println("Activity name: " + info.activityInfo.name);
            // Suffixes are chosen by substring tests on the activity class name. The branches run
            // in order and only the first match appends text, so a name matched by an earlier test
            // never reaches a later one. Any exception is printed and the row keeps its plain
            // label.
            try {
                if (info.activityInfo.name.contains("ProfilePicture") && info.activityInfo.name.contains("facebook")) {
                    shareName.setText(shareName.getText().toString().concat(" (Profile Picture)"));
                } else if (info.activityInfo.name.contains("ImplicitShare") && info.activityInfo.name.contains("facebook")) {
                    shareName.setText(shareName.getText().toString().concat(" (New Post)"));
                } else if (info.activityInfo.name.contains("CameraShare") && info.activityInfo.name.contains("facebook")) {
                    shareName.setText(shareName.getText().toString().concat(" (Add to Story)"));
                } else if (info.activityInfo.name.contains("DropboxSendTo")) {
                    shareName.setText(shareName.getText().toString().concat(" (Add to files)"));
                } else if (info.activityInfo.name.contains("DropboxShareWith")) {
                    shareName.setText(shareName.getText().toString().concat(" (Send to others)"));
                } else if (info.activityInfo.name.contains("ShareIntentHandler") && info.activityInfo.name.contains("facebook")) {
                    shareName.setText(shareName.getText().toString().concat(" (Send)"));
                } else if (info.activityInfo.name.contains("MediaEditShareIntentHandler") && info.activityInfo.name.contains("facebook")) {
                    shareName.setText(shareName.getText().toString().concat(" (Add to story)"));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return shareOption;
        }
    }

    /**
     * Fills the remote-config template with the achievement's title and description, which are
     * read from the database by id rather than taken from the passed object. An empty remote value
     * selects the built-in template. A template without the bracketed placeholders comes back with
     * its text as it was.
     */
    public String getAchievementShareText(Achievement achievement) {
        String text = RemoteConfigManager.getRemoteConfig().getString("achievementShareText");

        if (text.equals(""))
            text = "Achievement Unlocked!\r\n\n[achievementName]\r\n\n[achievementDescription]\r\n\nJoin the Adventure on " + AppStorage.getAppName();

        text = text.replace("[achievementName]", "" + AppStorage.getDatabase(getApplicationContext()).getAchievement(achievement.id).title).replace("[achievementDescription]", AppStorage.getDatabase(getApplicationContext()).getAchievement(achievement.id).description);

        return text;
    }

    /**
     * Draws the laid-out container into a new ARGB_8888 bitmap of its current size. It needs a
     * finished layout, because a zero width or height makes Bitmap.createBitmap throw. The global
     * layout listener calls it only once imageReady is set.
     */
    public Bitmap renderLayoutToBitmap(RelativeLayout layout) {
        int width = layout.getWidth();
        int height = layout.getHeight();

        Bitmap renderedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(renderedBitmap);

        // Paints the background drawable first, or white when there is none, so transparent areas
        // of the children are not transparent in the PNG.
        Drawable background = layout.getBackground();

        if (background != null) {
            background.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }

        layout.draw(canvas);

        return Bitmap.createBitmap(renderedBitmap, 0, 0, width, height);
    }

    /**
     * Scales the image down in steps of 100 pixels while keeping its aspect ratio. When the
     * display is wider than the stored screenHeight, height is limited to availableHeight;
     * otherwise width is limited to the display width. Portrait example: a 1080 by 1920 image on a
     * 720-pixel-wide screen steps width through 1080, 980, 880, 780 and 680, giving height = 680 /
     * 0.5625 = 1208.
     */
    public int[] computeShareImageSize(Bitmap image, int availableHeight) {
        int width, height;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int maxWidth = displayMetrics.widthPixels;

        double ratio;

        // Reads the screenHeight field set by buildLayout, so the layout must be built before this
        // is called.
        boolean isWide = maxWidth > screenHeight;

        if (isWide) {
            width = image.getWidth();
            height = image.getHeight();

            ratio = (double)height / width;

            // Wide example: a 1920 by 1080 image with availableHeight 500 steps height down to
            // 480, giving width = 480 / 0.5625 = 853. An image already within the limit keeps its
            // size.
            while (height > availableHeight) {
                height -= 100;
            }

            width = (int) (height / ratio);
        } else {
            width = image.getWidth();
            height = image.getHeight();

            ratio = (double) width / height;

            while (width > maxWidth) {
                width -= 100;
            }

            height = (int) (width / ratio);
        }

        return new int[]{width, height};
    }

    /**
     * Fills the remote-config template with the walk's total step count and with its name from the
     * database. With an empty remote value, the built-in text says the walk has just started when
     * the count is 0 and quotes the count otherwise.
     */
    public String getWalkShareText(Walk walk) {
        String text = RemoteConfigManager.getRemoteConfig().getString("waypointShareText");

        String steps = Walk.totalSteps(walk.walkId, getApplicationContext(), AppStorage.getDatabase(getApplicationContext())) + "";

        if (text.equals(""))
            text = "I'm on a Quest...\r\n\r\n" + (steps.equals("0") ? "I've just started Walk To [walkName]\r\n\n" : "I've done [walkSteps] steps on Walk To [walkName]\r\n\n") + "Join the Adventure on " + AppStorage.getAppName();

        text = text.replace("[walkSteps]", steps).replace("[walkName]", AppStorage.getDatabase(getApplicationContext()).getWalk(walk.walkId).name);

        return text;
    }

    AppCompatTextView titleLabel, subTitleLabel;
    Button backButton, shareButton;
    ImageView backgroundView;

    PhotoView sharePhotoView;

    /**
     * Holds the background ImageView and the overlay text. It is rendered once into shareBitmap
     * and then hidden.
     */
    RelativeLayout imageContainer;

    /**
     * Framed area that shows the preview and hosts the imageContainer created in buildLayout.
     */
    RelativeLayout imageViewWrapper;

    float scaledDensity;

    ViewGroup rootGroup;

    /**
     * Set by addShareContent after both children are added; the layout listener renders nothing
     * until it is true. ShareImageTarget clears it before a retry.
     */
    boolean imageReady;

    /**
     * Inflates the portrait or landscape layout, binds the views, applies the orientation-specific
     * sizes and wires both buttons. With isUpdate false it also creates imageContainer and starts
     * loading the image. With isUpdate true it only shows the existing shareBitmap again.
     */
    @SuppressLint("RestrictedApi")
    public void buildLayout(boolean isUpdate) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenHeight = displayMetrics.heightPixels;
        int screenWidth = displayMetrics.widthPixels;
        scaledDensity = displayMetrics.scaledDensity;

        // Orientation is judged from pixel sizes, so a square display counts as landscape.
        if (screenHeight > screenWidth) {
            isLandscape = false;
            setContentView(R.layout.activity_share);
        } else {
            isLandscape = true;
            setContentView(R.layout.activity_share_landscape);
        }

        rootGroup = ((ViewGroup) findViewById(R.id.rootView));

        backgroundView = (ImageView) findViewById(R.id.background);

        titleLabel = (AppCompatTextView) findViewById(R.id.titleLabel);

        subTitleLabel = (AppCompatTextView) findViewById(R.id.subTitleLabel);

        backButton = (Button) findViewById(R.id.backButton);
        shareButton = (Button) findViewById(R.id.shareButton);

        imageViewWrapper = (RelativeLayout) findViewById(R.id.imageViewWrapper);
        sharePhotoView = (PhotoView) findViewById(R.id.sharePhotoView);

        slowProgressBar = (ProgressBar) findViewById(R.id.progressBar1);

        // Both methods set sizes relative to the screen on the views bound above, so they must run
        // after those findViewById calls.
        if (isLandscape)
            layoutLandscape(displayMetrics, isUpdate);
        else
            layoutPortrait(displayMetrics, isUpdate);

        MyGlideApp.applyDrawable(backgroundView, isLandscape ? R.drawable.cream_bg_landscape : R.drawable.cream_bg);

        backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewAnimations.pulse(backButton, new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        });

        MyGlideApp.applyDrawable(backButton, R.drawable.back_button);

        shareButton.setBackground(null);
        
        // Click chain: a pulse animation, then the spinner is shown, then after a 50 ms Timer
        // delay the image is written and the chooser opens. UI changes inside are posted to the
        // main looper because the last step runs on the Timer thread.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ViewAnimations.pulse(shareButton, new Runnable() {
                            @Override
                            public void run() {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        slowProgressBar.setVisibility(View.VISIBLE);
                                    }
                                });

                                // Runs on the Timer thread. A null shareBitmap means the image is
                                // not composed yet, so the error dialog is shown instead of a
                                // chooser.
                                final Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        if (shareBitmap != null) {
                                            try {
                                                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                                                Uri shareUri = null;
                                                File sharePath = null;
                                                // First attempt: insert a MediaStore image row and
                                                // stream the PNG into it at full quality. Any
                                                // exception in this block switches to the cache-file
                                                // fallback and clears shareUri.
                                                try {
                                                    ContentValues values = new ContentValues();
                                                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, "share:" + System.currentTimeMillis());
                                                    values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                                                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                                                    // IS_PENDING 1 keeps the entry hidden from other
                                                    // apps until the PNG is fully written. It is cleared
                                                    // once the stream is closed.
                                                    values.put(MediaStore.MediaColumns.IS_PENDING, 1);

                                                    final ContentResolver resolver = getApplication().getContentResolver();
                                                    shareUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                                                    final OutputStream stream = resolver.openOutputStream((shareUri));

                                                    shareBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                                    stream.close();

                                                    // Clearing the pending flag lets other apps read the
                                                    // finished image.
                                                    values.clear();
                                                    values.put(MediaStore.MediaColumns.IS_PENDING, 0);

                                                    resolver.update(shareUri, values, null, null);

                                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                                    shareIntent.setType("image/*");
                                                    shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
                                                } catch (Exception ex) {
                                                    // Fall back to a file in the external cache shared through the FileProvider
                                                    shareUri = null;
                                                    try {
                                                        // The file name is fixed, so each fallback share
                                                        // overwrites the previous file. The FileProvider
                                                        // authority is the package name and must match the
                                                        // provider declared for the app.
                                                        sharePath = new File(getApplicationContext().getExternalCacheDir(), "share.png");
                                                        FileOutputStream fos = new FileOutputStream(sharePath);
                                                        shareBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                                        fos.flush();
                                                        fos.close();

                                                        sharePath.setReadable(true, false);

                                                        shareIntent = new Intent(Intent.ACTION_SEND);
                                                        shareIntent.setType("image/*");
                                                        shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getApplicationContext(), getPackageName(), sharePath));
                                                    } catch (Exception fileEx) {
                                                        throw fileEx;
                                                    }
                                                }

                                                List<ResolveInfo> shareApps = getPackageManager().queryIntentActivities(shareIntent, 0);

                                                shareAdapter = new ShareAppChooserAdapter(getApplicationContext(), shareApps.toArray());

                                                final AlertDialog.Builder shareAppChooserBuilder = new AlertDialog.Builder(v.getContext());
                                                shareAppChooserBuilder.setTitle("");

                                                // Copied into finals so the click listener can
                                                // capture them. A null finalShareUri makes the
                                                // listener build a FileProvider URI from
                                                // finalSharePath.
                                                final Uri finalShareUri = shareUri;
                                                final File finalSharePath = sharePath;

                                                shareAppChooserBuilder.setAdapter(shareAdapter, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        ResolveInfo selectedApp = (ResolveInfo) shareAdapter.getItem(i);

                                                        // An explicit intent to the chosen activity. The
                                                        // MediaStore URI is preferred, and the FileProvider
                                                        // URI is used when the MediaStore write did not
                                                        // succeed.
                                                        final Intent finalShareIntent = new Intent(Intent.ACTION_SEND);
                                                        finalShareIntent.setClassName(selectedApp.activityInfo.packageName, selectedApp.activityInfo.name);
                                                        finalShareIntent.setType("image/*");
                                                        finalShareIntent.putExtra(Intent.EXTRA_STREAM, finalShareUri != null ? finalShareUri : FileProvider.getUriForFile(getApplicationContext(), getPackageName(), finalSharePath));

                                                        // The result reaches onActivityResult under
                                                        // LAUNCH_SECOND_ACTIVITY, whatever the chosen app
                                                        // returns. pendingShare records that a share was
                                                        // started.
                                                        startActivityForResult(finalShareIntent, LAUNCH_SECOND_ACTIVITY);

                                                        pendingShare = true;
                                                    }
                                                });

                                                // Dialog creation and display are posted to the main
                                                // looper because this code runs on the Timer thread.
                                                // The spinner is hidden only after the dialog is
                                                // shown.
                                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        final AlertDialog alert = shareAppChooserBuilder.create();
                                                        alert.show();

                                                        // Removes the window background so the rows' own
                                                        // cream colour is the only background.
                                                        alert.getWindow().setBackgroundDrawable(null);

                                                        slowProgressBar.setVisibility(View.GONE);
                                                    }
                                                });
                                            } catch (Exception ex) {
                                                // A failure while writing or listing hides the
                                                // spinner and shows the error dialog, which finishes
                                                // the activity when dismissed.
                                                ex.printStackTrace();

                                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        slowProgressBar.setVisibility(View.GONE);

                                                        showShareError();
                                                    }
                                                });
                                            }
                                        } else {
                                            // showShareError posts itself to the main looper, so
                                            // it can be called here from the Timer thread.
                                            showShareError();
                                        }
                                    }
                                };

                                // The one-shot Timer gives the spinner a moment to appear before
                                // the PNG work starts. Cancelling it from inside the task ends the
                                // Timer thread after this run.
                                final Timer shareTimer = new Timer();
                                shareTimer.schedule(
                                        new TimerTask() {
                                            @Override
                                            public void run() {
                                                runnable.run();
                                                shareTimer.cancel();
                                            }
                                        },
                                        50
                                );
                            }
                        });
                    }
                });
            }
        });

        MyGlideApp.applyDrawable(shareButton, R.drawable.share_button);

        // The preview stays hidden until a bitmap is set, either by the layout listener or by the
        // update branch below.
        sharePhotoView.setVisibility(View.GONE);
        
        // On first build, imageContainer is created here and added to imageViewWrapper. In
        // landscape this replaces the field value that layoutLandscape set and attached to
        // rootGroup, so addShareContent fills the container made here.
        if (!isUpdate) {
            imageContainer = new RelativeLayout(ShareActivity.this);
            RelativeLayout.LayoutParams imageContainerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            imageContainer.setLayoutParams(imageContainerParams);

            // Fires on every layout pass of the container and does nothing until imageReady is
            // true. It then runs once, and the composed view becomes shareBitmap in place of the
            // raw background that ShareImageTarget stored.
            imageContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (imageReady) {
                        final Bitmap imageBitmap = shareBitmap = renderLayoutToBitmap(imageContainer);

                        sharePhotoView.setImageBitmap(imageBitmap);

                        // Hides the live container so only the rendered copy is visible, and
                        // unregisters so later layout passes do not render again.
                        imageContainer.setVisibility(View.GONE);
                        sharePhotoView.setVisibility(View.VISIBLE);

                        imageContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });

            imageViewWrapper.addView(imageContainer);
        } else {
            // After a configuration change the static shareBitmap already holds the composed
            // image, so it is shown directly without reloading.
            sharePhotoView.setImageBitmap(shareBitmap);

            sharePhotoView.setVisibility(View.VISIBLE);
            slowProgressBar.setVisibility(View.GONE);
        }
        
        // An achievementID extra takes precedence over walkID. For an achievement, the background
        // key is the part of its id before the first colon, for example forest from forest:first,
        // and it stays null when the id has no colon. For a walk, the key is the walk id.
        try {
            String bgKey = null;

            if (getIntent().getStringExtra("achievementID") != null) {
                this.achievement = AppStorage.getDatabase(getApplicationContext()).getAchievement(getIntent().getStringExtra("achievementID"));

                if (this.achievement.id.contains(":"))
                    bgKey = this.achievement.id.substring(0, this.achievement.id.indexOf(":"));
            } else if (getIntent().getStringExtra("walkID") != null) {
                this.walk = AppStorage.getDatabase(getApplicationContext()).getWalk(getIntent().getStringExtra("walkID"));

                bgKey = this.walk.walkId;
            }

            // The image is requested only on first build. Any exception during the lookups shows
            // the error dialog.
            if (!isUpdate)
                loadShareImage(bgKey);
        } catch (Exception ex) {
            ex.printStackTrace();

            showShareError();
        }
    }

    /**
     * Places the title and share button left of centerView and the preview right of it. Sizes
     * scale with the display: for a 2430 by 1080 screen, margin = 2430 / 24.3 = 100, backSize =
     * 1080 / 8 = 135 and the share button is 1080 / 4 = 270 pixels square.
     */
    public void layoutLandscape(DisplayMetrics displayMetrics, boolean isUpdate) {
        screenHeight = displayMetrics.heightPixels;
        int screenWidth = displayMetrics.widthPixels;
        scaledDensity = displayMetrics.scaledDensity;

        int margin;

        View centerView = findViewById(R.id.centerView);

        RelativeLayout titleWrapper = (RelativeLayout) findViewById(R.id.titleTextViewWrapper);

        RelativeLayout shareButtonWrapper = (RelativeLayout) findViewById(R.id.shareButtonLayout);

        margin = (int) (screenWidth / 24.3);

        // isLandscape is already true when buildLayout calls this method, so the screenHeight / 16
        // branch is not taken here.
        final int backSize = isLandscape ? (screenHeight / 8) : (screenHeight / 16);
        RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(backSize, backSize);
        backParams.setMargins(35, 35, 0, 0);
        backButton.setLayoutParams(backParams);

        RelativeLayout.LayoutParams titleLabelWrapperParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        titleLabelWrapperParams.addRule(RelativeLayout.LEFT_OF, centerView.getId());
        titleLabelWrapperParams.addRule(RelativeLayout.ABOVE, centerView.getId());
        titleLabelWrapperParams.setMargins(0, 0, margin, 0);
        titleWrapper.setLayoutParams(titleLabelWrapperParams);

        RelativeLayout.LayoutParams titleLabelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        titleLabelParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        titleLabelParams.addRule(RelativeLayout.BELOW, backButton.getId());
        margin = (int) (backSize * 0.7);
        // The title's top margin clears the back button: backSize + 35 + 2% of the height, so 135
        // + 35 + 21 = 191 for a 1080-pixel height.
        titleLabelParams.setMargins(margin, backSize + 35 + ((int)(screenHeight * 0.02)), margin, 0);
        titleLabel.setLayoutParams(titleLabelParams);

        titleLabel.setLines(1);
        titleLabel.setText("Share Your Adventure");
        titleLabel.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        titleLabel.setTextColor(Color.rgb(43, 43, 43));
        titleLabel.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/blkchcry.TTF"));
        titleLabel.setAutoSizeTextTypeUniformWithConfiguration(14, 50, 1, 1);

        RelativeLayout.LayoutParams detailLabelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (screenHeight * 0.15));
        detailLabelParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        detailLabelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        margin = (int) (backSize * 0.7);
        detailLabelParams.setMargins(margin, 0, margin, 0);
        subTitleLabel.setLayoutParams(detailLabelParams);

        subTitleLabel.setText("Here's what your post will look like:");
        subTitleLabel.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        subTitleLabel.setTextColor(Color.rgb(43, 43, 43));
        subTitleLabel.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/htowert.TTF"));
        subTitleLabel.setAutoSizeTextTypeUniformWithConfiguration(8, 50, 1, 1);

        margin = (int) (screenWidth / 24.3);

        RelativeLayout.LayoutParams shareButtonWrapperParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        shareButtonWrapperParams.addRule(RelativeLayout.LEFT_OF, centerView.getId());
        shareButtonWrapperParams.addRule(RelativeLayout.BELOW, centerView.getId());
        shareButtonWrapperParams.setMargins(0, 0, margin, 0);
        shareButtonWrapper.setLayoutParams(shareButtonWrapperParams);

        final int shareButtonSize = isLandscape ? (screenHeight / 4) : (screenHeight / 8);
        RelativeLayout.LayoutParams shareButtonParams = new RelativeLayout.LayoutParams(shareButtonSize, shareButtonSize);
        shareButtonParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        shareButton.setLayoutParams(shareButtonParams);

        RelativeLayout.LayoutParams illustrationContainerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        illustrationContainerParams.addRule(RelativeLayout.RIGHT_OF, centerView.getId());
        // The negative left margin moves the preview's left edge margin pixels past centerView's
        // right side. The other three sides get 5 scaled pixels.
        illustrationContainerParams.setMargins(-margin, (int)(5 * scaledDensity), (int)(5 * scaledDensity), (int)(5 * scaledDensity));

        imageViewWrapper.setLayoutParams(illustrationContainerParams);
        imageViewWrapper.setBackgroundResource(R.drawable.cream_black_rounded_border);
        imageViewWrapper.setGravity(4);

        // Creates a container below the share button and attaches it to rootGroup; on update it
        // shows the stored shareBitmap instead.
        if (!isUpdate) {
            imageContainer = new RelativeLayout(ShareActivity.this);
            RelativeLayout.LayoutParams imageContainerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            imageContainerParams.addRule(RelativeLayout.BELOW, shareButton.getId());
            imageContainerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            imageContainerParams.setMargins((int)(5 * scaledDensity), (int)(15 * scaledDensity), (int)(5 * scaledDensity), (int)(5 * scaledDensity));

            imageContainer.setLayoutParams(imageContainerParams);

            imageContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (imageReady) {
                        final Bitmap imageBitmap = shareBitmap = renderLayoutToBitmap(imageContainer);

                        sharePhotoView.setImageBitmap(imageBitmap);

                        imageContainer.setVisibility(View.GONE);
                        sharePhotoView.setVisibility(View.VISIBLE);

                        imageContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });

            rootGroup.addView(imageContainer);
        } else {
            sharePhotoView.setImageBitmap(shareBitmap);

            sharePhotoView.setVisibility(View.VISIBLE);
            slowProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Stacks the back button and title, the subtitle, the preview, and a bottom bar holding the
     * share button. For a 1080 by 1920 screen at scaledDensity 3: backSize = 1920 / 16 = 120,
     * title width = 1080 - 240 - (35 + 15 + 40) = 750, subtitle height = 72, and the share button
     * is 240 pixels square.
     */
    public void layoutPortrait(DisplayMetrics displayMetrics, boolean isUpdate) {
        screenHeight = displayMetrics.heightPixels;
        int screenWidth = displayMetrics.widthPixels;
        scaledDensity = displayMetrics.scaledDensity;

        int margin;

        View bottomLayout = findViewById(R.id.bottomLayout);

        // isLandscape is false when buildLayout calls this method, so screenHeight / 16 applies.
        final int backSize = isLandscape ? (screenHeight / 8) : (screenHeight / 16);
        RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(backSize, backSize);
        backParams.setMargins(35, 35, 0, 0);
        backButton.setLayoutParams(backParams);

        int maxTitleSize = screenWidth - (backSize * 2);
        maxTitleSize = maxTitleSize - (backParams.leftMargin + ((int)(5 * scaledDensity)) + 40);

        RelativeLayout.LayoutParams titleLabelParams = new RelativeLayout.LayoutParams(maxTitleSize, RelativeLayout.LayoutParams.MATCH_PARENT);
        titleLabelParams.addRule(RelativeLayout.RIGHT_OF, backButton.getId());
        titleLabelParams.setMargins(20, backSize / 3, 20, 0);
        titleLabel.setLayoutParams(titleLabelParams);

        titleLabel.setLines(1);
        titleLabel.setText("Share Your Adventure");
        titleLabel.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        titleLabel.setTextColor(Color.rgb(43, 43, 43));
        titleLabel.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/blkchcry.TTF"));
        titleLabel.setAutoSizeTextTypeUniformWithConfiguration(14, 50, 1, 1);

        RelativeLayout.LayoutParams detailLabelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (screenHeight * 0.038));
        detailLabelParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        detailLabelParams.addRule(RelativeLayout.BELOW, backButton.getId());
        margin = (int) (backSize * 0.7);
        detailLabelParams.setMargins(margin, backSize, margin, backSize);
        subTitleLabel.setLayoutParams(detailLabelParams);

        subTitleLabel.setLines(1);
        subTitleLabel.setText("Here's what your post will look like:");
        subTitleLabel.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        subTitleLabel.setTextColor(Color.rgb(43, 43, 43));
        subTitleLabel.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/htowert.TTF"));
        subTitleLabel.setAutoSizeTextTypeUniformWithConfiguration(8, 50, 1, 1);

        RelativeLayout.LayoutParams illustrationContainerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        illustrationContainerParams.addRule(RelativeLayout.BELOW, subTitleLabel.getId());
        illustrationContainerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        illustrationContainerParams.setMargins((int)(5 * scaledDensity), (int)(5 * scaledDensity), (int)(5 * scaledDensity), (int)(5 * scaledDensity));

        imageViewWrapper.setLayoutParams(illustrationContainerParams);
        imageViewWrapper.setBackgroundResource(R.drawable.cream_black_rounded_border);
        imageViewWrapper.setGravity(4);

        final int shareButtonSize = isLandscape ? (screenHeight / 6) : (screenHeight / 8);
        RelativeLayout.LayoutParams shareButtonParams = new RelativeLayout.LayoutParams(shareButtonSize, shareButtonSize);
        shareButtonParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        shareButton.setLayoutParams(shareButtonParams);

        // Shrink the share button to the bottom bar's height if it does not fit
        shareButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int shareButtonHeight = shareButton.getHeight();
                int bottomLayoutHeight = bottomLayout.getHeight();

                if (shareButtonHeight > bottomLayoutHeight) {
                    RelativeLayout.LayoutParams shrunkParams = new RelativeLayout.LayoutParams(bottomLayout.getHeight(), bottomLayout.getHeight());
                    shrunkParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    shareButton.setLayoutParams(shrunkParams);

                    // The listener stays registered until a shrink happens, so it checks again on
                    // every layout pass while the button fits.
                    shareButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    /**
     * Picks the background drawable for the key and asks Glide for it as a bitmap, and
     * ShareImageTarget continues the flow. Clearing shareBitmap first means a share tap before the
     * new image is ready shows the error dialog.
     */
    public void loadShareImage(final String id) {
        final int backgroundResource = AppStorage.pickShareImage(id);
        shareBitmap = null;

        com.bumptech.glide.Glide.with(getApplicationContext()).asBitmap().load(backgroundResource).into(new ShareImageTarget(ShareActivity.this, backgroundResource, id));
    }

    /**
     * Set by buildLayout and the layout methods, and read by computeShareImageSize and
     * addShareContent.
     */
    boolean isLandscape;
    int screenHeight;

    /**
     * Static, so it outlives a configuration change and is shared by every instance. It first
     * holds the raw background from Glide and then the composed image from the layout listener.
     */
    static Bitmap shareBitmap;

    /**
     * Runs on the main looper once the background bitmap is in shareBitmap. It sizes the image to
     * the screen, adds it to imageContainer together with a text box placed by terrain weights,
     * and sets imageReady so the next layout pass renders them. Any exception shows the error
     * dialog.
     */
    public void addShareContent(Achievement achievement, Walk walk, int backgroundResource) {
        try {
            String text = "";

            // If both arguments are non-null, the walk text wins because it is assigned last. With
            // neither, the overlay is empty.
            if (achievement != null)
                text = getAchievementShareText(achievement);
            if (walk != null)
                text = getWalkShareText(walk);

            int shareButtonSize = isLandscape ? (screenHeight / 6) : (screenHeight / 8);
            // Height left for the image after paddings, the container and the share button. For a
            // 1920-pixel height, scaledDensity 3, a container of height 0 and a 240-pixel button:
            // 1920 - (60 + 0 + 240 + 15) = 1605. It limits the image only on wide displays.
            int maxSize = screenHeight - (((int)(20 * scaledDensity)) + imageContainer.getHeight() + shareButtonSize + ((int)(5 * scaledDensity)));

            int[] shareBitmapSize = computeShareImageSize(shareBitmap, maxSize);

            ImageView shareBitmapView = new ImageView(ShareActivity.this);

            RelativeLayout.LayoutParams params = null;

            params = new RelativeLayout.LayoutParams(shareBitmapSize[0], shareBitmapSize[1]);

            shareBitmapView.setLayoutParams(params);
            shareBitmapView.setImageBitmap(shareBitmap);
            imageContainer.addView(shareBitmapView);

            // Indexes into the weights array, where each entry is a fraction of the scaled image
            // size.
            int TEXT_WIDTH_PERCENT = 0;
            int TEXT_HEIGHT_PERCENT = 1;
            int TEXT_LEFT_PERCENT =  2;
            int TEXT_TOP_PERCENT =  3;

            AppCompatTextView overlayTextView = new AppCompatTextView(ShareActivity.this);

            // Example: a 680 by 1208 image with weights 0.8, 0.3, 0.1 and 0.05 gives a 544 by 362
            // text box at left 68 and top 60.
            double[] terrainWeights = AppStorage.getTerrainWeights(backgroundResource);

            params = new RelativeLayout.LayoutParams((int) (shareBitmapSize[0] * terrainWeights[TEXT_WIDTH_PERCENT]), (int) (shareBitmapSize[1] * terrainWeights[TEXT_HEIGHT_PERCENT]));

            params.setMargins((int) (shareBitmapSize[0] * terrainWeights[TEXT_LEFT_PERCENT]), (int) (shareBitmapSize[1] * terrainWeights[TEXT_TOP_PERCENT]), 0, 0);

            overlayTextView.setLayoutParams(params);

            overlayTextView.setText(text);
            overlayTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            overlayTextView.setTextColor(Color.rgb(43, 43, 43));
            overlayTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/blkchcry.TTF"));
            overlayTextView.setGravity(Gravity.CENTER);

            // Auto-sizing from 1 to 80 in steps of 1 shrinks long share text to fit the box.
            overlayTextView.setAutoSizeTextTypeUniformWithConfiguration(1, 80, 1, 1);

            imageContainer.addView(overlayTextView);

            // Must come after both addView calls, so the listener renders the finished composition
            // and not a half-built one.
            imageReady = true;

            slowProgressBar.setVisibility(View.GONE);
        } catch (Exception ex) {
            ex.printStackTrace();

            showShareError();
        }
    }

    /**
     * Posts to the main looper, so it can be called from any thread. The dialog cannot be
     * cancelled by tapping outside, and its OK button finishes the activity.
     */
    public void showShareError() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(ShareActivity.this);
                builder.setTitle("Error");
                builder.setMessage("There was a problem generating the share image. Please try again later.")
                        .setCancelable(false)
                        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                                finish();
                            }
                        });

                final AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Created each time the share runnable builds a chooser. The dialog's click listener reads the
     * picked ResolveInfo from it.
     */
    ShareAppChooserAdapter shareAdapter;

    /**
     * Request code passed to startActivityForResult and matched in onActivityResult.
     */
    private final int LAUNCH_SECOND_ACTIVITY = 531;

    /**
     * True from the moment a chooser item launches an app until onActivityResult finishes handling
     * the result.
     */
    boolean pendingShare = false;

    /**
     * Counts any return from the share target, whatever its resultCode, toward the share
     * achievement, and logs a share event with an empty bundle.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Check which request we're responding to
        if (requestCode == LAUNCH_SECOND_ACTIVITY) {
            Achievement shareAchievement = AchievementManager.resolveAchievement(AppStorage.getDatabase(getApplicationContext()), AchievementManager.shareAchievement, "shareAmount");

            AchievementManager.incrementProgress(getApplicationContext(), shareAchievement, new AchievementManager.AchievementCallback() {
                @Override
                public void onUnlocked(Achievement achievement) {
                    // pendingShare is cleared at the end of this method, so the unlock popup
                    // appears only if the callback runs while it is still true.
                    if (pendingShare) {
                        showAchievement((ViewGroup) findViewById(R.id.rootView), achievement, null, AppStorage.getDatabase(getApplicationContext()));
                    }
                }
            });

            Bundle bundle = new Bundle();

            StatsReporter.getAnalytics(getApplicationContext()).logEvent("share", bundle);

            pendingShare = false;
        }
    }

    /**
     * Runs in place of recreation when the activity handles the configuration change itself. It
     * clears the root and rebuilds with isUpdate true, which shows the stored shareBitmap and
     * starts no new load.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        ViewGroup rootView = (RelativeLayout) findViewById(R.id.rootView);

        rootView.removeAllViews();

        buildLayout(true);
    }

    /**
     * The first build creates imageContainer and starts the image load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        buildLayout(false);
    }

    /**
     * Set from the intent extras in buildLayout. ShareImageTarget checks achievement first to
     * choose which runnable to post.
     */
    Achievement achievement;
    Walk walk;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * resumed is set before super.onResume; ShareImageTarget retries a failed load only when it is
     * true.
     */
    @Override
    protected void onResume() {
        resumed = true;
        super.onResume();
    }
}
