/*
 * Decodes drawable resources through Glide into bitmaps sized for the current screen and puts them
 * on views. computeSizes fills the shared static sizes map with a target width and height for each
 * drawable id, derived from the screen or from given dimensions. applyDrawable first sets the
 * resource directly, then looks for a cached bitmap in the shared bitmaps map. When none is
 * cached, it reads sizes (computing them first if the id is missing) and starts a load through
 * loadBitmap; on arrival the bitmap is stored and applyDrawable runs again to apply it. Two ids
 * build a pressed and normal state background, one id sets an image or background, and idForName
 * hands out ids for names.
 */
package com.alnedor.walktoandroid;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.util.HashMap;

import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;

import com.bumptech.glide.request.transition.Transition;

import com.bumptech.glide.RequestBuilder;

/**
 * The Glide module subclass keeps no instance state; every member here is static and shared by all
 * callers.
 */
public class MyGlideApp extends com.bumptech.glide.module.AppGlideModule
{

	/**
	 * Target size in pixels for each drawable id, x as width and y as height; computeSizes fills
	 * it and applyDrawable reads it to get the override dimensions for each load.
	 */
	public static HashMap<Integer, Point> sizes = new HashMap<>();
	/**
	 * Bitmap cache keyed by drawable id; a failed load stores null, which later lookups treat the
	 * same as an absent entry, so the load is requested again.
	 */
	public static HashMap<Integer, Bitmap> bitmaps = new HashMap<>();
	/**
	 * Only loadBitmapInto increments this; its onDone fires once the running total reaches the
	 * number of entries in sizes.
	 */
	public static int loadedCount = 0;


	/**
	 * Follows the chain of base contexts from c until it meets an Activity; returns null when c is
	 * null, is not a ContextWrapper, or the chain ends without one.
	 */
	public static Activity findActivity(Context c ) {
		Context context = c;
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity) {
				return (Activity)context;
			}
			context = ((ContextWrapper)context).getBaseContext();
		}

		return null;
	}

	/**
	 * Remembers the id drawn for each name so idForName returns the same id for that name on every
	 * call.
	 */
	public static HashMap<String, Integer> idsByName = new HashMap<>();

	/**
	 * Receives a decoded bitmap together with the id, view and runnable that were passed to
	 * loadBitmap, so one listener can serve several loads.
	 */
	public interface BitmapReadyListener {
		public void onBitmapReady(Bitmap bitmap, int resourceId, View view, Runnable onLoaded);
	}

	/**
	 * Starts an asynchronous Glide decode of resourceId that fits within width by height and
	 * bypasses Glide's memory cache; the override dimensions set the decode size. The result goes
	 * only to listener, or into bitmaps as null on failure.
	 */
	private static void loadBitmap(Context context, int width, int height, int resourceId, BitmapReadyListener listener, View target, Runnable onLoaded) {

		RequestOptions options = new RequestOptions().fitCenter().override(width,height ).skipMemoryCache(true);
		if (resourceId == R.drawable.design_password_eye) {
			Log.w("", "");
		}
		RequestBuilder<Bitmap> request = com.bumptech.glide.Glide.with(context).asBitmap().load(resourceId).apply(options);

		// Full-screen background images
		if (resourceId == R.drawable.main_menu_bg ||
			resourceId == R.drawable.dragon_mountain_graphic ||
			resourceId == R.drawable.purple_background ||
			resourceId == R.drawable.cream_bg ||
			resourceId == R.drawable.main_menu_bg_landscape ||
			resourceId == R.drawable.dragon_mountain_graphic_landscape ||
			resourceId == R.drawable.purple_background_landscape ||
			resourceId == R.drawable.cream_bg_landscape
		) {
			// centerCrop replaces the fitCenter set above, so full-screen backgrounds fill the
			// whole override box and are cropped rather than letterboxed.
			request = request.centerCrop();
		}

		request.into(new Target<Bitmap>() {
			@Override
			public void onStart() {

			}

			@Override
			public void getSize(SizeReadyCallback callback) {

			}

			@Override
			public void removeCallback(SizeReadyCallback callback) {

			}

			@Override
			public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
				if (listener != null)
					listener.onBitmapReady( resource, resourceId, target, onLoaded );
			}

			@Override
			public void onLoadStarted(Drawable placeholder) {

			}

			@Override
			public void onStop() {

			}

			@Override
			public void onLoadCleared(Drawable ph) {

			}

			@Override
			public void onLoadFailed(Drawable errorDrawable) {
				// Storing null makes the id look unloaded to applyDrawable, so a later call
				// requests it again.
				bitmaps.put(resourceId, null);
			}

			@Override
			public com.bumptech.glide.request.Request getRequest() {
				return null;
			}

			@Override
			public void onDestroy() {

			}

			@Override
			public void setRequest(com.bumptech.glide.request.Request request) {

			}
		});

	}

	/**
	 * Fills sizes for every known drawable from a screen of width by height pixels; a zero in
	 * either dimension falls back to the display metrics of the Activity found from context.
	 * Background ids get the shape of their orientation: on a landscape screen the portrait ids
	 * receive swapped dimensions, and the reverse on a portrait screen.
	 */
	public static void computeSizes(Context context, int width, int height) {
		if (width == 0 || height == 0) {
			Activity activity = findActivity( context );
			DisplayMetrics displaymetrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			height = displaymetrics.heightPixels;
			width = displaymetrics.widthPixels;
		}

		Point out = new Point(width,height);
		boolean landscape = width > height;
		// density turns the dp-based sizes below into pixels; for example, 120 dp at density 2.75
		// gives 330 px.
		float scale = context.getApplicationContext().getResources().getDisplayMetrics().density;



		if (landscape) {
			//Large
			sizes.put(R.drawable.main_menu_bg, new Point(out.y, out.x));
			// In landscape the width is the long side, so a 1920x1080 screen gives (1080, 1192)
			// here, the same as the portrait case.
			sizes.put(R.drawable.dragon_mountain_graphic, new Point(out.y, (int) (width / 1.61)));
			sizes.put(R.drawable.purple_background, new Point(out.y, out.x));
			sizes.put(R.drawable.cream_bg, new Point(out.y, out.x));

			//Landscape
			sizes.put(R.drawable.main_menu_bg_landscape, new Point(out.x, out.y));
			// Half the width by five sixths of the height; 1920x1080 gives (960, 900).
			sizes.put(R.drawable.dragon_mountain_graphic_landscape,  new Point(width/2, height - (height / 6) ));
			sizes.put(R.drawable.purple_background_landscape, new Point(out.x, out.y));
			sizes.put(R.drawable.cream_bg_landscape, new Point(out.x, out.y));
		}
		else {
			//Large
			sizes.put(R.drawable.main_menu_bg, new Point(out.x, out.y));
			// The height divided by 1.61 sets the graphic's height; 1080x1920 gives (1080, 1192).
			sizes.put(R.drawable.dragon_mountain_graphic, new Point(out.x, (int) (height / 1.61)));
			sizes.put(R.drawable.purple_background, new Point(out.x, out.y));
			sizes.put(R.drawable.cream_bg, new Point(out.x, out.y));

			//Landscape
			sizes.put(R.drawable.main_menu_bg_landscape, new Point(out.y, out.x));
			// This uses the other axes than the landscape branch, so the id gets the same size in
			// either orientation: 1080x1920 also gives (960, 900).
			sizes.put(R.drawable.dragon_mountain_graphic_landscape,  new Point(height/2, width - (width / 6)));
			sizes.put(R.drawable.purple_background_landscape, new Point(out.y, out.x));
			sizes.put(R.drawable.cream_bg_landscape, new Point(out.y, out.x));
		}




		// A margin of one forty-fifth of the width comes off each side of the pop-ups; a width of
		// 1080 gives a margin of 24 and an inner width of 1032.
		int popUpMargin = out.x / 45;

		Double achievementMultiplier = 1.17;
		Double multiplier = 0.47;
		// The height is the inner width times 1.17, truncated, then times 0.47, truncated again:
		// 1032 gives 1207 and then 567.
		sizes.put(R.drawable.achievment_pop_up_standard, new Point(out.x - ( popUpMargin + popUpMargin ), (int) ( (int) ((out.x - ( popUpMargin + popUpMargin ))*achievementMultiplier)*multiplier)   )  );
		sizes.put(R.drawable.achievment_pop_up_heroic, new Point( out.x - ( popUpMargin + popUpMargin ), (int) ( (int) ((out.x - ( popUpMargin + popUpMargin ))*achievementMultiplier)*multiplier)  ));
		sizes.put(R.drawable.heroic_achievment_border,  new Point(out.x - ( popUpMargin + popUpMargin ), (int) (120f*scale)    ));
		sizes.put(R.drawable.heroic_achievment_border_locked,  new Point(out.x - ( popUpMargin + popUpMargin ), (int) (120f*scale)    ));

		// This is the width minus two margins of width/15. At 1080, innerWidth = 936 and
		// distance = 243 - 18 = 225.
		int innerWidth = width - ((width/15)*2);
		double mult = 0.26;
		double middleMult = 0.02;
		int distance = (int) (innerWidth*mult) - (int) (innerWidth*middleMult);

		sizes.put(R.drawable.explorer_shop_blob, new Point( (int) (height*.15) , (int) (height*.15)  ));
		sizes.put(R.drawable.download_button, new Point( distance , distance   ));
		sizes.put(R.drawable.download_button_no_border_no_bg, new Point( distance ,  distance  ));
		sizes.put(R.drawable.main_menu_walk_button, new Point( (int) (height*.21) ,  (int) (height*.21)  ));
		sizes.put(R.drawable.enlarge_button, new Point( width / 5 , width / 5  ));
		sizes.put(R.drawable.audio_icon, new Point( width / 5 , width / 5  ));
		sizes.put(R.drawable.audio_button, new Point( width / 5 , width / 5  ));
		sizes.put(R.drawable.audio_icon_black, new Point( width / 5 , width / 5  ));
		sizes.put(R.drawable.share_button, new Point( width / 5 , width / 5  ));
		sizes.put(R.drawable.shop_tick, new Point( ((int) (80f*scale)) , ((int) (80f*scale))  ));
		sizes.put(R.drawable.add_walks_button, new Point( height/10 , height/10  ));
		sizes.put(R.drawable.pay_button, new Point( width/4 , width/4  ));
		sizes.put(R.drawable.settings_button, new Point( width/10 , width/10  ));
		sizes.put(R.drawable.back_button,new Point( width/10 , width/10  ));
		sizes.put(R.drawable.help_button,new Point( width/10 , width/10  ));
		// width/10 is divided as integers before the 1.3 scale; 1080 gives 108 and then 140.
		sizes.put(R.drawable.story_list_button,new Point( ((int) (width/10*1.3)) , ((int) (width/10*1.3))  ));
		sizes.put(R.drawable.drop_down_chevron,new Point( ((int) (width/10*1.3)) , ((int) (width/10*1.3))  ));
		sizes.put(R.drawable.refresh_button,new Point( width/10 , width/10  ));
		sizes.put(R.drawable.info_button,new Point( width/10 , width/10  ));
		sizes.put(R.drawable.drop_down_cheevo,new Point( width/10 , width/10  ));
		sizes.put(R.drawable.drop_down_profile,new Point( width/10 , width/10  ));
		sizes.put(R.drawable.story_back_button, new Point( (int) (35*scale) , (int) (35*scale)  ));
		sizes.put(R.drawable.story_forward_button, new Point( (int) (35*scale) , (int) (35*scale)  ));
		// A fifth of the width wide and a third of that tall; 1080 gives (216, 72).
		sizes.put(R.drawable.diamond_line,new Point((int) (width * .2) , (int) (width * .2) / 3 ));
		sizes.put(R.drawable.diamond_line_black,new Point((int) (width * .2) , (int) (width * .2) / 3 ));
		sizes.put(R.drawable.profile_icon,new Point((int) (height * .17) , (int) (height * .17) ));
		sizes.put(R.drawable.squiggly ,new Point((int) (height * .17) , (int) (height * .17) ));
		sizes.put(R.drawable.achievement_button ,new Point((int) (height*.15) , (int) (height*.15) ));
		sizes.put(R.drawable.sub_pop_up ,new Point((int) (400f*scale) , (int) (388 * scale) ));
		// Full width less 6 dp, with a height of 0.54 of that; width 1080 at density 3 gives
		// (1062, 573).
		sizes.put(R.drawable.shop_dragon,new Point(width-(int)(6f*scale), (int) ((width-(int)(6f*scale)) * .54)));
	}

	/**
	 * Picks a random id from 1000 to 1999 and draws again while bitmaps already holds a non-null
	 * bitmap for it or idForName has already handed it out.
	 */
	public static int generateUniqueId() {
		int id = (int) (Math.random() * 1000.0) + 1000;
		if (bitmaps.get(id) == null && !idsByName.containsValue(id))
			return id;
		else
			return generateUniqueId();
	}
	/**
	 * Returns the id already stored for name, or draws a fresh one with generateUniqueId and
	 * stores it.
	 */
	public static int idForName(String name) {

		if (idsByName.get(name)  == null) {
			int id = generateUniqueId();
			idsByName.put(name, id);
			return id;
		}
		else {
			return idsByName.get(name);
		}
	}


	/**
	 * Loads resourceId into target instead of bitmaps and counts each delivered bitmap in
	 * loadedCount. onDone runs on every delivery once that count reaches the number of sized ids,
	 * not just the first; failed loads are not counted.
	 */
	public static void loadBitmapInto(HashMap<Integer, Bitmap> target, Context context, int width, int height, int resourceId, Runnable onDone) {

		loadBitmap(context, width,height,resourceId, new BitmapReadyListener() {
			@Override
			public void onBitmapReady(Bitmap bitmap, int resourceId, View view, Runnable onLoaded) {
				target.put(resourceId, bitmap);
				loadedCount++;
				if (loadedCount >= sizes.size()) {
					if (onDone != null)
						onDone.run();
				}
			}
		}, null, null);
	}

	/**
	 * One id gives a plain image or background; two ids mean pressed first and normal second,
	 * combined into a StateListDrawable. The resource is set directly first so the view shows
	 * something at once, and the same state is then rebuilt from bitmaps decoded at computeSizes
	 * sizes, loading any that are missing.
	 */
	public static void applyDrawable(View target, int... resourceId) {
		if (resourceId.length == 1) {
			// Exceptions from the direct set are swallowed so the bitmap path below still runs.
			try {
				if (target instanceof ImageView) {
					((ImageView)target).setImageResource(resourceId[0]);
				}
				else {
					target.setBackgroundResource(resourceId[0]);
				}
			} catch (Exception e) {

			}
		}
		else if (resourceId.length == 2) {
			try {
				Context context = target.getContext();
				Drawable pressedDrawable = context.getResources().getDrawable(resourceId[0]);
				Drawable unpressedDrawable = context.getResources().getDrawable(resourceId[1]);
				pressedDrawable = androidx.core.graphics.drawable.DrawableCompat.wrap(pressedDrawable);
				unpressedDrawable = androidx.core.graphics.drawable.DrawableCompat.wrap(unpressedDrawable);
				StateListDrawable states = new StateListDrawable();
				// Pressed is added before enabled because a StateListDrawable picks the first
				// state that matches, and a pressed button is also enabled.
				states.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
				states.addState(new int[]{android.R.attr.state_enabled}, unpressedDrawable);
				target.setBackground(states);
			} catch (Exception e) {

			}
		}

		// Shared by the loads below: it caches each bitmap, then runs onLoaded if one is given,
		// which reapplies both ids; otherwise it reapplies loadedId alone as a single-id call.
		BitmapReadyListener listener = new BitmapReadyListener() {
			@Override
			public void onBitmapReady(Bitmap bitmap, int loadedId, View view, Runnable onLoaded) {
				bitmaps.put(loadedId, bitmap);
				if (onLoaded != null) {
					onLoaded.run();
				}
				else
					MyGlideApp.applyDrawable(target, loadedId);
			}
		};
		if (resourceId.length > 1) {
			StateListDrawable states = new StateListDrawable();
			// bitmaps.get returns null for an unloaded id, which gives a BitmapDrawable with no
			// bitmap; the check below looks for that.
			BitmapDrawable unpressedDrawable = new BitmapDrawable(target.getResources(), bitmaps.get(resourceId[1]));
			BitmapDrawable pressedDrawable = new BitmapDrawable(target.getResources(), bitmaps.get(resourceId[0]));


			// A missing or recycled bitmap for either id sends the call through loading, and the
			// state background is replaced only once both are present.
			if (pressedDrawable.getBitmap() == null || pressedDrawable.getBitmap().isRecycled() || unpressedDrawable.getBitmap() == null || unpressedDrawable.getBitmap().isRecycled()) {
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						// This runs after each load started below, so both ids get reapplied once
						// per loaded bitmap.
						applyDrawable(target, resourceId);
					}
				};
				if (sizes.get(resourceId[0]) == null || sizes.get(resourceId[1]) == null) {
					try {
						computeSizes(target.getContext(), 0, 0);
					}
					catch (Exception e) {

					}
				}

				// Only the missing bitmaps are loaded, and the states are set by the rerun that
				// finds both cached.
				if (pressedDrawable.getBitmap() == null || pressedDrawable.getBitmap().isRecycled())
					loadBitmap(target.getContext(), sizes.get(resourceId[0]).x, sizes.get(resourceId[0]).y, resourceId[0], listener, target, runnable);
				if (unpressedDrawable.getBitmap() == null || unpressedDrawable.getBitmap().isRecycled())
					loadBitmap(target.getContext(), sizes.get(resourceId[1]).x, sizes.get(resourceId[1]).y, resourceId[1], listener, target, runnable);
			}

			else {

				states.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
				states.addState(new int[]{android.R.attr.state_enabled}, unpressedDrawable);

				target.setBackground(states);
			}



		}
		else {
			// With one id, the cached bitmap replaces the resource that was set directly above.
			BitmapDrawable unpressedDrawable = new BitmapDrawable(target.getResources(), bitmaps.get(resourceId[0]));
			if (unpressedDrawable.getBitmap() == null || unpressedDrawable.getBitmap().isRecycled()) {
				if (sizes.get(resourceId[0]) == null) {
					try {
						computeSizes(target.getContext(), 0, 0);
					}
					catch (Exception e) {

					}
				}
				try {
					// No view or runnable is passed, so the listener reapplies just this id to
					// target once the bitmap arrives; any exception here, including a missing
					// size, is swallowed.
					loadBitmap(target.getContext(), sizes.get(resourceId[0]).x, sizes.get(resourceId[0]).y, resourceId[0], listener, null, null);
				}
				catch (Exception e) {

				}

			}

			else {
				// An ImageView takes the bitmap as its image, matching the setImageResource call
				// above; any other view takes it as its background.
				if (target instanceof ImageView)
					((ImageView)target).setImageDrawable(unpressedDrawable);
				else
					target.setBackground(unpressedDrawable);
			}


		}
	}


}
