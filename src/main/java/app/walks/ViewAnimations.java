/*
 * Static helpers for view animations: alpha fades, pulse and bounce effects that block input while
 * they run, loosening clipping on ancestor layouts, and moving a guide view between screen
 * rectangles with aspect-fit scaling. The pulse and bounce effects use the YoYo library. Loosening
 * clipping lets an animated view draw past its own bounds. None of the helpers keep state: callers
 * pass any earlier Animator to cancel and Runnables to run when an animation finishes.
 */
package app.walks;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;

import androidx.core.view.ViewCompat;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

public class ViewAnimations {

    /**
     * Hides the view at once and attaches a 350 ms accelerating alpha animation from 1 to 0.
     * setAnimation attaches the animation instead of starting it, so postV runs only after the
     * view system plays it through to the end.
     */
    public static void fadeOut(View v, final Runnable postV) {
        v.setVisibility(View.INVISIBLE);
        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setDuration(350);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                if(postV != null)
                    postV.run();
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
        AnimationSet animation = new AnimationSet(false);
        animation.addAnimation(fadeOut);
        v.setAnimation(animation);
    }

    /**
     * Works like fadeOut but with a decelerating alpha from 0 to 1 over 350 ms, the same attach
     * step and the same end callback.
     */
    public static void fadeIn(View v, final Runnable postV) {
        v.setVisibility(View.INVISIBLE);
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(350);

        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                if(postV != null)
                    postV.run();
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });

        AnimationSet animation = new AnimationSet(false);
        animation.addAnimation(fadeIn);
        v.setAnimation(animation);

    }

    public static void pulse(final View v, final Runnable postV) {
        // The disable is posted to the main looper, so it takes effect on the UI thread after the
        // current message, which may be after the pulse has started.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                v.setEnabled(false);
            }
        });

        // Raises elevation to 5 so the scaled view draws above siblings with lower elevation.
        ViewCompat.setElevation(v, 5);

        // Plays one 250 ms pulse; postV and re-enabling run on both cancel and end.
        YoYo.with(Techniques.Pulse)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) { }
                    @Override
                    public void onAnimationRepeat(Animator animation) { }
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        if(postV != null)
                            postV.run();
                        v.setEnabled(true);
                    }
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if(postV != null)
                            postV.run();
                        v.setEnabled(true);
                    }

                })
                .duration(250)
                .repeat(0)
                .playOn(v);
    }

    /**
     * Bounces in 1500 ms cycles with 999 repeats and keeps the view disabled from start until the
     * run ends or is cancelled; then runs at that point.
     */
    public static void bounce(View v, final Runnable then) {
        ViewCompat.setElevation(v, 5);

        YoYo.with(Techniques.Bounce)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        v.setEnabled(false);
                    }
                    @Override
                    public void onAnimationRepeat(Animator animation) { }
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        if(then != null)
                            then.run();
                        v.setEnabled(true);
                    }
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if(then != null)
                            then.run();
                        v.setEnabled(true);
                    }

                })
                .duration(1500)
                .repeat(999)
                .playOn(v);
    }

    /**
     * Turns off child clipping and padding clipping on every ancestor ViewGroup, climbing until
     * the parent is null or not a ViewGroup.
     */
    public static void disableClipToAncestors(View from) {
        View v = from;
        ViewParent p = v.getParent();
        while(p != null && p instanceof ViewGroup) {
            // This cast matches p, which was just read from the same view.
            ViewGroup parent = (ViewGroup) v.getParent();
            parent.setClipChildren(false);
            parent.setClipToPadding(false);
            v = parent;
            p = v.getParent();
        }
    }

    /**
     * levels counts the view itself, so levels 3 changes the parent and the grandparent, and
     * levels of 1 or less changes nothing.
     */
    public static void disableClipToLevels(View from, int levels) {
        View v = from;
        ViewParent p = v.getParent();
        int i = 1;
        while((p != null && p instanceof ViewGroup) && i < levels) {
            ViewGroup parent = (ViewGroup) v.getParent();
            parent.setClipChildren(false);
            parent.setClipToPadding(false);
            v = parent;
            p = v.getParent();
            i++;
        }
    }

    /**
     * Moves and scales guideView over positionToFill after that rect is grown, about its centre,
     * to targetPosition's aspect ratio. positionToFill is changed in place, so callers see the
     * expanded bounds. whenDone must not be null.
     */
    public static void animateViewToRect(Animator anim, View guideView, Rect positionToFill, Rect targetPosition, int duration, final Runnable whenDone) {
        if(anim != null)
            anim.cancel();
        guideView.getGlobalVisibleRect(new Rect());
        float scale = 1f;
        // Compares width-to-height ratios. positionToFill 200x100 (ratio 2) and target 100x100
        // (ratio 1) take the else branch: scale is 200/100 = 2 and yOffset is (2*100 - 100)/2 =
        // 50, so the rect grows to 200x200, extending 50 up and 50 down.
        float scaledTargetWidth = (float) targetPosition.width() / (float) targetPosition.height();
        float scaledOriginalWidth = (float) positionToFill.width() / (float) positionToFill.height();
        if (scaledTargetWidth > scaledOriginalWidth) {
            // If the target is proportionally wider than the original view.
            scale = (float) positionToFill.height() / (float) targetPosition.height();
            float xOffset = ((scale * (float) targetPosition.width()) - (float) positionToFill.width()) / 2;
            // Rect fields are ints, so the compound assignment truncates the float offset.
            positionToFill.left -= xOffset;
            positionToFill.right += xOffset;
        } else {
            // If the target is proportionally taller than the original view.
            scale = (float) positionToFill.width() / (float) targetPosition.width();
            float yOffset = ((scale * (float) targetPosition.height()) - (float) positionToFill.height()) / 2;
            positionToFill.top -= yOffset;
            positionToFill.bottom += yOffset;
        }

        guideView.setVisibility(View.VISIBLE);
        // A top-left pivot makes the scaling grow from the view's X and Y, which are animated to
        // the rect's left and top.
        guideView.setPivotX(0);
        guideView.setPivotY(0);

        AnimatorSet set = new AnimatorSet();
        set.play(ObjectAnimator.ofFloat(guideView, View.X, positionToFill.left))
                .with(ObjectAnimator.ofFloat(guideView, View.Y, positionToFill.top))
                .with(ObjectAnimator.ofFloat(guideView, View.SCALE_X, scale))
                .with(ObjectAnimator.ofFloat(guideView, View.SCALE_Y, scale));
        set.setDuration(duration);
        set.setInterpolator(new DecelerateInterpolator());
        // A cancelled AnimatorSet reports both cancel and end to its listeners, so whenDone has to
        // cope with running twice.
        set.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationCancel(Animator animation) {
                whenDone.run();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                whenDone.run();
            }
        });
        set.start();


    }

    /**
     * guideView starts scaled and placed over from, after from is stretched to to's aspect ratio,
     * and settles at to's left and top at scale 1. from is changed in place.
     */
    public static void animateViewBetweenRects(Animator anim, View guideView, Rect from, Rect to, int duration, final Runnable whenDone) {
        if(anim != null)
            anim.cancel();

        Rect rect = new Rect();
        guideView.getGlobalVisibleRect(rect);

        float scale = 1f;
        float scaledTargetWidth = (float) to.width() / (float) to.height();
        float scaledOriginalWidth = (float) from.width() / (float) from.height();
        // With from 100x50 and to 200x200, ratio 1 is not above 2, so scale is 100/200 = 0.5 and
        // yOffset is (0.5*200 - 50)/2 = 25. from becomes 100x100, and the animation starts at half
        // scale.
        if (scaledTargetWidth > scaledOriginalWidth) {
            // If the target is proportionally wider than the original view.
            scale = (float) from.height() / (float) to.height();
            float xOffset = ((scale * (float) to.width()) - (float) from.width()) / 2;
            from.left -= xOffset;
            from.right += xOffset;
        } else {
            // If the target is proportionally taller than the original view.
            scale = (float) from.width() / (float) to.width();
            float yOffset = ((scale * (float) to.height()) - (float) from.height()) / 2;
            from.top -= yOffset;
            from.bottom += yOffset;
        }


        guideView.setVisibility(View.VISIBLE);
        guideView.setPivotX(0);
        guideView.setPivotY(0);

        AnimatorSet set = new AnimatorSet();
        set.play(ObjectAnimator.ofFloat(guideView, View.X, from.left, to.left))
                .with(ObjectAnimator.ofFloat(guideView, View.Y, from.top, to.top))
                .with(ObjectAnimator.ofFloat(guideView, View.SCALE_X, scale, 1))
                .with(ObjectAnimator.ofFloat(guideView, View.SCALE_Y, scale, 1));
        set.setDuration(duration);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationCancel(Animator animation) {
                whenDone.run();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                whenDone.run();
            }
        });
        set.start();


    }

}
