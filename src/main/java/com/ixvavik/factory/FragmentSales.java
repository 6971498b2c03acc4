/*
 * Shows the sales tab: one RecyclerView that lists orders under three section headers, one per
 * order state, each row with its items, value, date, time left and an action button. The fragment
 * keeps its own sorted copy of the orders. A ManagerSales subscriber feeds it additions and
 * clears, and a per-order subscriber reports state changes, removals and timer ticks. After each
 * change the header positions are recomputed from per-state counts, the adapter is told what
 * moved, and the headers are rebound so their counts stay current. Adapter positions mix headers
 * and orders, so an order's position is its list index plus the number of headers before it.
 */
package com.ixvavik.factory;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ixvavik.factory.core.ErrorCode;
import com.ixvavik.factory.core.ManagerItems;
import com.ixvavik.factory.core.ManagerSales;
import com.ixvavik.factory.core.Util;
import com.ixvavik.factory.events.EventFragmentCreated;
import com.ixvavik.factory.events.EventOrderAction;
import com.ixvavik.factory.items.Item;
import com.ixvavik.factory.items.Order;
import com.ixvavik.factory.items.Subscribable;
import com.ixvavik.factory.items.Subscriber;
import com.ixvavik.factory.items.SubscriptonUtil;
import com.ixvavik.factory.widgets.SmartTextView;
import com.ixvavik.factory.widgets.UtilUI;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FragmentSales extends TabFragment {

    /**
     * Date label formats, picked in onBind by the order's state ordinal minus one, so a CREATED
     * order uses the first entry.
     */
    private String[] mDateStrings;

    private DateFormat mDateFormatter;
    private String mOrderNameFormat;
    private String[] mSectionLabels;
    /**
     * Maps each view holder's root view to its click listener, so onBind can point the same
     * listener at whichever order the holder now shows.
     */
    private HashMap<View, OrderActionListener> mListeners;
    private Subscriber mOrderSubscriber;
    private SalesOrderAdapter mAdapter;
    /**
     * Maps each bound time-left view to the order it shows, so a timer tick updates only the rows
     * currently on screen; entries are dropped when a holder is recycled.
     */
    private HashMap<SmartTextView, Order> mTimerViews;

    /**
     * The fragment's own list of orders, kept sorted after each insert or state change; all
     * position math below reads from it.
     */
    private ArrayList<Order> mOrdersCopy = new ArrayList<>();
    /**
     * Adapter positions of the three section headers; the initial values match an empty list,
     * where the headers sit at 0, 1 and 2.
     */
    private int[] mSectionIndices = {0, 1, 2};

    @Override
    public int getTabIndex() {
        return ActivityFactory.TAB_INDEX_SALES;
    }

    @Override
    public String getTutorialTitle() {
        return ActivityFactory.getStaticResources().getString(R.string.help_title_tutorial_4);
    }

    @Override
    public String getTutorialText() {
        return ActivityFactory.getStaticResources().getString(R.string.help_text_tutorial_4);
    }

    @Override
    public String getHelpTitle() {
        return ActivityFactory.getStaticResources().getString(R.string.help_title_sales);
    }

    @Override
    public String getHelpText() {
        return ActivityFactory.getStaticResources().getString(R.string.help_text_sales);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The maps and the adapter are rebuilt each time the view is created, so nothing carries
        // over from an earlier view.
        mListeners = new HashMap<>();
        mTimerViews = new HashMap<>();
        mAdapter = new SalesOrderAdapter();

        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_sales, container, false);
        // The list is built in code and added to the inflated root, where it fills the whole
        // frame.
        RecyclerView recyclerView = new RecyclerView(getActivity());
        recyclerView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Change animations are turned off just below, so the frequent notifyItemChanged calls for
        // headers and moved rows rebind in place without a cross-fade.
        recyclerView.setAdapter(mAdapter);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.getItemAnimator().setAddDuration(UtilUI.ANIMATION_LIST_LAYOUT_DURATION_MS);
        recyclerView.getItemAnimator().setRemoveDuration(UtilUI.ANIMATION_LIST_LAYOUT_DURATION_MS);
        recyclerView.getItemAnimator().setMoveDuration(UtilUI.ANIMATION_LIST_LAYOUT_DURATION_MS);

        mRootView.addView(recyclerView);

        mOrderNameFormat = ActivityFactory.getStaticResources().getString(R.string.label_order_number);
        mSectionLabels = ActivityFactory.getStaticResources().getStringArray(R.array.label_order_sections);
        mDateStrings = ActivityFactory.getStaticResources().getStringArray(R.array.label_order_dates);
        // Dates are formatted in the device locale, but the finished label is uppercased with US
        // rules in onBind.
        mDateFormatter = new SimpleDateFormat(ActivityFactory.getStaticResources().getString(R.string.order_date_format), Locale.getDefault());

        // Attached to each order in onOrderAdded; it routes state, removal and timer notifications
        // to the handlers below, and is asked to run them on the UI thread.
        mOrderSubscriber = new Subscriber() {
            @Override
            public boolean shouldExecuteOnUI() {
                return true;
            }

            @Override
            public void onError(Subscribable item, ErrorCode code) {
            }

            @Override
            public void onChange(Subscribable item, String key) {
                // Keys are null-checked before equals, so a notification without a key triggers
                // neither the state nor the removal handler.
                if (key != null && key.equals(Order.SUBSCRIBER_KEY_STATE))
                    onOrderStateChanged((Order) item);
                if (key != null && key.equals(Order.SUBSCRIBER_KEY_REMOVED))
                    onOrderRemoved((Order) item);
                if (SubscriptonUtil.nullOrEquals(Order.SUBSCRIBER_KEY_TIMER, key))
                    onOrderTimer((Order) item);
            }

        };

        ManagerSales managerSales = ActivityFactory.getFactory().getManagerSales();

        // Listens to ManagerSales itself: a new Order is added to the list, and a clear empties
        // it.
        Subscriber sub = new Subscriber() {
            @Override
            public boolean shouldExecuteOnUI() {
                return true;
            }

            @Override
            public void onError(Subscribable item, ErrorCode code) {
            }

            @Override
            public void onChange(Subscribable item, String key) {
                if (key != null && key.equals(ManagerSales.SUBSCRIBER_KEY_ADDED)) {
                    // Only Order instances are handled; any other item reported as added is
                    // ignored.
                    if (item instanceof Order)
                        onOrderAdded((Order) item);
                }
                if (key != null && key.equals(ManagerSales.SUBSCRIBER_KEY_CLEARED)) {
                    clearOrders();
                }
            }
        };

        // Subscribing goes through a posted event rather than a direct call, using a pooled event
        // object from SubscriptonUtil.
        ActivityFactory.getFactory().postEvent(SubscriptonUtil.acquireEventSubscriber().set(managerSales, sub, Subscriber.EventType.ADD));

        ActivityFactory.getFactory().postEvent(new EventFragmentCreated(EventFragmentCreated.Type.SALES));

        return mRootView;
    }

    /**
     * Removes an order's row and shrinks the following header positions by one.
     */
    private void onOrderRemoved(Order order) {

        // The position must be found before the order leaves the list, because getAdapterIndex
        // searches mOrdersCopy and would return -1 afterwards.
        int adapterIndex = getAdapterIndex(order);
        mOrdersCopy.remove(order);
        updateSectionIndices();
        mAdapter.notifyItemRemoved(adapterIndex);
        // Header counts changed, so all three headers are rebound after the structural
        // notification.
        updateSectionViews();

    }

    /**
     * Empties the list and resets the headers to positions 0, 1 and 2; a full data-set change is
     * used since every row is gone.
     */
    private void clearOrders() {
        mOrdersCopy.clear();
        updateSectionIndices();
        mAdapter.notifyDataSetChanged();
        updateSectionViews();
    }

    /**
     * Inserts an order at its sorted place and subscribes to its updates.
     */
    private void onOrderAdded(Order order) {

        mOrdersCopy.add(order);
        Collections.sort(mOrdersCopy);
        updateSectionIndices();

        // The per-order subscriber is detached and then attached again for this order, in that
        // order.
        ActivityFactory.getFactory().postEvent(SubscriptonUtil.acquireEventSubscriber().set(order, mOrderSubscriber, Subscriber.EventType.REMOVE));
        ActivityFactory.getFactory().postEvent(SubscriptonUtil.acquireEventSubscriber().set(order, mOrderSubscriber, Subscriber.EventType.ADD));

        // For example, a new CREATED order (ordinal 1) sorted to list index 0 goes to adapter
        // position 1, just under the first header; the math relies on the sort grouping orders by
        // state in section order.
        int adapterIndex = mOrdersCopy.indexOf(order) + order.getState().ordinal();
        mAdapter.notifyItemInserted(adapterIndex);
        updateSectionViews();

    }

    /**
     * Only SOLD and COMPLETED move a row to another section; any other state leaves the list as it
     * is.
     */
    private void onOrderStateChanged(Order order) {

        switch (order.getState()) {

            case SOLD:
                // Move the item into the next section
                handleOrderMoved(order);
                break;
            case COMPLETED:
                // Move the item into the next section
                handleOrderMoved(order);
                break;
        }

    }

    /**
     * Scans the bound time-left views and refreshes those showing this order; an order not on
     * screen has no entry and nothing is updated.
     */
    protected void onOrderTimer(Order order) {
        for (Map.Entry<SmartTextView, Order> entry : mTimerViews.entrySet()) {
            if (entry.getValue() == order) {
                entry.getKey().setTextIfNeeded(NumberFormatter.formatTime(order.getTimeLeft()));
            }
        }
    }

    /**
     * Moves a row whose state has just advanced by one section, from its old position to its new
     * one.
     */
    private void handleOrderMoved(Order order) {

        // The state has already advanced, so one fewer header preceded the row before the move: a
        // CREATED order now SOLD at list index 2 was at position 2 + 2 - 1 = 3.
        int oldIndex = mOrdersCopy.indexOf(order) + order.getState().ordinal() - 1;
        Collections.sort(mOrdersCopy);
        updateSectionIndices();
        int newIndex = mOrdersCopy.indexOf(order) + order.getState().ordinal();
        mAdapter.notifyItemMoved(oldIndex, newIndex);
        mAdapter.notifyItemChanged(newIndex); // Otherwise binder won't fire
        updateSectionViews();

    }

    // Each section header sits after the previous header and its orders
    private void updateSectionIndices() {
        // With 2 CREATED and 1 SOLD order the headers land at 0, 3 and 5, leaving positions 1-2
        // and 4 for orders.
        int offset = 0;
        mSectionIndices[0] = offset++;
        offset += getCountByState(Order.State.CREATED);
        mSectionIndices[1] = offset++;
        offset += getCountByState(Order.State.SOLD);
        mSectionIndices[2] = offset;
    }

    /**
     * Rebinds the three header rows so their counts match the latest per-state totals.
     */
    private void updateSectionViews() {
        for (int i = 0; i < mSectionIndices.length; i++) {
            mAdapter.notifyItemChanged(mSectionIndices[i]);
        }
    }

    /**
     * Linear count of orders in one state; called for each header on each rebind.
     */
    private int getCountByState(Order.State state) {
        int count = 0;
        for (Order order : mOrdersCopy) {
            if (order.getState() == state)
                ++count;
        }
        return count;
    }

    /**
     * Returns how many headers sit at or before a position, which is the amount to subtract to
     * reach a list index: with headers at 0, 3 and 5, position 4 gives 2 and so list index 2.
     */
    private int getSectionOffset(int position) {
        int i;
        for (i = 0; i < mSectionIndices.length; i++) {
            if (mSectionIndices[i] > position)
                return i;
        }
        return i;
    }

    /**
     * Walks every adapter position, skips headers, and compares the order there by identity; it
     * returns -1 if the order is not in the list.
     */
    private int getAdapterIndex(Order order) {
        for (int i = 0; i < mAdapter.getItemCount(); i++) {
            int sectionIndex = Util.findIndex(mSectionIndices, i);
            if (sectionIndex == -1) {
                Order orderAt = mOrdersCopy.get(i - getSectionOffset(i));
                if (orderAt == order)
                    return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

    /**
     * Uses a single row type: every row inflates the same layout, which holds both a header and an
     * order view, and onBind shows one of them.
     */
    private class SalesOrderAdapter extends RecyclerView.Adapter<SalesOrderViewHolder> {

        @Override
        public SalesOrderViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_sale, viewGroup, false);
            return new SalesOrderViewHolder(view);
        }

        @Override
        public void onBindViewHolder(SalesOrderViewHolder salesOrderViewHolder, int i) {
            salesOrderViewHolder.onBind(i);
        }

        @Override
        public void onViewRecycled(SalesOrderViewHolder holder) { // Disposing views
            // Drops the recycled row's time-left view so timer ticks stop writing to a view that
            // may be rebound to another order.
            mTimerViews.remove(holder.mTimeLeft);
        }

        @Override
        public int getItemCount() {
            // Rows are all orders plus the three headers, which are always present even with no
            // orders.
            return mOrdersCopy == null ? 0 : mOrdersCopy.size() + mSectionIndices.length;
        }
    }

    /**
     * Holds the views of one row, which is either a section header or an order, depending on the
     * position it is bound to.
     */
    private class SalesOrderViewHolder extends RecyclerView.ViewHolder {
        private final View mSectionView;
        private final View mItemView;
        private final View mContentsView;
        private final SmartTextView mSectionLabel;
        private final SmartTextView mSectionCount;
        private final SmartTextView mTitle;
        private final SmartTextView mDate;
        private final SmartTextView mValue;
        private final SmartTextView mTimeLeft;
        private final View mSearchingView;
        private final AnimationDrawable mSearchingDrawable;
        private final ViewGroup mComponentListView;
        private final ImageView mActionView;

        public SalesOrderViewHolder(View view) {
            super(view);

            mSectionView = view.findViewById(R.id.item_sales_section_header);
            mItemView = view.findViewById(R.id.item_sales_item);
            mContentsView = view.findViewById(R.id.item_sales_content);
            mComponentListView = (ViewGroup) view.findViewById(R.id.item_sales_list);

            mSectionLabel = (SmartTextView) mSectionView.findViewById(R.id.label_list_header);
            mSectionCount = (SmartTextView) mSectionView.findViewById(R.id.label_list_count);
            mTitle = (SmartTextView) view.findViewById(R.id.item_sales_order);
            mDate = (SmartTextView) view.findViewById(R.id.item_sales_date);
            mValue = (SmartTextView) view.findViewById(R.id.item_sales_value);
            mTimeLeft = (SmartTextView) view.findViewById(R.id.item_sales_time_left);
            mSearchingView = view.findViewById(R.id.item_sales_searching);
            mSearchingDrawable = (AnimationDrawable) mSearchingView.getBackground();
            // The searching animation starts once here and keeps running; onBind only shows or
            // hides its view.
            mSearchingDrawable.start();

            mActionView = (ImageView) view.findViewById(R.id.item_sales_action);

            OrderActionListener actionListener = new OrderActionListener();
            mActionView.setOnClickListener(actionListener);

            // Keyed by the same view passed to super, which onBind reads back as itemView.
            mListeners.put(view, actionListener);

        }

        /**
         * A position that is in mSectionIndices draws a header; any other position draws the order
         * it maps to.
         */
        public void onBind(int i) {

            int sectionIndex = Util.findIndex(mSectionIndices, i);

            if (sectionIndex != -1) {

                // Header 0 counts the state with ordinal 1, so the three headers cover ordinals 1
                // to 3, the same states summed in updateSectionIndices.
                int count = getCountByState(Order.State.values()[(sectionIndex + 1)]);

                mSectionView.setVisibility(View.VISIBLE);
                mItemView.setVisibility(View.GONE);

                mSectionLabel.setTextIfNeeded(mSectionLabels[sectionIndex]);
                mSectionCount.setTextIfNeeded(String.format(ActivityFactory.FORMAT_BASIC_NUMBER, count));

                mSectionLabel.setOnClickListener(AccessibilityHelper.DUMMY_CLICK);
                mSectionCount.setOnClickListener(AccessibilityHelper.DUMMY_CLICK);

                AccessibilityHelper.setDescription(mSectionCount, R.string.accessibility_sales_header, count, mSectionLabels[sectionIndex]);

            } else {

                mSectionView.setVisibility(View.GONE);
                mItemView.setVisibility(View.VISIBLE);

                mItemView.setOnClickListener(AccessibilityHelper.DUMMY_CLICK);

                // Converts the adapter position to a list index by subtracting the headers that
                // come before it.
                Order order = mOrdersCopy.get(i - getSectionOffset(i));

                // The holder's shared listener is pointed at this order, so a click acts on
                // whatever the row shows now.
                OrderActionListener actionListener = mListeners.get(itemView);

                actionListener.setOrder(order);
                // Registers this view for timer ticks; rebinding the same holder replaces the
                // previous order for this view.
                mTimerViews.put(mTimeLeft, order);

                mTitle.setTextIfNeeded(String.format(mOrderNameFormat, order.getNumber()));
                mValue.setTextIfNeeded(NumberFormatter.formatCurrency(order.getTotalValue()));
                // Completed orders show their value in the default text color, all others in
                // green.
                mValue.setTextColor(ActivityFactory.getStaticResources().getColor(order.getState() == Order.State.COMPLETED ? R.color.text_default : R.color.green));
                String dateFormatted = mDateFormatter.format(new Date(order.getDate()));
                mDate.setTextIfNeeded(String.format(mDateStrings[order.getState().ordinal() - 1], dateFormatted).toUpperCase(Locale.US));
                mTimeLeft.setTextIfNeeded(NumberFormatter.formatTime(order.getTimeLeft()));

                populateContents(order);

                // The searching animation and the countdown show only while the order is still
                // CREATED.
                if (order.getState() == Order.State.CREATED) {
                    mSearchingView.setVisibility(View.VISIBLE);
                    mTimeLeft.setVisibility(View.VISIBLE);
                } else {
                    mSearchingView.setVisibility(View.GONE);
                    mTimeLeft.setVisibility(View.GONE);
                }

                // Defaults to a red cancel button; SOLD switches to a green ship button, and
                // COMPLETED keeps red with the cancel icon but gets its own accessibility text.
                int buttonColor = R.drawable.button_red;
                int buttonDrawable = R.drawable.button_icon_cancel;

                switch (order.getState()) {

                    case CREATED:
                        AccessibilityHelper.setDescription(mActionView,
                                R.string.accessibility_sales_button_cancel,
                                NumberFormatter.formatCurrency(order.getTotalValue()));
                        break;
                    case SOLD:
                        buttonColor = R.drawable.button_green;
                        buttonDrawable = R.drawable.button_icon_ship;
                        AccessibilityHelper.setDescription(mActionView,
                                R.string.accessibility_sales_button_collect,
                                NumberFormatter.formatCurrency(order.getTotalValue()));
                        break;
                    case COMPLETED:
                        buttonDrawable = R.drawable.button_icon_cancel;
                        AccessibilityHelper.setDescription(mActionView,
                                R.string.accessibility_sales_button_clear,
                                NumberFormatter.formatCurrency(order.getTotalValue()));
                        break;
                }

                mActionView.setBackgroundResource(buttonColor);
                mActionView.setImageResource(buttonDrawable);

                mTitle.setOnClickListener(AccessibilityHelper.DUMMY_CLICK);
                mDate.setOnClickListener(AccessibilityHelper.DUMMY_CLICK);
                mTimeLeft.setOnClickListener(AccessibilityHelper.DUMMY_CLICK);

            }
        }

        /**
         * Rebuilds the row's item list from scratch, since a recycled holder still holds the
         * previous order's items.
         */
        private void populateContents(Order order) {

            mComponentListView.removeAllViews();

            LayoutInflater inflater = LayoutInflater.from(ActivityFactory.getStaticApplicationContext());
            ManagerItems managerItems = ActivityFactory.getFactory().getManagerItems();

            int[] counts = order.getCounts();
            int[] ids = order.getIDs();

            for (int i = 0; i < counts.length; i++) {
                // Counts and IDs are parallel arrays; entries with a zero count are left out of
                // the list.
                if (counts[i] == 0) continue;
                Item item = managerItems.getItemByID(ids[i]);
                addContentItem(inflater, item, counts[i]);
            }

        }

        /**
         * Adds one item line; the inflated layout is read positionally, child 0 being the name and
         * child 1 the count.
         */
        private void addContentItem(LayoutInflater inflater, Item item, int orderCount) {

            ViewGroup content = (ViewGroup) inflater.inflate(R.layout.item_order_content, mComponentListView, false);
            AccessibilityHelper.setDescription(content, R.string.accessibility_sales_item, orderCount, item.getName());
            mComponentListView.addView(content);

            SmartTextView nameView = (SmartTextView) content.getChildAt(0);
            nameView.setTextIfNeeded(item.getName());

            SmartTextView countView = (SmartTextView) content.getChildAt(1);
            countView.setTextIfNeeded(String.format(ActivityFactory.FORMAT_BASIC_NUMBER, orderCount));

        }

    }

    /**
     * One instance per view holder, retargeted in onBind, so it always acts on the order last
     * bound to that row.
     */
    private class OrderActionListener implements View.OnClickListener {

        private Order mOrder;

        public void setOrder(Order order) {
            mOrder = order;
        }

        @Override
        public void onClick(View v) {
            // Posts the action for the current order; what the action does is decided by whoever
            // handles EventOrderAction.
            ActivityFactory.getFactory().postEvent(new EventOrderAction(mOrder));
        }
    }
}
