/*
 * Helpers for the UI: they map an item to its drawable through a resource lookup built from the
 * item's name, run alpha fade-in and fade-out animations on views with an optional completion
 * callback, and cross-fade a ring background to show whether a displayed count rose or fell.
 * fadeIn makes the view visible before it animates. fadeOut hides the view, as INVISIBLE so it
 * keeps its layout space, only when its animation ends.
 */
package com.ixvavik.factory.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import com.ixvavik.factory.R;
import com.ixvavik.factory.items.Item;

import java.util.Locale;

public class UtilUI {
	public static final int ANIMATION_INFLATE_CHILD_DELAY_MS = 75;
	public static final int ANIMATION_LIST_LAYOUT_DURATION_MS = 150;
	public static final int ANIMATION_ANNOUNCE_FADE_MS = 500;
	public static final int ANIMATION_MISC_FADE_MS = 100;
	public static final int ANIMATION_ITEM_IMAGE_FADE_MS = 300;
	public static final int VALUE_CHANGE_ANIMATION_TIME_MS = 1000;
	
	/**
	 * Called from the animation's onAnimationEnd, so it runs once the fade has finished.
	 */
	public static interface OnAnimationCompleteListener{
		public void onAnimationComplete();
	}
	
	/**
	 * The name is lowercased with Locale.US so the device locale cannot change the letters, then
	 * spaces and hyphens become underscores and colons are dropped; e.g. "Iron Ore: Raw" becomes
	 * "iron_ore_raw" and is looked up as drawable "item_image_iron_ore_raw".
	 */
	public static int getItemImageResID(Context context, Item item){
		Resources res = context.getResources();
		String nameConvert = item.getName().toLowerCase(Locale.US);
		nameConvert = nameConvert.replace(" ", "_").replace("-", "_").replace(":", "");
		int foundRes = res.getIdentifier("item_image_" + nameConvert, "drawable", context.getPackageName());
		// getIdentifier returns 0 when no such drawable exists, so unknown items get the
		// missing-icon image instead of an invalid id.
		if(foundRes <= 0){
			foundRes = R.drawable.item_icon_missing;
		}
		return foundRes;
	}
	
	public static void fadeIn(View view){
		fadeIn(view, ANIMATION_MISC_FADE_MS);
	}
	
	public static void fadeIn(View view, long duration){
		fadeIn(view, duration, null);
	}
	
	public static void fadeIn(final View view, long duration, final OnAnimationCompleteListener listener){
		// Set before the animation starts so a hidden view is actually drawn while its alpha
		// rises.
		view.setVisibility(View.VISIBLE);
		Animation animation = new AlphaAnimation(0F, 1F);
		animation.setInterpolator(new AccelerateInterpolator());
		animation.setDuration(duration);
		
		// The listener is attached only when a callback is given, because fade-in has no
		// end-of-animation work of its own.
		if(listener != null){
			animation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					listener.onAnimationComplete();
				}
			});
		}
		view.startAnimation(animation);
	}
	
	public static void fadeOut(View view){
		fadeOut(view, ANIMATION_MISC_FADE_MS, null);
	}
	
	public static void fadeOut(final View view, long duration, final OnAnimationCompleteListener listener){
		Animation animation = new AlphaAnimation(1F, 0F);
		animation.setInterpolator(new DecelerateInterpolator());
		animation.setDuration(duration);
		// Always attached, even without a callback, because this listener is what hides the view
		// at the end.
		animation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.INVISIBLE);
				// The callback runs after the view is already INVISIBLE, so it sees the final
				// state.
				if(listener != null){
					listener.onAnimationComplete();
				}
			}
		});
		view.startAnimation(animation);
	}
	
	/**
	 * The number view's current text is read as the old count, so this must run before that text
	 * is set to newCount, and the text must be blank or an integer or parseInt throws. If the
	 * counts are equal, nothing happens.
	 */
	public static void handleRingAnimation(SmartTextView numberView, View ringView, int newCount){
		if(numberView.getText().toString().equals("")){
			//If the text of this field is blank, we know there was previously no ring
			TransitionDrawable transition = (TransitionDrawable)ringView.getBackground();
			transition.setCrossFadeEnabled(true);
			transition.startTransition(1);
		}else{
			int oldCount = Integer.parseInt(numberView.getText().toString());
			if(newCount > oldCount){
				ringView.setBackgroundResource(R.drawable.transition_ring_green);
				TransitionDrawable transition = (TransitionDrawable)ringView.getBackground();
				transition.setCrossFadeEnabled(true);
				// A fresh background starts on its first layer, and the reset makes the cross-fade
				// always run from there. A rise fades to green over 1000 ms and a fall fades to
				// red over 500 ms.
				transition.resetTransition();
				transition.startTransition(VALUE_CHANGE_ANIMATION_TIME_MS);
			}else if(newCount < oldCount){
				ringView.setBackgroundResource(R.drawable.transition_ring_red);
				TransitionDrawable transition = (TransitionDrawable)ringView.getBackground();
				transition.setCrossFadeEnabled(true);
				transition.resetTransition();
				transition.startTransition(UtilUI.ANIMATION_ANNOUNCE_FADE_MS);
			}
		}
	}
}
