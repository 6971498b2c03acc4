/*
 * Runs the supply tab, where the player queues buys and sells of supply items, sees the buy, sell
 * and net totals, and triggers the purchase. onCreateView builds the fixed views and registers one
 * totals subscriber on the finance and supply managers. After a delay, it fills the grid with one
 * view per supply item, each added on a staggered timer. Every item view gets its own
 * SupplySubscriber, which repaints it when the item or the finance manager changes. The plus,
 * minus and tap-hold controls only post EventSupplyAmount events; the views change when the
 * subscribers are notified back. Supply manager errors surface through a single reused modal.
 */
package com.ixvavik.factory;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixvavik.factory.core.ErrorCode;
import com.ixvavik.factory.core.Factory;
import com.ixvavik.factory.core.ManagerFinance;
import com.ixvavik.factory.core.ManagerSupply;
import com.ixvavik.factory.core.Util;
import com.ixvavik.factory.events.EventPrimaryAction;
import com.ixvavik.factory.events.EventSupplyAmount;
import com.ixvavik.factory.items.Item;
import com.ixvavik.factory.items.ItemSupply;
import com.ixvavik.factory.items.Subscribable;
import com.ixvavik.factory.items.Subscriber;
import com.ixvavik.factory.items.SubscriptonUtil;
import com.ixvavik.factory.widgets.AsyncSetImage;
import com.ixvavik.factory.widgets.ExpandingGridLayoutHeader;
import com.ixvavik.factory.widgets.OnTapHoldListener;
import com.ixvavik.factory.widgets.SmartTextView;
import com.ixvavik.factory.widgets.UtilUI;

/**
 * Fragment to buy or sell supply items. It contains a grid of supply item views used to modify
 * future sell or buy quantities, along with a button to execute them and a display of current
 * activity and costs.
 */
public class FragmentSupply extends TabFragment {
	
	/**
	 * Buy, sell and net totals, each rewritten by formatTotal whenever the totals subscriber sees
	 * a totals or balance change.
	 */
	private SmartTextView mTotalBuyView;
	private SmartTextView mTotalSellView;
	private SmartTextView mTotalNetView;
	/**
	 * Label and background are switched by the totals subscriber between the "none", "insufficient
	 * funds" and "purchase" states.
	 */
	private SmartTextView mPurchaseButton;
	/**
	 * Assigned only by insertTypeHeader, which runs only when the supply list has at least one
	 * item.
	 */
	private ExpandingGridLayoutHeader mHeaderView;
	/**
	 * Created on the first showError call and reused after that; onBackPressed dismisses it while
	 * it is added.
	 */
	private FragmentModal mModal;

	@Override
	public int getTabIndex() {
		return ActivityFactory.TAB_INDEX_SUPPLY;
	}

	@Override
	public String getTutorialTitle() {
		return ActivityFactory.getStaticResources().getString(R.string.help_title_tutorial_1);
	}

	@Override
	public String getTutorialText() {
		return ActivityFactory.getStaticResources().getString(R.string.help_text_tutorial_1);
	}

	@Override
	public String getHelpTitle() {
		return ActivityFactory.getStaticResources().getString(R.string.help_title_purchasing);
	}

	@Override
	public String getHelpText() {
		return ActivityFactory.getStaticResources().getString(R.string.help_text_purchasing);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_supply,
			container, false);
		mTotalBuyView = (SmartTextView) mRootView.findViewById(R.id.text_buy);
		mTotalSellView = (SmartTextView) mRootView.findViewById(R.id.text_sell);
		mTotalNetView = (SmartTextView) mRootView.findViewById(R.id.text_net);
		
		mTotalBuyView.setOnClickListener(AccessibilityHelper.DUMMY_CLICK);
		mTotalSellView.setOnClickListener(AccessibilityHelper.DUMMY_CLICK);
		mTotalNetView.setOnClickListener(AccessibilityHelper.DUMMY_CLICK);
		
		// The grid fill is deferred 500 ms on a Handler for the calling thread, so the root view
		// is returned first; inflateChildren then staggers each item further.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				inflateChildren(inflater);
			}
		}, 500);

		// Registers the totals subscriber before the purchase button is looked up; the subscriber
		// only reaches mPurchaseButton through posted events.
		addSubscribers();

		mPurchaseButton = (SmartTextView) mRootView.findViewById(R.id.button_purchase);
		mPurchaseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				makePurchase();
			}
		});

		return mRootView;
	}

	/**
	 * Adds the type header synchronously, then schedules one inflateChild per supply item, so the
	 * header always sits above the first item view.
	 */
	private void inflateChildren(final LayoutInflater inflater) {
		Handler handler = new Handler();
		final int delay = UtilUI.ANIMATION_INFLATE_CHILD_DELAY_MS;
		final ItemSupply[] supply = ActivityFactory.getFactory().getManagerSupply().getSupply();
		final ViewGroup contentRoot = (ViewGroup) mRootView.findViewById(R.id.grid_layout);
		for (int i = 0; i < supply.length; i++) {
			// Only one header is inserted, labelled with the type of the first item. An empty
			// supply list gets no header and no item views.
			if (i == 0) {
				insertTypeHeader(inflater, contentRoot, supply[i].getType());
			}
			final ItemSupply supplyItem = supply[i];
			final int insertIndex = i + 1;
			// Item i is added after (i + 1) steps, so with a 50 ms step item 0 appears at 50 ms
			// and item 2 at 150 ms. addView appends, so the posting order sets the grid order.
			handler.postDelayed(new Runnable() {
				public void run() {
					inflateChild(supplyItem, inflater, contentRoot, insertIndex);
				}
			}, insertIndex * delay);
		}
	}
	
	/**
	 * Inflates and appends one item view, then wires its controls and its SupplySubscriber. The
	 * subscriber is registered on the item and on the finance manager, and a CHANGE is then posted
	 * so the new view gets its first paint.
	 */
	private void inflateChild(final ItemSupply supplyItem, final LayoutInflater inflater, 
			final ViewGroup contentRoot, final int insertIndex) {
		final View supplyView = inflater.inflate(R.layout.item_supply, contentRoot, false);

		contentRoot.addView(supplyView);

		int imageIconRes = UtilUI.getItemImageResID(ActivityFactory.getStaticApplicationContext(), supplyItem);
		// A zero resource id means no icon was found, and the icon view is left as the layout set
		// it.
		if (imageIconRes != 0) {
			ImageView iconView = (ImageView) supplyView.findViewById(R.id.item_image_icon);
			new AsyncSetImage(iconView,imageIconRes).go();
		}

		ImageView plusButton = (ImageView) supplyView.findViewById(R.id.item_button_increase);
		AccessibilityHelper.setDescription(plusButton, R.string.accessibility_add_one, supplyItem.getName());
		plusButton.setOnTouchListener(new OnTapHoldListener(new Runnable() {
			@Override
			public void run() {
				ActivityFactory.getFactory().postEvent(new EventSupplyAmount(supplyItem, 1));
			}
		}));

		ImageView minusButton = (ImageView) supplyView.findViewById(R.id.item_button_decrease);
		AccessibilityHelper.setDescription(minusButton, R.string.accessibility_remove_one, supplyItem.getName());
		minusButton.setOnTouchListener(new OnTapHoldListener(new Runnable() {
			@Override
			public void run() {
				ActivityFactory.getFactory().postEvent(new EventSupplyAmount(supplyItem, -1));
			}
		}));

		// Tapping anywhere on the item body does the same as the plus button: it posts a +1 amount
		// event.
		View containerView = supplyView.findViewById(R.id.item_main_container);
		AccessibilityHelper.setDescription(containerView, R.string.accessibility_add_one, supplyItem.getName());
		containerView.setOnTouchListener(new OnTapHoldListener(new Runnable() {
			@Override
			public void run() {
				ActivityFactory.getFactory().postEvent(new EventSupplyAmount(supplyItem, 1));
			}
		}));

		// Subscribed to the finance manager as well, so the plus and minus button colours follow
		// changes in funds and not only changes to this item.
		SupplySubscriber subscriber = new SupplySubscriber(supplyView, supplyItem);
		Factory factory = ActivityFactory.getFactory();
		factory.postEvent(SubscriptonUtil.acquireEventSubscriber().set(supplyItem, subscriber,
		                                                               Subscriber.EventType.ADD));
		factory.postEvent(SubscriptonUtil.acquireEventSubscriber().set(
			ActivityFactory.getFactory().getManagerFinance(), subscriber, Subscriber.EventType.ADD));
		factory.postEventUI(SubscriptonUtil.acquireEventSubscriber().set(supplyItem, subscriber,
		                                                               Subscriber.EventType.CHANGE));
	}
	
	/**
	 * The header label comes from the label_item_types array, indexed by the item type. The count
	 * is filled in before the header is added to the grid.
	 */
	private void insertTypeHeader(final LayoutInflater inflater, final ViewGroup contentRoot, int type) {
		mHeaderView = (ExpandingGridLayoutHeader) inflater.inflate(R.layout.item_grid_header, contentRoot, false);
		SmartTextView labelView = (SmartTextView) mHeaderView.findViewById(R.id.label_grid_header);
		labelView.setTextIfNeeded(ActivityFactory.getStaticResources().getStringArray(R.array.label_item_types)[type]);
		updateTypeHeader();
		contentRoot.addView(mHeaderView);
	}
	
	private void updateTypeHeader() {
		// Shows unlocked supply items against all supply items, for example 3 of 8.
		mHeaderView.updateCount(Util.countUnlocked(ActivityFactory.getFactory().getManagerSupply().getSupply(), Item.TYPE_SUPPLY),
				ActivityFactory.getFactory().getManagerSupply().getSupply().length);
	}

	/**
	 * Builds one subscriber shared by the finance and supply managers. It refreshes the totals and
	 * the purchase button, and routes supply errors to a modal.
	 */
	private void addSubscribers() {
		final Subscriber totalSubscriber = new Subscriber() {
			@Override
			public void onChange(Subscribable item, String key) {
				ManagerSupply managerSupply = ActivityFactory.getFactory().getManagerSupply();
				// The supply totals and the finance balance keys change the display; this
				// subscriber is on both managers so affordability follows changes in funds.
				if (key.equals(ManagerSupply.SUBSCRIBER_KEY_TOTALS)
						|| key.equals(ManagerFinance.SUBSCRIBER_KEY_BALANCE_DISPLAY)) {
					updateTotals(managerSupply.getTotalBuyDisplay(),
							managerSupply.getTotalSellDisplay());
					int labelRes = R.string.button_purchase_supply;
					int colorRes = R.drawable.button_blue;
					// A zero raw buy+sell sum gives the neutral "none" state. Otherwise an
					// unaffordable purchase gives the red state, and anything else keeps the blue
					// purchase state.
					if (managerSupply.getTotalBuy() + managerSupply.getTotalSell() == 0) {
						labelRes = R.string.button_items_none;
						colorRes = R.drawable.button_neutral;
					} else if (!managerSupply.canAffordPurchase()) {
						labelRes = R.string.button_funds_insufficient;
						colorRes = R.drawable.button_red;
					}
					mPurchaseButton.setText(labelRes);
					mPurchaseButton.setBackgroundResource(colorRes);
				}
			}

			@Override
			public void onError(Subscribable item, ErrorCode code) {
				// Errors from the finance manager are ignored here; only supply manager errors
				// reach the modal.
				if (item instanceof ManagerSupply) {
					handleSupplyError(code);
				}
			}

			@Override
			public boolean shouldExecuteOnUI() {
				return true;
			}
		};
		ActivityFactory.getFactory().postEvent(SubscriptonUtil.acquireEventSubscriber().set(
			ActivityFactory.getFactory().getManagerFinance(), totalSubscriber, Subscriber.EventType.ADD));
		ActivityFactory.getFactory().postEvent(SubscriptonUtil.acquireEventSubscriber().set(
			ActivityFactory.getFactory().getManagerSupply(), totalSubscriber, Subscriber.EventType.ADD));
		// The first CHANGE carries the totals key, so onChange takes its totals branch and paints
		// the totals and the button once at start.
		ActivityFactory.getFactory().postEventUI(SubscriptonUtil.acquireEventSubscriber().set(
			ActivityFactory.getFactory().getManagerSupply(),
			totalSubscriber, Subscriber.EventType.CHANGE, ManagerSupply.SUBSCRIBER_KEY_TOTALS));
	}

	/**
	 * Insufficient funds gets its own title and text. Every other code goes to the generic
	 * message, with the code formatted into the text.
	 */
	protected void handleSupplyError(ErrorCode code) {
		if (code == ErrorCode.INSUFICIENT_FUNDS) {
			showError(
				ActivityFactory.getStaticResources().getString(R.string.error_title_insufficient_funds),
				ActivityFactory.getStaticResources().getString(R.string.error_text_insufficient_funds),
				FragmentModal.Mode.ALERT_DISMISS);
		} else {
			handleGenericError(code);
		}
	}

	private void handleGenericError(ErrorCode code) {
		showError(ActivityFactory.getStaticResources().getString(R.string.error_title_unknown),
				ActivityFactory.getStaticResources().getString(R.string.error_text_unknown, code),
				FragmentModal.Mode.ALERT_DISMISS);
	}

	/**
	 * The net is a plain sum of the two arguments, so buy 30 and sell -12 give a net of 18.
	 */
	protected void updateTotals(double totalBuy, double totalSell) {
		double totalNet = totalBuy + totalSell;
		String buyLabel = ActivityFactory.getStaticResources().getString(R.string.label_buy);
		String sellLabel = ActivityFactory.getStaticResources().getString(R.string.label_sell);
		String netLabel = ActivityFactory.getStaticResources().getString(R.string.label_net);
		formatTotal(mTotalBuyView, buyLabel, totalBuy);
		formatTotal(mTotalSellView, sellLabel, totalSell);
		formatTotal(mTotalNetView, netLabel, totalNet);
	}

	/**
	 * Writes "prefix: amount" with the amount coloured. A positive total is a charge: red, shown
	 * negated. A negative total is a release: green, shown as positive. Zero uses the default text
	 * colour.
	 */
	private void formatTotal(SmartTextView view, String prefix, double total) {
		SpannableStringBuilder buildString = new SpannableStringBuilder(prefix + ": ");
		int colorCharge = ActivityFactory.getStaticResources().getColor(R.color.red);
		int colorRelease = ActivityFactory.getStaticResources().getColor(R.color.green);
		// The colour is chosen from the sign before the inversion, so 25 is red and shown as -25,
		// while -10 is green and shown as 10.
		int color = total < 0 ? colorRelease : colorCharge;
		total *= -1; // Invert the sign for display
		if (total == 0) {
			color = ActivityFactory.getStaticResources().getColor(R.color.text_default);
		}
		// The span covers the trailing space and is inclusive at its end, so the currency text
		// appended next takes the same colour.
		buildString.setSpan(new ForegroundColorSpan(color),
			buildString.length() - 1, buildString.length(),
			SpannableString.SPAN_EXCLUSIVE_INCLUSIVE);
		buildString.insert(buildString.length(), NumberFormatter.formatCurrency(total));
		view.setTextIfNeeded(buildString);
	}

	/**
	 * Post an event to purchase the current supplies
	 */
	private void makePurchase() {
		ActivityFactory.getFactory().postEvent(new EventPrimaryAction(EventPrimaryAction.Target.SUPPLY));
	}

	private void showError(String title, String text, FragmentModal.Mode mode) {
		// The modal is built once; later calls retitle the same instance, and one that is still
		// open is not added again. It is added at once, so that an error right after this one finds
		// it added.
		if (mModal == null) {
			mModal = new FragmentModal(title, text, mode);
		} else {
			mModal.set(title, text, mode);
		}
		if (mModal.isAdded()) {
			return;
		}
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.add(mRootView.getId(), mModal);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.commitNow();
	}

	/**
	 * The base class gets the first chance to handle back. If it declines, an open modal is
	 * dismissed and the press is consumed; with no modal showing, false is returned.
	 */
	@Override
	public boolean onBackPressed() {
		if (!super.onBackPressed()) {
			if (mModal != null && mModal.isAdded()) {
				mModal.dismiss();
			} else {
				return false;
			}
		}
		return true;

	}

	/**
	 * Private class to manage individual items.
	 */
	private class SupplySubscriber implements Subscriber {

		/**
		 * Views are looked up once in the constructor and kept, so each onChange only sets text,
		 * colours and visibility.
		 */
		private final View mSupplyView;

		private final ItemSupply mSupply;
		private final SmartTextView mNameView;
		private final View mPurchaseBarView;
		private final SmartTextView mPurchaseLabelView;
		private final SmartTextView mCountView;
		private final View mRingView;
		private final ImageView mButtonDecrease;
		private final ImageView mButtonIncrease;
		private final SmartTextView mCostValueView;

		public SupplySubscriber(View supplyView, ItemSupply supply) {
			mSupplyView = supplyView;
			mSupply = supply;
			mNameView = (SmartTextView) mSupplyView.findViewById(R.id.item_text_name);
			mPurchaseBarView = mSupplyView.findViewById(R.id.item_header_bar);
			mPurchaseLabelView = (SmartTextView) mSupplyView.findViewById(R.id.item_text_purchase);
			mCountView = (SmartTextView) mSupplyView.findViewById(R.id.item_text_count);
			mRingView = mSupplyView.findViewById(R.id.item_number_ring);
			mButtonDecrease = (ImageView) mSupplyView.findViewById(R.id.item_button_decrease);
			mButtonIncrease = (ImageView) mSupplyView.findViewById(R.id.item_button_increase);
			mCostValueView = (SmartTextView) mSupplyView.findViewById(R.id.item_text_cost_value);
		}

		@Override
		public void onChange(Subscribable item, String key) {
			// Runs on every notification, including finance changes, because affordability can
			// change without the item changing. The button is red or green when the step is
			// allowed and neutral when it is not.
			mButtonDecrease.setBackgroundResource(ActivityFactory.getFactory().getManagerSupply().canDo(mSupply, -1) ?
					R.drawable.button_red : R.drawable.button_neutral);
			mButtonIncrease.setBackgroundResource(ActivityFactory.getFactory().getManagerSupply().canDo(mSupply, 1) ?
					R.drawable.button_green : R.drawable.button_neutral);
			// A null key means a full repopulate, and every section below runs. A specific key
			// runs only its matching section; finance changes touch only the buttons.
			if (item instanceof ItemSupply) {
				if (key == null) {
					mNameView.setTextIfNeeded(mSupply.getName());
					populateCost(mSupply); // only need to update this on repopulates
				}
				if (SubscriptonUtil.nullOrEquals(Item.SUBSCRIBER_KEY_UNLOCKED, key)) {
					// Locked items are hidden with GONE, so they take no grid space. The header
					// count is refreshed to match.
					mSupplyView.setVisibility(mSupply.isUnlocked() ? View.VISIBLE : View.GONE);
					updateTypeHeader();
				}
				if (SubscriptonUtil.nullOrEquals(Item.SUBSCRIBER_KEY_COUNT, key)) {
					UtilUI.handleRingAnimation(mCountView, mRingView, mSupply.getCountDisplay());
					mCountView.setTextIfNeeded(String.format(ActivityFactory.FORMAT_BASIC_NUMBER, mSupply.getCountDisplay()));
					AccessibilityHelper.setDescription(mCountView, R.string.accessibility_count,
							mSupply.getName(), mSupply.getCountDisplay());
				}
				if (SubscriptonUtil.nullOrEquals(ItemSupply.SUBSCRIBER_KEY_PURCHASE_AMOUNT, key)) {
					populatePurchase(mSupply);
				}
			}
		}

		@Override
		public void onError(Subscribable item, ErrorCode code) {
		}

		@Override
		public boolean shouldExecuteOnUI() {
			return true;
		}

		/**
		 * Shows the queued quantity and its money effect, and colours the header bar to match.
		 */
		private void populatePurchase(ItemSupply supply) {
			boolean isSell = supply.getPurchaseAmount() < 0;
			// Buys are priced at cost and sells at value: buy 2 at cost 5 gives 10, and sell 3 at
			// value 4 gives -12.
			float amount = supply.getPurchaseAmount()
				* (isSell ? supply.getValue() : supply.getCost());
			SpannableStringBuilder buildString = new SpannableStringBuilder((isSell ? "-" : "+")
				+ " " + ActivityFactory.SEPARATOR_CHARACTER
				+ " ");
			int colorValue = isSell ? R.color.green : R.color.red;
			int colorHeader = isSell ? R.color.green_header : R.color.red_header;
			// With nothing queued, the label and the bar fall back to the default colours.
			if (amount == 0) {
				colorValue = R.color.text_default;
				colorHeader = R.color.item_header1;
			}
			buildString.setSpan(new ForegroundColorSpan(
					ActivityFactory.getStaticResources().getColor(colorValue)),
					buildString.length() - 1, buildString.length(),
					SpannableString.SPAN_EXCLUSIVE_INCLUSIVE);
			// Inserting at index 1 puts the count, unsigned, right after the leading sign, so a
			// buy of 2 reads "+2 • " and a sale of 3 "-3 • " before the currency.
			buildString.insert(1, Integer.toString(Math.abs(supply.getPurchaseAmount())));
			// The amount is negated for display, so the buy of 10 shows as -10 in red and the sale
			// of -12 as 12 in green. The end-inclusive span colours the appended text.
			buildString.insert(buildString.length(), NumberFormatter.formatCurrency(-amount));
			mPurchaseLabelView.setTextIfNeeded(buildString);
			mPurchaseBarView
			.setBackgroundColor(ActivityFactory.getStaticResources().getColor(colorHeader));

		}

		/**
		 * Rebuilt only on a full repopulate. It renders "cost • value", with the cost in red and
		 * the value in green.
		 */
		private void populateCost(ItemSupply supply) {
			SpannableStringBuilder buildString = new SpannableStringBuilder(" "
				+ ActivityFactory.SEPARATOR_CHARACTER
				+ " "
				);
			// update the display element of the cost of the item
			int colorCharge = ActivityFactory.getStaticResources().getColor(R.color.red);
			int colorRelease = ActivityFactory.getStaticResources().getColor(R.color.green);
			// apply colors and labels to the tokens
			buildString.setSpan(new ForegroundColorSpan(colorCharge), 0, 1,
				SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
			// The red span is inclusive at its start, so the cost inserted at index 0 turns red.
			// This green span is inclusive at its end, so the value appended next turns green.
			buildString.setSpan(new ForegroundColorSpan(colorRelease), buildString.length() - 1,
				buildString.length(), SpannableString.SPAN_EXCLUSIVE_INCLUSIVE);
			// add prices to the numbers
			buildString.insert(0, NumberFormatter.formatCurrency(supply.getCost()));
			// The value is appended after the separator, and the end-inclusive green span grows to
			// cover it.
			buildString.insert(buildString.length(), NumberFormatter.formatCurrency(supply.getValue()));
			mCostValueView.setTextIfNeeded(buildString);
		}
	}
}
