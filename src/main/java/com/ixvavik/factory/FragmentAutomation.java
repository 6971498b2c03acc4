/*
 * Builds the automation tab from the builders and taskers of ManagerAutomation. Each group gets a
 * type header, and each item gets a row that is inflated after a staggered delay. Each row gets an
 * AutomationSubscriber that is registered by posting events to the factory. It refreshes the row's
 * name, value, count, worker-state bar and pause button, plus the fire-sale label for sales
 * taskers and the target icon and pin for builders. Headers are kept in mHeaderMap by item type
 * and recounted when a row's unlock state changes. Tapping a row or its pause button posts an
 * EventAutomatedPause that flips the pause state.
 */
package com.ixvavik.factory;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixvavik.factory.core.ErrorCode;
import com.ixvavik.factory.core.ManagerFinance;
import com.ixvavik.factory.core.ManagerAutomation;
import com.ixvavik.factory.core.Util;
import com.ixvavik.factory.events.EventAutomatedPause;
import com.ixvavik.factory.items.Item;
import com.ixvavik.factory.items.ItemAutomated;
import com.ixvavik.factory.items.ItemBuilder;
import com.ixvavik.factory.items.ItemTaskerSales;
import com.ixvavik.factory.items.Subscribable;
import com.ixvavik.factory.items.Subscriber;
import com.ixvavik.factory.items.Subscriber.EventType;
import com.ixvavik.factory.items.SubscriptonUtil;
import com.ixvavik.factory.widgets.AsyncSetImage;
import com.ixvavik.factory.widgets.AutomationBar;
import com.ixvavik.factory.widgets.ExpandingGridLayoutHeader;
import com.ixvavik.factory.widgets.SmartTextView;
import com.ixvavik.factory.widgets.UtilUI;

import java.util.HashMap;

public class FragmentAutomation extends TabFragment {

	/**
	 * One header per item type, keyed by the type of the first item in each group.
	 * updateTypeHeader reads this map, and each header is inserted synchronously before its rows
	 * are inflated after a delay.
	 */
	private HashMap<Integer, ExpandingGridLayoutHeader> mHeaderMap;

	@Override
	public int getTabIndex(){return ActivityFactory.TAB_INDEX_AUTOMATION;}

	@Override
	public String getTutorialTitle(){return getHelpTitle();}
	@Override
	public String getTutorialText(){return getHelpText();}
	@Override
	public String getHelpTitle(){return ActivityFactory.getStaticResources().getString(R.string.help_title_automation);}
	/**
	 * The help text embeds BALANCE_SELL_NON_ESSENTIAL formatted as currency.
	 */
	@Override
	public String getHelpText(){return ActivityFactory.getStaticResources().getString(R.string.help_text_automation,
			NumberFormatter.formatCurrency(ManagerAutomation.BALANCE_SELL_NON_ESSENTIAL));}

	/**
	 * Binds one row view to one ItemAutomated. For sales taskers it is also subscribed to
	 * ManagerFinance, so onChange checks the notifier's type before casting. The pin and target
	 * blocks read the notifier rather than mItem.
	 */
	private class AutomationSubscriber implements Subscriber
	{

		private final View mItemView;
		private final ItemAutomated mItem;

		private final ImageView mBuildTargetView;
		private final SmartTextView mNameView;
		private final SmartTextView mValueView;
		private final SmartTextView mCountView;
		private final View mRingView;
		private final ImageView mPauseView;
		private final AutomationBar mBar;
		private final SmartTextView mFireSaleView;
		private ImageView mPinView;

		public AutomationSubscriber(
				final View inView,
				final ItemAutomated inItem)
		{
			mItemView = inView;
			mItem = inItem;

			mBuildTargetView =(ImageView) mItemView.findViewById(R.id.item_image_icon_target);
			mNameView =(SmartTextView) mItemView.findViewById(R.id.item_text_name);
			mValueView =(SmartTextView) mItemView.findViewById(R.id.item_text_value);
			mCountView =(SmartTextView) mItemView.findViewById(R.id.item_text_count);
			mRingView = mItemView.findViewById(R.id.item_number_ring);
			mPauseView = (ImageView)mItemView.findViewById(R.id.item_button_pause);
			mBar = (AutomationBar)mItemView.findViewById(R.id.item_automation_bar);
			mBar.setItem(inItem);
			mFireSaleView =(SmartTextView) mItemView.findViewById(R.id.item_fire_sale);
			mPinView =(ImageView) mItemView.findViewById(R.id.item_pin);
		}

		@Override
		public boolean shouldExecuteOnUI(){return true;}

		@Override
		public void onError(
				final Subscribable inItem,
				final ErrorCode inError) {

		}

		@Override
		public void onChange(
				final Subscribable inItem,
				final String inPropertyName) {

			// name and value
			if(inPropertyName == null)
			{
				mNameView.setTextIfNeeded(mItem.getName());
				final SpannableString valueFormatted = new SpannableString(NumberFormatter.formatCurrency(mItem.getValue()));
				valueFormatted.setSpan(new ForegroundColorSpan(ActivityFactory.getStaticResources().getColor(R.color.green)), 0, valueFormatted.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				mValueView.setTextIfNeeded(valueFormatted);
			}

			// Each nullOrEquals block runs on a full refresh or when its own property changed.
			// Unlocking shows or hides the row and changes this type's unlocked tally, so the
			// header is recounted.
			if(SubscriptonUtil.nullOrEquals(Item.SUBSCRIBER_KEY_UNLOCKED, inPropertyName))
			{
				mItemView.setVisibility(mItem.isUnlocked() ? View.VISIBLE : View.GONE);
				updateTypeHeader(mItem.getType());
			}

			// count
			if(SubscriptonUtil.nullOrEquals(Item.SUBSCRIBER_KEY_COUNT, inPropertyName))
			{
				// The ring animation is given the count view and the new count before the text is
				// replaced.
				UtilUI.handleRingAnimation(mCountView, mRingView, mItem.getCountDisplay());
				mCountView.setTextIfNeeded(String.format(ActivityFactory.FORMAT_BASIC_NUMBER, mItem.getCountDisplay()));
				AccessibilityHelper.setDescription(mCountView,
						R.string.accessibility_count,
						mItem.getName(),
						mItem.getCountDisplay());
			}

			if(SubscriptonUtil.nullOrEquals(ItemAutomated.SUBSCRIBER_KEY_AUTOMATION_STATE, inPropertyName))
			{
				mBar.invalidate();
				// Tallies workers by state for the spoken status; states other than the three
				// listed count toward none. For example, workers in SUCCESS, BLOCKED and SUCCESS
				// give 2, 1 and 0.
				int inOperation = 0;
				int inWait = 0;
				int inStuck = 0;
				for(int i = 0; i < mItem.getWorkerCount(); i++)
					switch(mItem.getWorkerState(i))
					{
						case SUCCESS:
							++inOperation;
							break;
						case BLOCKED:
							++inWait;
							break;
						case REALLY_BLOCKED:
							++inStuck;
							break;
					}
				AccessibilityHelper.setDescription(mBar,
						R.string.accessibility_automation_status,
						mItem.getName(),
						inOperation,
						inWait,
						inStuck);
			}

			if(SubscriptonUtil.nullOrEquals(ItemAutomated.SUBSCRIBER_KEY_PAUSE_STATE, inPropertyName))
			{
				// A paused item shows a play icon on red and a running one shows a pause icon on
				// green. The description names the action a tap would take.
				mPauseView.setImageResource(mItem.isPaused() ? R.drawable.button_icon_play : R.drawable.button_icon_pause);
				mPauseView.setBackgroundResource(mItem.isPaused() ? R.drawable.button_red : R.drawable.button_green);
				AccessibilityHelper.setDescription(mPauseView, mItem.isPaused() ? R.string.accessibility_automation_activate : R.string.accessibility_automation_pause, mItem.getName());
			}

			// Only ManagerFinance notifications reach this block, which happens for sales taskers.
			// INVISIBLE keeps the label's layout space when there is no fire sale.
			if(inItem instanceof ManagerFinance && SubscriptonUtil.nullOrEquals(ManagerFinance.SUBSCRIBER_KEY_BALANCE_DISPLAY, inPropertyName))
			{
				final ManagerFinance manager = (ManagerFinance)inItem;
				mFireSaleView.setVisibility(manager.isFireSale() ? View.VISIBLE : View.INVISIBLE);
			}

			if(inItem instanceof ItemBuilder && SubscriptonUtil.nullOrEquals(ItemBuilder.SUBSCRIBER_KEY_PINNED, inPropertyName))
			{
				final ItemBuilder builder = (ItemBuilder)inItem;
				// The pin shows only when the builder has a target and that target is pinned.
				mPinView.setVisibility(builder.getBuildTarget() != null && builder.getBuildTarget().isPinned() ? View.VISIBLE : View.INVISIBLE);
			}

			// target
			if(inItem instanceof ItemBuilder && SubscriptonUtil.nullOrEquals(ItemBuilder.SUBSCRIBER_KEY_TARGET, inPropertyName))
			{
				final ItemBuilder builder = (ItemBuilder)inItem;
				// The target icon is set only when the builder has at least one unit and a target;
				// otherwise the view is hidden. A resource ID of 0 falls back to the missing-item
				// icon.
				if(builder.getCount() > 0 && builder.getBuildTarget() != null)
				{
					int targetIcon = UtilUI.getItemImageResID(ActivityFactory.getStaticApplicationContext(), builder.getBuildTarget());
					if(targetIcon == 0)
						targetIcon= R.drawable.item_icon_missing;
					new AsyncSetImage(mBuildTargetView, targetIcon).setFade(false).go();
					AccessibilityHelper.setDescription(mBuildTargetView, R.string.accessibility_automation_target, builder.getName(),	builder.getBuildTarget().getName());
				}
				else
					mBuildTargetView.setVisibility(View.INVISIBLE);
			}

		}
	}

	@Override
	@SuppressLint("UseSparseArrays")
	public View onCreateView(
			final LayoutInflater inflater,
			final ViewGroup container,
			final Bundle savedInstanceState) {

		// mRootView is the TabFragment field that inflateChildren searches for the grid.
		mRootView = (ViewGroup)inflater.inflate(R.layout.fragment_automation, container, false);
		mHeaderMap = new HashMap<Integer, ExpandingGridLayoutHeader>();

		// builders
		int index = inflateChildren(inflater, ActivityFactory.getFactory().getManagerAutomation().getBuilders(), 0);

		// taskers
		index = inflateChildren(inflater, ActivityFactory.getFactory().getManagerAutomation().getTaskers(), index);

		return mRootView;

	}

	/**
	 * The header is appended at once and takes one slot, and item i is inserted at its slot after
	 * ANIMATION_INFLATE_CHILD_DELAY_MS times that slot. For example, three builders starting at 0
	 * give header, rows at 1, 2 and 3, and return 4. The taskers' header is appended right away
	 * and is pushed down to slot 4 as the builder rows are inserted. The tasker rows then go to 5
	 * and up. An empty array adds nothing and returns inIndex unchanged.
	 */
	public int inflateChildren(
			final LayoutInflater inInflater,
			final ItemAutomated[] inItems,
			int inIndex)
	{
		/**
		 * Add a type header and the items to the grid, inflating each item with a staggered delay
		 */
		final Handler handler = new Handler();

		final ViewGroup root = (ViewGroup)mRootView.findViewById(R.id.grid_layout);
		for (int i = 0; i < inItems.length; i++)
		{
			// The whole array shares this one header, keyed by the first item's type.
			if(i == 0)
			{
				insertTypeHeader(inInflater, root, inItems[i].getType());
				inIndex++;
			}

			// A final copy is taken on each pass so each runnable inserts at its own slot.
			final int index = inIndex;
			final ItemAutomated item = inItems[i];
			handler.postDelayed(new Runnable(){
				public void run()
				{
					inflateChild(item, inInflater, root, index);
				}
			}, UtilUI.ANIMATION_INFLATE_CHILD_DELAY_MS * index);

			inIndex++;
		}

		return inIndex;

	}

	/**
	 * Runs on the handler after the delay. It inflates the row, inserts it at inIndex, and then
	 * sets up the icon, click handling and subscriptions.
	 */
	private void inflateChild(
			final ItemAutomated inItem,
			final LayoutInflater inInflater,
			final ViewGroup inRoot,
			final int inIndex)
	{
		final View itemView = inInflater.inflate(R.layout.item_automation, inRoot, false);
		inRoot.addView(itemView, inIndex);

		// item icon asset
		final ImageView productImage =(ImageView) itemView.findViewById(R.id.item_image_icon);
		final int imageResId = UtilUI.getItemImageResID(ActivityFactory.getStaticApplicationContext(), inItem);
		// A resource ID of 0 means there is no icon, so the layout's default image stays.
		if(imageResId != 0)
			new AsyncSetImage(productImage, imageResId).go();

		// pause button
		final ImageView pauseButton = (ImageView)itemView.findViewById(R.id.item_button_pause);
		final View containerView = itemView.findViewById(R.id.item_main_container);
		// The listener does not change the item; it posts an EventAutomatedPause asking for the
		// opposite of the item's current pause state.
		final OnClickListener clickDelegate = new OnClickListener(){
			@Override
			public void onClick(final View v) {

				ActivityFactory.getFactory().postEvent(new EventAutomatedPause(inItem, !inItem.isPaused()));

			}};

			pauseButton.setOnClickListener(clickDelegate);
			containerView.setOnClickListener(clickDelegate);

			// attach updater
			final AutomationSubscriber subscriber = new AutomationSubscriber(itemView, inItem);
			// Subscription goes through the factory's event posting rather than a direct
			// addSubscriber call. ADD is posted with postEvent, then CHANGE with postEventUI.
			ActivityFactory.getFactory().postEvent(SubscriptonUtil.acquireEventSubscriber().set(inItem, subscriber, EventType.ADD));
			ActivityFactory.getFactory().postEventUI(SubscriptonUtil.acquireEventSubscriber().set(inItem, subscriber, EventType.CHANGE));

			// Sales taskers also subscribe the same row to ManagerFinance, which drives the
			// fire-sale label.
			if(inItem instanceof ItemTaskerSales)
			{
				ActivityFactory.getFactory().postEvent(SubscriptonUtil.acquireEventSubscriber().set(ActivityFactory.getFactory().getManagerFinance(), subscriber, EventType.ADD));
				ActivityFactory.getFactory().postEventUI(SubscriptonUtil.acquireEventSubscriber().set(ActivityFactory.getFactory().getManagerFinance(), subscriber, EventType.CHANGE));
			}

			// Sets the starting visibility from the unlock state; later changes arrive through
			// onChange.
			itemView.setVisibility(inItem.isUnlocked() ? View.VISIBLE : View.GONE);
	}

	/**
	 * The header goes into mHeaderMap before updateTypeHeader reads it. The label comes from
	 * label_item_types indexed by type, so the type must be a valid index into that array. The
	 * header is appended at the end of the grid.
	 */
	private void insertTypeHeader(
			final LayoutInflater inInflater,
			final ViewGroup inRoot,
			final int inType)
	{
		final ExpandingGridLayoutHeader header = (ExpandingGridLayoutHeader)inInflater.inflate(R.layout.item_grid_header, inRoot, false);
		mHeaderMap.put(inType, header);

		final SmartTextView textLabel = ((SmartTextView)header.findViewById(R.id.label_grid_header));
		textLabel.setTextIfNeeded(ActivityFactory.getStaticResources().getStringArray(R.array.label_item_types)[inType]);

		updateTypeHeader(inType);
		inRoot.addView(header);
	}

	/**
	 * Counts come from ManagerManufacturing's products, not the automation items. For example,
	 * five products of this type with two unlocked give updateCount(2, 5).
	 */
	private void updateTypeHeader(
			final int inType)
	{
		final ExpandingGridLayoutHeader header = mHeaderMap.get(inType);

		header.updateCount(
				Util.countUnlocked(ActivityFactory.getFactory().getManagerManufacturing().getProducts(), inType),
				Util.countType(ActivityFactory.getFactory().getManagerManufacturing().getProducts(), inType));
	}

	@Override
	public boolean onBackPressed() {

		return super.onBackPressed();

	}

}
