/*
 * Keeps a count per item, parallel to the item id list captured at construction. Whenever counts
 * change, it recomputes totals (units, distinct types, value and sell time) from the factory's
 * item manager. The order moves from INVENTORY to CREATED in createOrder, which deducts stock and
 * starts a countdown; update ticks that countdown and marks the order SOLD at zero. From there
 * doAction collects the value (COMPLETED) or, while CREATED, cancels. Every transition stamps the
 * date, notifies the order's subscribers with a change key and informs the sales manager. Save and
 * restore keep the number, state, date, countdown and counts.
 */
package com.ixvavik.factory.items;

import com.ixvavik.factory.ActivityFactory;
import com.ixvavik.factory.core.ErrorCode;
import com.ixvavik.factory.core.Updateable;
import com.ixvavik.factory.core.Util;
import com.ixvavik.saveable.Save;
import com.ixvavik.saveable.Saveable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;

public class Order implements Saveable, Updateable, Subscribable, Comparable<Order>
{
    /**
     * Change keys sent to onChange: state on every setState, totals after each recompute,
     * item_count to the affected Item's subscribers, and timer when the rounded countdown changes.
     */
    public static final String SUBSCRIBER_KEY_REMOVED = "removed";
    public static final String SUBSCRIBER_KEY_STATE = "state";
    public static final String SUBSCRIBER_KEY_TOTALS = "totals";
    public static final String SUBSCRIBER_KEY_ITEM_COUNT = "item_count";
    public static final String SUBSCRIBER_KEY_TIMER = "timer";

    /**
     * Sell time counts at most 6 units of one item, so larger quantities add no time;
     * SELL_TIME_MINIMUM seconds are added to any order with at least one unit.
     */
    private static final int    SELL_TIME_MAX_COUNT = 6;
    private static final int    SELL_TIME_MINIMUM = 4;

    /**
     * Each distinct item type present stretches the summed sell time by 20 percent.
     */
    private static final float  SELL_TIME_DIFFERENT_TYPES = 0.2f;

    /**
     * Parallel arrays fixed at construction: slot i holds the ordered count of the item whose id
     * is mItemIDs[i].
     */
    private final int[] mItemIDs;
    private final int[] mItemCounts;

    /**
     * These totals are derived by updateTotals and are not saved, so restoreFromSave recomputes
     * them.
     */
    private int mTotalCount;
    private int mTotalTypeCount;
    private double mTotalValue;
    private double mTotalTime;
    private long mDate;

    /**
     * Seconds remaining in the CREATED countdown; createOrder sets it from mTotalTime, and it is
     * saved with the order.
     */
    private double mTimeLeft;

    private State mState = State.INVENTORY;

    private final ArrayList<Subscriber> mSubscribers = new ArrayList<>();

    /**
     * A random 8-digit uppercase hex label; nothing checks it against other orders.
     */
    private String mOrderNumber = generateID(8);

    /**
     * Each pass draws 0 to 15 and appends that single hex digit, so chars=8 yields exactly eight
     * characters from 0-9 and A-F.
     */
    private static String generateID( int chars )
    {
        StringBuilder sb = new StringBuilder();

        Random r = new Random();

        for( int i = 0; i < chars; i++ )
            sb.append(Integer.toHexString(r.nextInt(16)));

        return sb.toString().toUpperCase( Locale.US );
    }

    /**
     * Stamps wall-clock milliseconds at construction and on every state change; compareTo orders
     * on this value.
     */
    private void markDate()
    {
        mDate = System.currentTimeMillis();
    }

    /**
     * Totals are left out because they derive from the counts and the current item data.
     */
    @Override
    public void addToSave( Save saveFile, String scope )
    {
        saveFile.put( scope, "mOrderNumber", mOrderNumber );
        saveFile.put( scope, "mState", mState.name() );
        saveFile.put( scope, "mDate", mDate );
        saveFile.put( scope, "mTimeLeft", mTimeLeft );
        saveFile.put( scope, "mItemIDs", mItemIDs );
        saveFile.put( scope, "mCounts", mItemCounts );
    }

    @Override
    public void restoreFromSave( Save saveFile, String scope )
    {
        mOrderNumber = saveFile.get( scope, "mOrderNumber" );
        // valueOf throws if the saved name matches no State constant.
        mState = State.valueOf( saveFile.get( scope, "mState" ) );
        mDate = saveFile.getLong( scope, "mDate" );
        mTimeLeft = saveFile.getDouble( scope, "mTimeLeft" );
        int[] ids = saveFile.getIntArray( scope, "mItemIDs" );
        int[] counts = saveFile.getIntArray( scope, "mCounts" );

        Item[] items = ActivityFactory.getFactory().getManagerItems().getItems();

        // Map each saved item id onto its slot in the current item list
        for( int i = 0; i < ids.length; i++ )
        {
            // Saved ids absent from this order's id list are skipped, so the order must already be
            // built from the current items before restoring.
            int index = Util.findIndex( mItemIDs, ids[i] );
            // Only counts that differ are written, so item subscribers hear only about items whose
            // count actually moved.
            if( index != -1 && mItemCounts[index] != counts[i] )
            {
                mItemCounts[index] = counts[i];

                Item item = Util.findById( items, mItemIDs[index] );

                item.notifySubscribersChange( Order.SUBSCRIBER_KEY_ITEM_COUNT );
            }
        }

        // Always recomputes the totals and fires the totals key, even when no count changed.
        updateTotals();
    }

    public long getDate()
    {
        return mDate;
    }

    /**
     * The id list comes from the items passed in and cannot change afterwards; every count starts
     * at zero.
     */
    public Order( Item[] items )
    {
        mItemIDs = Util.toArrayID( items );
        mItemCounts = new int[items.length];

        markDate();

        Arrays.fill( mItemCounts, 0 );
    }

    /**
     * Returns the live array, so writes through it bypass updateTotals and all notifications.
     */
    public int[] getCounts()
    {
        return mItemCounts;
    }

    public int[] getIDs()
    {
        return mItemIDs;
    }

    /**
     * The item must be in this order's id list; for any other id, findIndex yields -1 and the
     * array access fails.
     */
    public int getCount( Item item )
    {
        int index = Util.findIndex( mItemIDs, item.getId() );

        return mItemCounts[index];
    }

    /**
     * Does nothing when the count is unchanged; otherwise the item's subscribers get item_count,
     * then totals are recomputed and the order's subscribers get totals.
     */
    public void setCount( Item item, int count )
    {
        int index = Util.findIndex( mItemIDs, item.getId() );

        if( mItemCounts[index] != count )
        {
            mItemCounts[index] = count;

            item.notifySubscribersChange( Order.SUBSCRIBER_KEY_ITEM_COUNT );

            updateTotals();
        }
    }

    public int getTotalCount()
    {
        return mTotalCount;
    }

    public int getTotalTypeCount()
    {
        return mTotalTypeCount;
    }

    public double getTotalValue()
    {
        return mTotalValue;
    }

    /**
     * Truncates, whereas getTimeLeft rounds: 12.9 gives 12 here but 13 there.
     */
    public int getTotalTime()
    {
        return (int) mTotalTime;
    }

    public int getTimeLeft()
    {
        return (int) Math.round( mTimeLeft );
    }

    /**
     * Example: item A (sell time 2) with count 10 and item B (sell time 3) with count 1 give 2*6 +
     * 3*1 = 15. Two types scale that by 1.4 to 21, and the minimum adds 4, for 25 seconds.
     */
    public void updateTotals()
    {
        Item[] items = ActivityFactory.getFactory().getManagerItems().getItems();

        int totalCount = 0;
        double totalValue = 0;
        double totalTime = 0;

        int totalTypeCount = 0;

        for( int i = 0; i < mItemIDs.length; i++ )
        {
            if( mItemCounts[i] != 0 )
            {
                Item item = Util.findById( items, mItemIDs[i] );
                // Ids the item manager no longer knows add nothing to any total, including the
                // type count.
                if( item != null )
                {
                    totalTypeCount++;

                    totalCount += mItemCounts[i];
                    totalValue += item.getValue() * mItemCounts[i];
                    totalTime += item.getSellTime() * Math.min( SELL_TIME_MAX_COUNT, mItemCounts[i] );
                }
            }
        }

        totalTime *= (1+SELL_TIME_DIFFERENT_TYPES*totalTypeCount);
        totalTime += (totalCount>0?SELL_TIME_MINIMUM:0);

        mTotalCount = totalCount;
        mTotalTypeCount = totalTypeCount;
        mTotalValue = totalValue;
        mTotalTime = totalTime;

        notifySubscribersChange( Order.SUBSCRIBER_KEY_TOTALS );
    }

    /**
     * Every transition goes through here, so order subscribers see the new state before the sales
     * manager is told.
     */
    private void setState( State state )
    {
        mState = state;

        markDate();

        notifySubscribersChange( Order.SUBSCRIBER_KEY_STATE );

        ActivityFactory.getFactory().getManagerSales().onOrderStateChanged( this );
    }

    public State getState()
    {
        return mState;
    }

    public String getNumber()
    {
        return mOrderNumber;
    }

    /**
     * Returns false as soon as any ordered count exceeds the item's current stock; unknown items
     * are ignored, and an empty order is valid.
     */
    public boolean isValid()
    {
        Item[] items = ActivityFactory.getFactory().getManagerItems().getItems();

        for( int i = 0; i < mItemCounts.length; i++ )
        {
            if( mItemCounts[i] != 0 )
            {
                Item item = Util.findById( items, mItemIDs[i] );

                if( item != null && item.getCount() < mItemCounts[i] )
                {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Totals are refreshed first so the countdown starts from current data; stock is deducted only
     * after the CREATED transition has been reported, and no stock check is made here.
     */
    public void createOrder()
    {
        updateTotals();

        mTimeLeft = mTotalTime;

        setState( Order.State.CREATED );

        Item[] items = ActivityFactory.getFactory().getManagerItems().getItems();
        for( int i = 0; i < mItemIDs.length; i++ )
        {
            if( mItemCounts[i] != 0 )
            {
                Item item = Util.findById( items, mItemIDs[i] );
                if( item != null )
                {
                    item.setCount( item.getCount() - mItemCounts[i]);
                }
            }
        }
    }

    /**
     * The sales manager receives onOrderStateChanged through setState and then onOrderCanceled,
     * both while the state is already CANCELED.
     */
    public void cancelOrder()
    {
        setState( State.CANCELED );

        ActivityFactory.getFactory().getManagerSales().onOrderCanceled( this );
    }

    public void onSold()
    {
        setState( State.SOLD );
    }

    /**
     * As with cancelling, the manager sees the COMPLETED state before onOrderPaid is called.
     */
    public void collectValue()
    {
        setState( State.COMPLETED );

        ActivityFactory.getFactory().getManagerSales().onOrderPaid( this );
    }

    /**
     * Leaves the state COMPLETED; only the sales manager is told.
     */
    public void completeOrder()
    {
        ActivityFactory.getFactory().getManagerSales().onOrderCompleted( this );
    }

    /**
     * CREATED cancels, SOLD collects into COMPLETED, and COMPLETED hands off to the manager;
     * INVENTORY, REMOVED and CANCELED do nothing.
     */
    public void doAction()
    {
        switch( mState )
        {
            case CREATED:
                cancelOrder();
                break;
            case SOLD:
                collectValue();
                break;
            case COMPLETED:
                completeOrder();
                break;
        }
    }

    @Override
    public void addSubscriber( Subscriber subscriber )
    {
        mSubscribers.add( subscriber );
    }

    @Override
    public void removeSubscriber( Subscriber subscriber )
    {
        mSubscribers.remove( subscriber );
    }

    /**
     * Exposes the live list; SubscriptonUtil.notify locks on this same list while dispatching.
     */
    public ArrayList<Subscriber> getSubscribers()
    {
        return mSubscribers;
    }

    @Override
    public void notifySubscribersChange( String key )
    {
        SubscriptonUtil.notifyChange( mSubscribers, this, key );
    }

    @Override
    public void notifySubscribersError( ErrorCode code )
    {
        SubscriptonUtil.notifyError( mSubscribers, this, code );
    }

    /**
     * Sends item_count to each item whose count in oldOrder was above zero; each such item must
     * also be in oldOrder's id list.
     */
    public void notifySubscribersItemCount( Order oldOrder )
    {
        Item[] items = ActivityFactory.getFactory().getManagerItems().getItems();

        for( int i = 0; i < mItemIDs.length; i++ )
        {
            Item item = Util.findById( items, mItemIDs[i] );

            if( item != null && oldOrder.getCount( item ) > 0 )
            {
                item.notifySubscribersChange(Order.SUBSCRIBER_KEY_ITEM_COUNT);
            }
        }
    }

    /**
     * delta is in milliseconds and is converted to seconds. Example: 5.6 rounds to 6, and a delta
     * of 200 leaves 5.4, which rounds to 5, so the timer key fires.
     */
    @Override
    public void update( int delta )
    {
        if( mState == State.CREATED )
        {
            int timeInt = (int) Math.round(mTimeLeft);

            mTimeLeft -= delta/1000.0d;

            int newTime = (int) Math.round(mTimeLeft);

            if( timeInt != newTime )
            {
                notifySubscribersChange( Order.SUBSCRIBER_KEY_TIMER );
            }

            // The time is clamped so getTimeLeft shows 0, and onSold moves the order to SOLD,
            // which stops the ticking because only CREATED counts down.
            if( mTimeLeft < 0 )
            {
                mTimeLeft = 0;
                onSold();
            }
        }
    }

    @Override
    public int compareTo( Order o )
    {
        // Different states compare by State declaration order; within one state the later date
        // sorts first, e.g. dates 2000 and 1000 give -1 for the 2000 order.
        return mState == o.mState ? mDate == o.mDate ? 0 : mDate > o.mDate ? -1 : 1 : mState.compareTo( o.mState );
    }

    /**
     * Declaration order matters because compareTo sorts by it.
     */
    public enum State
    {
        INVENTORY, CREATED, SOLD, COMPLETED, REMOVED, CANCELED
    }
}
