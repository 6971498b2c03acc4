/*
 * Builds the manufacturing tab as a grid of product cards grouped under one header per product
 * type, with the cards added on a staggered timer after the view is created. Each card's click
 * listeners post build and pin events to the factory, show or hide an ingredients panel, and send
 * analytics hits. Each card also gets a subscriber, registered with the factory for the product,
 * the builder for its type and each ingredient item. The subscriber's onChange refreshes the
 * card's text, build label, builder-target icon and pin state. mHeaderMap lets the subscriber
 * refresh the unlocked/total count on its type's header.
 */
package com.ixvavik.factory;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.NestedScrollView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixvavik.factory.core.ErrorCode;
import com.ixvavik.factory.core.Factory;
import com.ixvavik.factory.core.Util;
import com.ixvavik.factory.events.EventBuild;
import com.ixvavik.factory.events.EventPin;
import com.ixvavik.factory.items.Buildable;
import com.ixvavik.factory.items.Ingredient;
import com.ixvavik.factory.items.Item;
import com.ixvavik.factory.items.ItemBuilder;
import com.ixvavik.factory.items.ItemProduct;
import com.ixvavik.factory.items.Subscribable;
import com.ixvavik.factory.items.Subscriber;
import com.ixvavik.factory.items.Subscriber.EventType;
import com.ixvavik.factory.items.SubscriptonUtil;
import com.ixvavik.factory.widgets.AsyncSetImage;
import com.ixvavik.factory.widgets.BuildBar;
import com.ixvavik.factory.widgets.ExpandingGridLayoutHeader;
import com.ixvavik.factory.widgets.FixedSizeImageView;
import com.ixvavik.factory.widgets.IngredientsLayout;
import com.ixvavik.factory.widgets.SmartTextView;
import com.ixvavik.factory.widgets.UtilUI;
import com.google.android.gms.analytics.HitBuilders;

import java.util.HashMap;

public class FragmentManufacturing extends TabFragment
{
	// data
	private HashMap<Integer, ExpandingGridLayoutHeader> mHeaderMap;
	
	public int getTabIndex()
	{
		return ActivityFactory.TAB_INDEX_MANUFACTURING;
	}
	
	public String getTutorialTitle()
	{
		return ActivityFactory.getStaticResources().getString(R.string.help_title_tutorial_2);
	}
	
	public String getTutorialText()
	{
		return ActivityFactory.getStaticResources().getString(R.string.help_text_tutorial_2);
	}
	
	public String getHelpTitle()
	{
		return ActivityFactory.getStaticResources().getString(R.string.help_title_manufacturing);
	}
	
	public String getHelpText()
	{
		return ActivityFactory.getStaticResources().getString(R.string.help_text_manufacturing);
	}
	
	/**
	 * The Handler is bound to the calling thread's looper, so child inflation runs on that thread
	 * 1250 ms later and the root view is returned empty. mHeaderMap is recreated here so each new
	 * view starts with no headers.
	 */
	@SuppressLint("UseSparseArrays")
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_manufacturing, container, false);

		// Update data
		mHeaderMap = new HashMap<Integer, ExpandingGridLayoutHeader>();

		//inflate children
		new Handler().postDelayed(new Runnable()
		{
			public void run()
			{
				inflateChildren(inflater);
			}
		}, 1250);

		// Return it
		return mRootView;
	}

	/**
	 * Walks the products in array order. A header is added at the end of the grid at once, while
	 * each card is inserted later at a precomputed index. Example with types [0,0,1] and step D:
	 * header0 is added and A goes to index 1 at D, B to index 2 at 2D, then header1 is added and C
	 * goes to index 4 at 4D. The result is header0, A, B, header1, C. This works because delays
	 * rise with the index, so cards arrive in order and each lands before the headers that follow
	 * it.
	 */
	public void inflateChildren(final LayoutInflater inflater)
	{
		final Handler handler = new Handler();
		final ItemProduct[] products = ActivityFactory.getFactory().getManagerManufacturing().getProducts();
		final ViewGroup contentRoot = (ViewGroup) mRootView.findViewById(R.id.grid_layout);

		// create the views
		int lastType = -1;
    int itemIndex = 0;
    for (int i = 0; i < products.length; ++i)
    {
			// Products of one type must be contiguous in the array. Otherwise the type gets a
			// second header and mHeaderMap keeps only the last one.
			if (products[i].getType() != lastType)
			{
				// insert the category header
				insertTypeHeader(inflater, contentRoot, products[i].getType());
				lastType = products[i].getType();

				// increment so there's enough room for the header
				++itemIndex;
			}

			// post a delayed inflation event for a staggered reveal
			final ItemProduct itemProduct = products[i];
			// The index is copied into a final local so each runnable keeps its own slot. Header
			// slots are counted too, so each header shifts both the index and the delay of every
			// later card.
			final int insertIndex = itemIndex;
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					inflateChild(itemProduct, inflater, contentRoot, insertIndex);
				}
			}, itemIndex * UtilUI.ANIMATION_INFLATE_CHILD_DELAY_MS);

			// increment the item count
			itemIndex++;
		}
  }

	/**
	 * Inflates one card and inserts it at insertIndex. insertIndex must not exceed the grid's
	 * current child count, which holds because earlier cards have already been inserted. Then
	 * binds the card's icon, listeners and accessibility text, and registers the card's
	 * subscriber.
	 */
	private void inflateChild(final ItemProduct item, final LayoutInflater inflater, final ViewGroup contentRoot, final int insertIndex)
	{
		// inflate the view
		final View view = inflater.inflate(R.layout.item_build, contentRoot, false);
		contentRoot.addView(view, insertIndex);

		// retail
		ImageView retail = (ImageView) view.findViewById(R.id.item_icon_money);
		retail.setVisibility(item.isRetail() ? View.VISIBLE : View.GONE);
		retail.setOnClickListener(new OnClickListener(){
			public void onClick(View v)
			{
				Toast.makeText(ActivityFactory.getActivity(), ActivityFactory.getStaticResources().getString(R.string.toast_retail), Toast.LENGTH_SHORT).show();
			}
		});
		
		// find the ingredients views
		final NestedScrollView ingredientsScroller = (NestedScrollView) view.findViewById(R.id.item_ingredients_scroll);
		final IngredientsLayout ingredientsList = (IngredientsLayout) view.findViewById(R.id.item_ingredients);
		ingredientsList.setProduct(item);
		// Populating the ingredients is posted rather than run inline, so it happens on a later
		// pass of the looper after the card is in the grid.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				ingredientsList.populateIngredients(inflater);
			}
		}, 1);
		
		// accessibility
		final ImageView iconView = (ImageView) view.findViewById(R.id.item_image_icon);
		final ImageView iconTargetView = (ImageView) view.findViewById(R.id.item_image_icon_target);
		final ImageView ingredientsButton = (ImageView) view.findViewById(R.id.item_button_ingredients);
		final ImageView pinButton = (ImageView) view.findViewById(R.id.item_pin);
		AccessibilityHelper.setDescription(ingredientsButton, R.string.accessibility_manufacturing_ingredients_show, item.getName());
		AccessibilityHelper.setDescription(pinButton, R.string.accessibility_manufacturing_pin, item.getName());
		
		// icon
		int imageIconRes = UtilUI.getItemImageResID(ActivityFactory.getStaticApplicationContext(), item);
		// A resource id of 0 means no image was found for the item, so the icon keeps whatever the
		// layout supplies.
		if (imageIconRes != 0)
		{
			new AsyncSetImage(iconView, imageIconRes).go();
		}
		
		// listeners
		final OnClickListener viewSwapListener = new OnClickListener()
		{
			public void onClick(View v)
			{
				// Toggles between the icon face and the ingredients panel. While the panel is
				// open, the icons are dimmed to 0.3 and the pin alpha is halved. Closing the panel
				// restores full icon alpha and doubles the pin alpha, so a pinned 0.8 goes 0.4 and
				// back to 0.8.
				if (ingredientsScroller.getVisibility() == View.VISIBLE)
				{
					// hide the ingredients
					ingredientsScroller.setVisibility(View.INVISIBLE);					
					iconView.setAlpha(1.0f);
					iconTargetView.setAlpha(1.0f);
					pinButton.setAlpha(pinButton.getAlpha() * 2.0f);
					ingredientsButton.setImageResource(R.drawable.button_icon_list);
					
					// accessibility
					AccessibilityHelper.setDescription(ingredientsButton, R.string.accessibility_manufacturing_ingredients_show, item.getName());
				}
				else
				{
					// send tracking event
					ActivityFactory.getTracker().send(new HitBuilders.EventBuilder().setCategory(ActivityFactory.ANALYTICS_CATEGORY_ITEMS).setAction("ingredients").setLabel(item.getName()).build());
					
					// show the ingredients
					ingredientsScroller.setVisibility(View.VISIBLE);
					iconView.setAlpha(0.3f);
					iconTargetView.setAlpha(0.3f);
					pinButton.setAlpha(pinButton.getAlpha() / 2.0f);
					ingredientsButton.setImageResource(R.drawable.button_icon_image);
					
					// update the ingredients
					ingredientsList.updateIngredientViews(true);
					
					// accessibility
					AccessibilityHelper.setDescription(ingredientsButton, R.string.accessibility_manufacturing_ingredients_hide, item.getName());
				}
				
				// play sound
				if (SettingsManager.playSounds())
				{
					SoundManager.playSound(SoundManager.SOUND_UI_TOUCH);
				}
			}
		};
		// Every build tap posts an EventBuild. The "built" hit is sent only when the current step
		// is one before the max, e.g. step 4 of 5.
		final OnClickListener buildListener = new OnClickListener()
		{
			public void onClick(View v)
			{
				// post the build event
				ActivityFactory.getFactory().postEvent(new EventBuild(item));
				
				// check to see if this is the final build
				if (item.getBuildStepCurrent() == item.getBuildStepMax() - 1)
				{
					// send the tracking event
					ActivityFactory.getTracker().send(new HitBuilders.EventBuilder().setCategory(ActivityFactory.ANALYTICS_CATEGORY_ITEMS).setAction("built").setLabel(item.getName()).build());
				}
			}
		};
		// While the ingredients panel is open, the pin button acts as a build tap instead of
		// toggling the pin.
		final OnClickListener pinListener = new OnClickListener()
		{
			public void onClick(View v)
			{
				if (ingredientsScroller.getVisibility() != View.VISIBLE)
				{
					if (SettingsManager.playSounds())
					{
						SoundManager.playSound(SoundManager.SOUND_UI_TOUCH);
					}
					ActivityFactory.getFactory().postEvent(new EventPin(item));
				}
				else
				{
					buildListener.onClick(v);
				}
			}
		};
		ingredientsButton.setOnClickListener(viewSwapListener);
		// Build taps are accepted on the main container, the ingredients list and the build bar,
		// so all three share the one build listener.
		view.findViewById(R.id.item_main_container).setOnClickListener(buildListener);
		AccessibilityHelper.setDescription(view.findViewById(R.id.item_main_container), R.string.accessibility_manufacturing_build, item.getName());
		pinButton.setOnClickListener(pinListener);
		ingredientsList.setOnClickListener(buildListener);
		BuildBar bar = ((BuildBar) view.findViewById(R.id.item_builder_bar));
		bar.setItem(item);
		bar.setOnClickListener(buildListener);
		AccessibilityHelper.setDescription(bar, R.string.accessibility_manufacturing_build, item.getName());
		
		// create the subscriber
		ManufacturingSubscriber subscriber = new ManufacturingSubscriber(view, item);

		// subscribe to data changes
		Factory factory = ActivityFactory.getFactory();
		// The product is subscribed for ADD through postEvent and for CHANGE through postEventUI.
		// The builder for its type is subscribed only under its target key, and each ingredient
		// item only for ADD.
		factory.postEvent(SubscriptonUtil.acquireEventSubscriber().set(item, subscriber, EventType.ADD));
		factory.postEventUI(SubscriptonUtil.acquireEventSubscriber().set(item, subscriber, EventType.CHANGE));
		// The builder is looked up by the id derived from the product's type and cast to
		// ItemBuilder.
		ItemBuilder builder = (ItemBuilder) ActivityFactory.getFactory().getManagerItems().getItemByID(ItemBuilder.getBuilderIdForType(item.getType()));
		factory.postEvent(SubscriptonUtil.acquireEventSubscriber().set(builder, subscriber, EventType.ADD));
		factory.postEventUI(SubscriptonUtil.acquireEventSubscriber().set(builder, subscriber, EventType.CHANGE, ItemBuilder.SUBSCRIBER_KEY_TARGET));
		for (Ingredient ingredient : item.getIngredients())
		{
			factory.postEvent(SubscriptonUtil.acquireEventSubscriber().set(ingredient.item, subscriber, EventType.ADD));			
		}
		
		// initial state
		view.setVisibility(item.isUnlocked() ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * The header label comes from a string array indexed by type, so type must be a valid index
	 * into label_item_types. The header is stored and its counts filled in before it is added to
	 * the grid.
	 */
	private void insertTypeHeader(LayoutInflater inflater, ViewGroup contentRoot, int type)
	{
		// inflate a view
		ExpandingGridLayoutHeader view = (ExpandingGridLayoutHeader) inflater.inflate(R.layout.item_grid_header, contentRoot, false);

		// update the view
		mHeaderMap.put(type, view);
		SmartTextView label = (SmartTextView) view.findViewById(R.id.label_grid_header);
		label.setTextIfNeeded(ActivityFactory.getStaticResources().getStringArray(R.array.label_item_types)[type]);
		updateTypeHeader(type);

		// insert the view
		contentRoot.addView(view);
	}
	
	/**
	 * Sets the header's counts to the number of unlocked products of this type and the total
	 * number of products of this type. The type must already have a header put in the map by
	 * insertTypeHeader.
	 */
	private void updateTypeHeader(int type)
	{
		ExpandingGridLayoutHeader header = mHeaderMap.get(type);
		header.updateCount(
			Util.countUnlocked(ActivityFactory.getFactory().getManagerManufacturing().getProducts(), type),
			Util.countType(ActivityFactory.getFactory().getManagerManufacturing().getProducts(), type));
	}
	
	// interface implementation
	private class ManufacturingSubscriber implements Subscriber
	{
		// data
		private final View mProductView;
		private final ItemProduct mProduct;
		private final SmartTextView mNameView;
		private final SmartTextView mValueView;
		private final SmartTextView mCountView;
		private final View mRingView;
		private final NestedScrollView mIngredientsScroller;
		private final IngredientsLayout mIngredientsList;
		private final BuildBar mBuildBarView;
		private final SmartTextView mBuildLabelView;
		private final FixedSizeImageView mBuildTargetView;
		private final FixedSizeImageView mPinView;
		
		// initialization
		public ManufacturingSubscriber(final View productView, final ItemProduct product)
		{
			// Looks up the card's child views once so that each onChange call reuses them instead
			// of searching the card again.
			mProductView = productView;
			mProduct = product;
			mNameView = (SmartTextView) mProductView.findViewById(R.id.item_text_name);
			mValueView = (SmartTextView) mProductView.findViewById(R.id.item_text_value);
			mCountView = (SmartTextView) mProductView.findViewById(R.id.item_text_count);
			mRingView = mProductView.findViewById(R.id.item_number_ring);
			mIngredientsScroller = (NestedScrollView) mProductView.findViewById(R.id.item_ingredients_scroll);
			mIngredientsList = (IngredientsLayout) mProductView.findViewById(R.id.item_ingredients);
			mBuildBarView = (BuildBar) mProductView.findViewById(R.id.item_builder_bar);
			mBuildLabelView = (SmartTextView) mProductView.findViewById(R.id.item_text_build);
			mBuildTargetView = (FixedSizeImageView) mProductView.findViewById(R.id.item_image_icon_target);
			mPinView = (FixedSizeImageView) mProductView.findViewById(R.id.item_pin);
		}
		
		// interface implementation
		public void onChange(Subscribable item, String key)
		{
			// product view changed
			if (key == null)
			{
				// A null key means a full refresh. This block runs only then, and every later
				// nullOrEquals check also passes for null.
				mNameView.setTextIfNeeded(mProduct.getName());
				SpannableString value = new SpannableString(NumberFormatter.formatCurrency(mProduct.getValue()));
				// The currency string is coloured green over its whole length.
				value.setSpan(new ForegroundColorSpan(ActivityFactory.getStaticResources().getColor(R.color.green)), 0, value.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				mValueView.setTextIfNeeded(value);
			}
			
			// unlocked changed
			if (SubscriptonUtil.nullOrEquals(Item.SUBSCRIBER_KEY_UNLOCKED, key))
			{
				// An unlock change shows or hides the card, then recounts its type's header so the
				// unlocked total stays current.
				mProductView.setVisibility(mProduct.isUnlocked() ? View.VISIBLE : View.GONE);
				updateTypeHeader(mProduct.getType());
			}

			// count changed
			if (SubscriptonUtil.nullOrEquals(Item.SUBSCRIBER_KEY_COUNT, key))
			{
				UtilUI.handleRingAnimation(mCountView, mRingView, mProduct.getCountDisplay());
				mCountView.setTextIfNeeded(String.format(ActivityFactory.FORMAT_BASIC_NUMBER, mProduct.getCountDisplay()));
				AccessibilityHelper.setDescription(mCountView,
					R.string.accessibility_count,
					mProduct.getName(),
					mProduct.getCountDisplay());
			}
			
			// updating build bar / ingredients
			if (key == null || item != mProduct || SubscriptonUtil.nullOrEquals(ItemProduct.SUBSCRIBER_KEY_BUILD_STEP, key))
			{
				// The ingredient views are refreshed on a full refresh, on any change from another
				// item (builder or ingredient) and on a build-step change. The flag passed is
				// whether the panel is currently showing.
				mIngredientsList.updateIngredientViews(mIngredientsScroller.getVisibility() == View.VISIBLE);
			}
			
			// build step changed
			if (SubscriptonUtil.nullOrEquals(ItemProduct.SUBSCRIBER_KEY_BUILD_STEP, key) || item != mProduct)
			{
				// invalidate the bar
				mBuildBarView.invalidate();
				
				// update the label
				int labelRes = R.string.label_build;
				// The build label starts as label_build and changes only for the complete,
				// missing-materials and item-max statuses. Any other status keeps the default.
				Buildable.BuildStatus buildStatus = mProduct.getBuildStatusNext();
				if (buildStatus == Buildable.BuildStatus.ITEM_COMPLETE)
				{
					labelRes = R.string.label_complete;
				}
				else if (buildStatus == Buildable.BuildStatus.MISSING_MATS)
				{
					labelRes = R.string.label_need_materials;
				}
				else if (buildStatus == Buildable.BuildStatus.ITEM_MAX)
				{
					labelRes = R.string.label_item_max;
				}
				mBuildLabelView.setTextIfNeeded(labelRes);
			}
			
			// target changed
			if (item instanceof ItemBuilder && ((ItemBuilder) item).getId() == ItemBuilder.getBuilderIdForType(mProduct.getType()) && SubscriptonUtil.nullOrEquals(ItemBuilder.SUBSCRIBER_KEY_TARGET, key))
			{
				// Handles only the builder whose id matches this product's type. If that builder
				// has a positive count and targets this product, its icon is shown (falling back
				// to item_icon_missing); otherwise the target view is hidden.
				ItemBuilder builder = (ItemBuilder) item;
				if (builder.getCount() > 0 && builder.getBuildTarget() == mProduct)
				{
					// get the image
					int iconRes = UtilUI.getItemImageResID(ActivityFactory.getStaticApplicationContext(), builder);
					if (iconRes == 0)
					{
						iconRes = R.drawable.item_icon_missing;
					}
					
					// set the image
					new AsyncSetImage(mBuildTargetView, iconRes).setFade(false).go();
				}
				else
				{
					mBuildTargetView.setVisibility(View.INVISIBLE);
				}
			}
			
			// pinned changed
			if (SubscriptonUtil.nullOrEquals(Item.SUBSCRIBER_KEY_PINNED, key))
			{
				// The pin shows 0.8 alpha when pinned and 0.3 when not, halved to 0.4 or 0.15
				// while the ingredients panel is open. This matches the halving done by the swap
				// listener.
				float newAlpha = mProduct.isPinned() ? 0.8f : 0.3f;
				if (mIngredientsScroller.getVisibility() == View.VISIBLE)
				{
					newAlpha *= 0.5f;
				}
				mPinView.setAlpha(newAlpha);
				mPinView.setImageResource(mProduct.isPinned() ? R.drawable.icon_pinned : R.drawable.icon_pin);
			}
		}

		public boolean shouldExecuteOnUI()
		{
			// Asks for change callbacks on the UI thread, since every branch of onChange touches
			// views.
			return true;
		}

		/**
		 * Errors for subscribed items are ignored, leaving the card unchanged.
		 */
		@Override
		public void onError(Subscribable item, ErrorCode code)
		{
		}

	}

	@Override
	public boolean onBackPressed()
	{
		return super.onBackPressed();
	}
}
