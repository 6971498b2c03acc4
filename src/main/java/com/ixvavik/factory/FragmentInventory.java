/*
 * Builds the inventory tab: a grid of type headers and product rows, where each row lets the
 * player add or remove units of a product from the pending order, plus running count, value and
 * time totals and a create-order button. Rows are inflated on staggered delays after the view is
 * created, and mLayoutComplete holds the button in a populating state until the last row is added.
 * The inventory manager and each product row get a Subscriber whose callbacks refresh the views.
 * Every subscriber is recorded with its target in mSubscriptions so onDestroyView can post the
 * matching REMOVE events. Order errors from the manager appear in one reused FragmentModal, which
 * the back button also closes.
 */
package com.ixvavik.factory;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixvavik.factory.core.ErrorCode;
import com.ixvavik.factory.core.ManagerInventory;
import com.ixvavik.factory.core.Util;
import com.ixvavik.factory.events.EventOrderAmount;
import com.ixvavik.factory.events.EventPrimaryAction;
import com.ixvavik.factory.items.Item;
import com.ixvavik.factory.items.ItemProduct;
import com.ixvavik.factory.items.Order;
import com.ixvavik.factory.items.Subscribable;
import com.ixvavik.factory.items.Subscriber;
import com.ixvavik.factory.items.SubscriptonUtil;
import com.ixvavik.factory.widgets.AsyncSetImage;
import com.ixvavik.factory.widgets.ExpandingGridLayoutHeader;
import com.ixvavik.factory.widgets.OnTapHoldListener;
import com.ixvavik.factory.widgets.SmartTextView;
import com.ixvavik.factory.widgets.UtilUI;

import java.util.HashMap;

/**
 * Fragment that allows you to manage your inventory and create orders
 */
public class FragmentInventory extends TabFragment
{
  /**
   * Grid layout holding the header and product rows
   */
  private ViewGroup mGridContents;

  /**
   * Modal dialog used to show errors
   */
  private FragmentModal mModal;

  /**
   * Maps item type to a header row
   */
  private HashMap<Integer, ExpandingGridLayoutHeader> mHeaderMap;

  /**
   * View showing number of items on the truck
   */
  private SmartTextView mCountView;

  /**
   * View showing total value of truck content
   */
  private SmartTextView mValueView;

  /**
   * View showing estimated time used for current truck content
   */
  private SmartTextView mTimeView;

  /**
   * Scroll view animated when a new order is created
   */
  private View mContentRoot;

  /**
   * Can only construct order after inflating is complete
   */
  private boolean mLayoutComplete = false;

  /**
   * Button used to construct an order
   */
  private SmartTextView mCreateButton;

  /**
   * Maps each subscriber this view added to its target, so they are removed with the view
   */
  private final HashMap<Subscriber, Subscribable> mSubscriptions = new HashMap<>();

  @Override
  public int getTabIndex()
  {
    return ActivityFactory.TAB_INDEX_INVENTORY;
  }

  @Override
  public String getTutorialTitle()
  {
    return ActivityFactory.getStaticResources().getString(R.string.help_title_tutorial_3);
  }

  @Override
  public String getTutorialText()
  {
    return ActivityFactory.getStaticResources().getString(R.string.help_text_tutorial_3);
  }

  @Override
  public String getHelpTitle()
  {
    return ActivityFactory.getStaticResources().getString(R.string.help_title_inventory);
  }

  @Override
  public String getHelpText()
  {
    return ActivityFactory.getStaticResources().getString(R.string.help_text_inventory);
  }

  /**
   * Inflates the layout, subscribes to the inventory manager, wires the totals labels and the
   * create button, and defers building the grid by 2000 ms; while inflateChildren has not
   * finished, mLayoutComplete stays false, so the button shows the populating state and its clicks
   * do nothing.
   */
  @Override
  @SuppressLint("UseSparseArrays")
  public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_inventory, container, false);
    mContentRoot = mRootView.findViewById(R.id.inventory_scroll);
    mGridContents = (ViewGroup) mRootView.findViewById(R.id.grid_layout);
    mHeaderMap = new HashMap<>();

    // Build list items on a delay
    new Handler().postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
        inflateChildren(inflater);
      }
    }, 2000);

    addSubscribers();
    mCountView = (SmartTextView)mRootView.findViewById(R.id.text_count);
    mValueView = (SmartTextView)mRootView.findViewById(R.id.text_value);
    mTimeView = (SmartTextView)mRootView.findViewById(R.id.text_time);

    // Setting a click listener makes each totals label a clickable view; the listener is the
    // shared one from AccessibilityHelper.
    mCountView.setOnClickListener(AccessibilityHelper.DUMMY_CLICK);
    mValueView.setOnClickListener(AccessibilityHelper.DUMMY_CLICK);
    mTimeView.setOnClickListener(AccessibilityHelper.DUMMY_CLICK);

    mCreateButton = (SmartTextView)mRootView.findViewById(R.id.button_create);
    mCreateButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Clicks made while rows are still being inflated, or while reAddViews is re-adding them,
        // are dropped.
        if (mLayoutComplete)
        {
          createOrder();
        }
      }
    });

    // On a first creation mLayoutComplete is still false here, so this shows the populating label.
    updateButton();
    return mRootView;
  }

  @Override
  public void onDestroyView()
  {
    // Each recorded subscriber is removed from the exact target it was added to, either the
    // manager or one product. Clearing the map afterwards keeps a later destroy from removing them
    // a second time.
    for (Subscriber subscriber : mSubscriptions.keySet())
    {
      ActivityFactory.getFactory().postEvent(SubscriptonUtil.acquireEventSubscriber().set(mSubscriptions.get(subscriber), subscriber, Subscriber.EventType.REMOVE));
    }
    mSubscriptions.clear();
    super.onDestroyView();
  }

  /**
   * Adds subscribers, like order event
   */
  private void addSubscribers()
  {
    // A single subscriber serves the manager. A null key or the totals key refreshes the labels
    // and the button, and the new-order key plays the order animation. Only errors whose source is
    // the ManagerInventory itself reach the error dialog.
    Subscriber managerSubscriber = new Subscriber()
    {
      @Override
      public void onChange(Subscribable item, String key)
      {
        if (SubscriptonUtil.nullOrEquals(ManagerInventory.SUBSCRIBER_KEY_TOTALS, key))
        {
          updateTotals();
          updateButton();
        }
        if (key != null && key.equals(ManagerInventory.SUBSCRIBER_KEY_NEW)){
          animateNewOrder();
        }
      }

      @Override
      public void onError(Subscribable item, ErrorCode code)
      {
        if (item instanceof ManagerInventory)
        {
          handleOrderError(code);
        }
      }

      @Override
      public boolean shouldExecuteOnUI()
      {
        return true;
      }
    };
    // Recorded first so that onDestroyView posts the matching REMOVE for this ADD.
    mSubscriptions.put(managerSubscriber, ActivityFactory.getFactory().getManagerInventory());
    // Subscribe order changes
    ActivityFactory.getFactory().postEvent(SubscriptonUtil.acquireEventSubscriber().set(ActivityFactory.getFactory().getManagerInventory(), managerSubscriber, Subscriber.EventType.ADD));
    // Subscribe total changes
    ActivityFactory.getFactory().postEventUI(SubscriptonUtil.acquireEventSubscriber().set(ActivityFactory.getFactory().getManagerInventory(), managerSubscriber, Subscriber.EventType.CHANGE, ManagerInventory.SUBSCRIBER_KEY_TOTALS));
  }

  /**
   * Plays the create_order2 animation on the scroll view, and when it ends rebuilds the grid
   * through reAddViews so the rows appear again one at a time.
   */
  private void animateNewOrder(){
    Animation animation = AnimationUtils.loadAnimation(ActivityFactory.getStaticApplicationContext(),R.anim.create_order2);
    animation.setAnimationListener(new Animation.AnimationListener()
    {
      @Override
      public void onAnimationStart(Animation animation){
      }

      @Override
      public void onAnimationRepeat(Animation animation){
      }

      @Override
      public void onAnimationEnd(Animation animation){
        reAddViews();
      }
    });
    mContentRoot.startAnimation(animation);
  }

  /**
   * Detaches every child of the grid and re-adds them in their original order, one per
   * ANIMATION_INFLATE_CHILD_DELAY_MS step, so the LayoutTransition animates each appearance. The
   * button is disabled for the whole sequence, and only the runnable for the last child re-enables
   * it; if the grid has no children, no runnable is posted and the button stays in the populating
   * state.
   */
  private void reAddViews(){
    if (mGridContents.getLayoutTransition() == null){
      mGridContents.setLayoutTransition(new LayoutTransition());
    }

    mLayoutComplete = false;
    updateButton();

    final Handler handler = new Handler();

    // Children are copied into an array before removeAllViews empties the grid's own child list,
    // so the same view objects, with their subscribers, can be put back.
    final View views[] = new View[mGridContents.getChildCount()];
    for (int index = 0; index<views.length;index++){
      views[index] = mGridContents.getChildAt(index);
    }
    mGridContents.removeAllViews();
    for (int index = 0;index<views.length;index++){
      final int internalIndex = index;
      handler.postDelayed(new Runnable()
      {
        @Override
        public void run()
        {
          mGridContents.addView(views[internalIndex]);
          // Delays grow with the index, so the last child is added last, and only then is the
          // button re-enabled.
          if (internalIndex == views.length - 1)
          {
            mLayoutComplete = true;
            updateButton();
          }
        }
      }, index * UtilUI.ANIMATION_INFLATE_CHILD_DELAY_MS);
    }
  }

  /**
   * Send order create event
   */
  private void createOrder()
  {
    // An order with a total count of 0 is ignored; otherwise a primary action event targeting the
    // inventory is posted.
    ManagerInventory manager = ActivityFactory.getFactory().getManagerInventory();
    if (manager.getTotalCount() != 0)
    {
      ActivityFactory.getFactory().postEvent(new EventPrimaryAction(EventPrimaryAction.Target.INVENTORY));
    }
  }

  /**
   * Inflate all product row views, each on a staggered delay
   *
   * @param inflater Inflater to use for all product row views
   */
  private void inflateChildren(final LayoutInflater inflater)
  {
    Handler uiHandler = new Handler();
    final ItemProduct[] products = ActivityFactory.getFactory().getManagerManufacturing().getProducts();
    final ViewGroup contentRoot = (ViewGroup) mRootView.findViewById(R.id.grid_layout);
    // itemIndex counts headers and rows together, so for each product it is the grid position its
    // row will finally occupy.
    int itemIndex = 0;
    int type = -1;

    for (int i = 0; i < products.length; i++)
    {
      // Insert a header when the type changes
      if (products[i].getType() != type)
      {
        // Headers are appended at once, while rows come later. A header is added each time the
        // type differs from the previous product's type, so each type gets a single header only
        // when its products sit next to each other in the array.
        insertTypeHeader(inflater, contentRoot, products[i].getType());
        type = products[i].getType();
        itemIndex++;
      }
      final ItemProduct itemProduct = products[i];
      final int insertIndex = itemIndex;
      final int index = i;
      // Rows are inserted in ascending insertIndex order because the delay grows with it, which
      // places each row in front of the headers that follow it. For types [0, 0, 1], headers h0
      // and h1 are added at once, giving [h0, h1]. The rows then land at positions 1, 2 and 4,
      // giving [h0, r0, h1], then [h0, r0, r1, h1], then [h0, r0, r1, h1, r2].
      uiHandler.postDelayed(new Runnable()
      {
        @Override
        public void run()
        {
          inflateChild(itemProduct, inflater, contentRoot, insertIndex);
          // The last product also has the largest delay, so the grid is complete when its runnable
          // runs. With an empty product array no runnable is posted, and mLayoutComplete is not
          // set here.
          if (index == products.length - 1)
          {
            mLayoutComplete = true;
            updateButton();
          }
        }
      }, insertIndex * UtilUI.ANIMATION_INFLATE_CHILD_DELAY_MS);

      itemIndex++;
    }
  }

  /**
   * Inflate a single product row view and add it to the parent layout
   *
   * @param productItem Inventory item this view will be representing
   * @param inflater Inflater to use
   * @param contentRoot Root view all rows will be added to
   * @param insertIndex Index the view will be inserted at
   */
  private void inflateChild(final ItemProduct productItem, LayoutInflater inflater, ViewGroup contentRoot, int insertIndex)
  {
    final View productView = inflater.inflate(R.layout.item_supply, contentRoot, false);
    // insertIndex must not exceed the grid's current child count; the ascending delays in
    // inflateChildren ensure this.
    contentRoot.addView(productView, insertIndex);
    final ImageView iconRetail = (ImageView) productView.findViewById(R.id.item_icon_money);
    // The retail icon is shown only for retail products, and tapping it shows a short toast.
    iconRetail.setVisibility(productItem.isRetail() ? View.VISIBLE : View.GONE);
    iconRetail.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        Toast.makeText(ActivityFactory.getActivity(), ActivityFactory.getStaticResources().getString(R.string.toast_retail), Toast.LENGTH_SHORT).show();
      }
    });

    int imageIconRes = UtilUI.getItemImageResID(ActivityFactory.getStaticApplicationContext(), productItem);
    // A resource id of 0 is skipped, which leaves the icon as it was inflated.
    if (imageIconRes != 0)
    {
      ImageView iconView = (ImageView) productView.findViewById(R.id.item_image_icon);
      new AsyncSetImage(iconView, imageIconRes).go();
    }

    final InventorySubscriber subscriber = new InventorySubscriber(productView);
    ImageView plusButton = (ImageView) productView.findViewById(R.id.item_button_increase);
    View container = productView.findViewById(R.id.item_main_container);
    AccessibilityHelper.setDescription(plusButton, R.string.accessibility_add_one, productItem.getName());
    AccessibilityHelper.setDescription(container, R.string.accessibility_add_one, productItem.getName());
    // The plus button and the whole row container both post +1 through an OnTapHoldListener, and
    // the minus button below posts -1; the order totals and this row are refreshed through the
    // subscribers.
    plusButton.setOnTouchListener(new OnTapHoldListener(new Runnable()
    {
      @Override
      public void run()
      {
        ActivityFactory.getFactory().postEvent(new EventOrderAmount(productItem, 1));
      }
    }));
    container.setOnTouchListener(new OnTapHoldListener(new Runnable()
    {
      @Override
      public void run()
      {
        ActivityFactory.getFactory().postEvent(new EventOrderAmount(productItem, 1));
      }
    }));

    ImageView minusButton = (ImageView) productView.findViewById(R.id.item_button_decrease);
    AccessibilityHelper.setDescription(minusButton, R.string.accessibility_remove_one, productItem.getName());
    minusButton.setOnTouchListener(new OnTapHoldListener(new Runnable()
    {
      @Override
      public void run()
      {
        ActivityFactory.getFactory().postEvent(new EventOrderAmount(productItem, -1));
      }
    }));

    // Subscribe for changes
    mSubscriptions.put(subscriber, productItem);
    // ADD registers this row's subscriber with the product. The CHANGE event is set with no key,
    // and a null key is the case in which onChange refreshes every part of the row.
    ActivityFactory.getFactory().postEvent(SubscriptonUtil.acquireEventSubscriber().set(productItem, subscriber, Subscriber.EventType.ADD));
    ActivityFactory.getFactory().postEventUI(SubscriptonUtil.acquireEventSubscriber().set(productItem, subscriber, Subscriber.EventType.CHANGE));
    // Locked products keep their row in the grid but hidden; onChange toggles the row's visibility
    // when the unlocked key changes.
    productView.setVisibility(productItem.isUnlocked() ? View.VISIBLE : View.GONE);
  }

  /**
   * Inserts a type header row
   *
   * @param inflater Inflater to use
   * @param contentRoot Root view to add header to
   * @param type Item product type this header represents
   */
  private void insertTypeHeader(LayoutInflater inflater, ViewGroup contentRoot, int type)
  {
    // The header is stored in mHeaderMap before updateTypeHeader runs, because that method looks
    // it up there. type also indexes the label_item_types array, so it must be within that array's
    // bounds.
    ExpandingGridLayoutHeader layoutHeader = (ExpandingGridLayoutHeader) inflater.inflate(R.layout.item_grid_header, contentRoot, false);
    mHeaderMap.put(type, layoutHeader);
    SmartTextView textView = (SmartTextView) layoutHeader.findViewById(R.id.label_grid_header);
    textView.setTextIfNeeded(ActivityFactory.getStaticResources().getStringArray(R.array.label_item_types)[type]);
    updateTypeHeader(type);
    contentRoot.addView(layoutHeader);
  }

  /**
   * Update text associated with a header
   *
   * @param type Type header text to update
   */
  private void updateTypeHeader(int type)
  {
    // Needs a header for this type in mHeaderMap; inflateChildren always inserts the header before
    // any row of that type. The counts come from Util.countUnlocked and Util.countType over the
    // manager's inventory.
    ExpandingGridLayoutHeader layoutHeader = mHeaderMap.get(type);
    layoutHeader.updateCount(Util.countUnlocked(ActivityFactory.getFactory().getManagerInventory().getInventory(), type), Util.countType(ActivityFactory.getFactory().getManagerInventory().getInventory(), type));
  }

  /**
   * Update text shown running order count, cost and time text
   */
  private void updateTotals()
  {
    ManagerInventory inventory = ActivityFactory.getFactory().getManagerInventory();
    // The display count both picks the plural form and supplies the number shown.
    mCountView.setTextIfNeeded(ActivityFactory.getStaticResources().getQuantityString(R.plurals.label_item_count, inventory.getTotalCountDisplay(), Integer.toString(inventory.getTotalCountDisplay())));
    double value = inventory.getTotalValueDisplay();
    mValueView.setTextIfNeeded(NumberFormatter.formatCurrency(value));
    // The value label turns green for any nonzero total; exactly 0.0 keeps the default text color.
    mValueView.setTextColor(value == 0.0 ? ActivityFactory.getStaticResources().getColor(R.color.text_default) : ActivityFactory.getStaticResources().getColor(R.color.green));
    int time = inventory.getTotalTimeDisplay();
    String text;
    // Times above 60 seconds are shown in whole minutes by integer division: 60 shows as 60
    // seconds, 61 and 119 both show as 1 minute, and 120 shows as 2 minutes.
    if (time > 60)
    {
      text = ActivityFactory.getStaticResources().getQuantityString(R.plurals.label_time_minute, time / 60, Integer.toString(time / 60));
    }
    else
    {
      text = ActivityFactory.getStaticResources().getQuantityString(R.plurals.label_time_second, time, Integer.toString(time));
    }
    mTimeView.setTextIfNeeded(text);
  }

  /**
   * Update the create button text and color to reflect the order state
   */
  private void updateButton()
  {
    // Cases are checked in priority order, each overriding the blue create-order default: still
    // populating, then an empty order (neutral), then an order that fails isValid (red).
    ManagerInventory inventory = ActivityFactory.getFactory().getManagerInventory();
    int button = R.drawable.button_blue;
    int text = R.string.button_create_order;
    if (!mLayoutComplete)
    {
      text = R.string.button_populating_list;
      button = R.drawable.button_neutral;
    }
    else if (inventory.getOrder().getTotalCount() == 0)
    {
      text = R.string.button_items_none;
      button = R.drawable.button_neutral;
    }
    else if (!inventory.getOrder().isValid())
    {
      text = R.string.button_items_missing;
      button = R.drawable.button_red;
    }
    mCreateButton.setBackgroundResource(button);
      mCreateButton.setText(text);
  }

  protected void handleOrderError(ErrorCode code)
  {
    // Only MISSING_ITEMS has its own message; any other code shows the unknown-error dialog.
    if (code == ErrorCode.MISSING_ITEMS)
    {
      showError(ActivityFactory.getStaticResources().getString(R.string.error_title_missing_items), ActivityFactory.getStaticResources().getString(R.string.error_text_missing_items), FragmentModal.Mode.ALERT_DISMISS);
    }
    else
    {
      handleGenericError(code);
    }
  }

  private void handleGenericError(ErrorCode code)
  {
    // The code is passed as a format argument so the unknown-error text can include it.
    showError(ActivityFactory.getStaticResources().getString(R.string.error_title_unknown), ActivityFactory.getStaticResources().getString(R.string.error_text_unknown, code), FragmentModal.Mode.ALERT_DISMISS);
  }

  private void showError(String header, String body, FragmentModal.Mode mode)
  {
    // The modal is created on the first error and reused, retitled, for every later error.
    if (mModal == null)
    {
      mModal = new FragmentModal(header, body, mode);
    }
    else
    {
      mModal.set(header, body, mode);
    }
    // A modal that is still open is only retitled.
    if (mModal.isAdded())
    {
      return;
    }
    FragmentTransaction transaction = getFragmentManager().beginTransaction();
    // The modal is added into the container whose id is this fragment's root view, so it overlays
    // the inventory. It is added at once, so that an error right after this one finds it added.
    transaction.add(mRootView.getId(), mModal);
    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    transaction.commitNow();
  }

  /**
   * Inventory subscriber. Monitors an item and updates row view as needed
   */
  private class InventorySubscriber implements Subscriber
  {
    /**
     * Root view of a product row
     */
    private final View mProductView;

    /**
     * Item image icon
     */
    private final ImageView mIconView;

    /**
     * Name label
     */
    private final SmartTextView mNameView;

    /**
     * Value label
     */
    private final SmartTextView mValueView;

    /**
     * Count label
     */
    private final SmartTextView mCountView;

    /**
     * Ring behind count used for the count animation
     */
    private final View mRingView;

    /**
     * Button to decrease order amount
     */
    private final ImageView mButtonDecrease;
    /**
     * Button to increase order amount
     */
    private final ImageView mButtonIncrease;

    /**
     * Icon used to warn item amount in order exceeds what is in stock
     */
    private final View mWarningIconView;

    /**
     * Shows how much is being ordered
     */
    private final SmartTextView mPurchaseView;

    /**
     * The header bar
     */
    private final View mHeaderView;

    /**
     * Looks up every row view once, so onChange only updates views and does no repeated lookups by
     * id.
     */
    public InventorySubscriber(View productView)
    {
      mProductView = productView;
      mIconView = (ImageView) productView.findViewById(R.id.item_image_icon);
      mNameView = (SmartTextView) mProductView.findViewById(R.id.item_text_name);
      mValueView = (SmartTextView) mProductView.findViewById(R.id.item_text_cost_value);
      mCountView = (SmartTextView) mProductView.findViewById(R.id.item_text_count);
      mRingView = mProductView.findViewById(R.id.item_number_ring);
      mButtonDecrease = (ImageView) mProductView.findViewById(R.id.item_button_decrease);
      mButtonIncrease = (ImageView) mProductView.findViewById(R.id.item_button_increase);
      mWarningIconView = mProductView.findViewById(R.id.item_warning_icon);
      mPurchaseView = (SmartTextView) mProductView.findViewById(R.id.item_text_purchase);
      mHeaderView = mProductView.findViewById(R.id.item_header_bar);
    }

    @Override
    public void onChange(Subscribable item, String key)
    {
      // The cast relies on this subscriber only being added to ItemProduct targets, as
      // inflateChild does.
      ItemProduct product = (ItemProduct) item;
      Order order = ActivityFactory.getFactory().getManagerInventory().getOrder();
      int amount = order.getCount(product);
      // Button colors are recomputed on every change, whatever the key. Decrease is neutral when
      // the ordered amount is 0. Increase stays green while the ordered amount is below the stock
      // count.
      mButtonDecrease.setBackgroundResource(amount == 0 ? R.drawable.button_neutral : R.drawable.button_red);
      mButtonIncrease.setBackgroundResource(amount < product.getCount() ? R.drawable.button_green : R.drawable.button_neutral);

      // A null key means a full refresh, so the name and unit value, which only change here, are
      // set along with every keyed branch below.
      if (key == null)
      {
        mNameView.setTextIfNeeded(product.getName());
        populateValue(product);
      }

      if (SubscriptonUtil.nullOrEquals(Item.SUBSCRIBER_KEY_UNLOCKED, key))
      {
        mProductView.setVisibility(product.isUnlocked() ? View.VISIBLE : View.GONE);
        // Unlocking changes how many products of this type are unlocked, so that type's header
        // count is refreshed too.
        updateTypeHeader(product.getType());
      }

      if (SubscriptonUtil.nullOrEquals(Item.SUBSCRIBER_KEY_COUNT, key))
      {
        UtilUI.handleRingAnimation(mCountView, mRingView, product.getCountDisplay());
        mCountView.setTextIfNeeded(String.format(ActivityFactory.FORMAT_BASIC_NUMBER, product.getCountDisplay()));
        AccessibilityHelper.setDescription(mCountView, R.string.accessibility_count, product.getName(), product.getCountDisplay());

        // The product icon fades to 25% opacity when the stock count is 0.
        mIconView.setAlpha(product.getCount() == 0 ? .25f : 1f);

        // Stock changed, so the button state may change too
        updateButton();
      }

      if (SubscriptonUtil.nullOrEquals(Order.SUBSCRIBER_KEY_ITEM_COUNT, key))
      {
        populateAmount(product, amount);
      }

      // Compares displayed stock with the ordered amount; for example, a stock of 2 with 3 ordered
      // shows the warning. INVISIBLE rather than GONE keeps the icon's space, so the row layout
      // does not shift.
      boolean tooManyToBuy = product.getCountDisplay() < ActivityFactory.getFactory().getManagerInventory().getOrder().getCount(product);
      mWarningIconView.setVisibility(tooManyToBuy ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Row subscribers ignore errors; order errors are shown by the manager subscriber.
     */
    @Override
    public void onError(Subscribable item, ErrorCode code)
    {
    }

    @Override
    public boolean shouldExecuteOnUI()
    {
      return true;
    }

    /**
     * Updates order amount and its value in the view
     */
    private void populateAmount(ItemProduct product, int itemAmount)
    {
      // Builds "+<amount> <separator> <total>" with only the total colored. For example, 3 units
      // at a value of 2.5 give a total of 7.5 in green; an amount of 0 uses the default text color
      // and the plain header color.
      double totalValue = product.getValue() * itemAmount;
      SpannableStringBuilder stringBuilder = new SpannableStringBuilder("+ " + ActivityFactory.SEPARATOR_CHARACTER + " ");
      int textColor = ActivityFactory.getStaticResources().getColor(R.color.green);
      int headerColor = ActivityFactory.getStaticResources().getColor(R.color.green_header);
      if (itemAmount == 0)
      {
        headerColor = ActivityFactory.getStaticResources().getColor(R.color.item_header1);
        textColor = ActivityFactory.getStaticResources().getColor(R.color.text_default);
      }
      // The span covers only the trailing space. The insert at index 1 shifts it right, and
      // because the span is INCLUSIVE_INCLUSIVE, replacing that one character stretches it over
      // the formatted currency.
      stringBuilder.setSpan(new ForegroundColorSpan(textColor), stringBuilder.length() - 1, stringBuilder.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
      stringBuilder.insert(1, Integer.toString(itemAmount));
      stringBuilder.replace(stringBuilder.length() - 1, stringBuilder.length(), NumberFormatter.formatCurrency(totalValue));
      mPurchaseView.setTextIfNeeded(stringBuilder);
      mHeaderView.setBackgroundColor(headerColor);
    }

    /**
     * Update the value label of an item
     */
    private void populateValue(ItemProduct product)
    {
      // Shows the unit value of one product, always in green.
      mValueView.setTextIfNeeded(NumberFormatter.formatCurrency(product.getValue()));
      mValueView.setTextColor(ActivityFactory.getStaticResources().getColor(R.color.green));
    }
  }

  /**
   * The superclass gets the back press first. If it declines and the error modal is open, the
   * modal is dismissed and the press counts as handled; otherwise the press is passed on.
   */
  @Override
  public boolean onBackPressed()
  {
    boolean handled = super.onBackPressed();
    if (!handled)
    {
      if (mModal != null && mModal.isAdded())
      {
        mModal.dismiss();
        handled = true;
      }
      else
      {
        handled = false;
      }
    }
    return handled;
  }
}
