/*
 * Runs one worker per owned unit of an automated product. Each worker has a countdown timer and a
 * state, and when its timer runs out it asks the subclass's doAction to act. update first grows or
 * shrinks the active worker count to match the item count, then advances the timers, allowing at
 * most one successful action per call; the other expired workers retry after a shorter blocked
 * wait. The pause flag, worker count, states and timers are saved alongside the base item fields,
 * and subscribers are notified at a throttled rate.
 */
package com.ixvavik.factory.items;

import com.ixvavik.factory.core.Util;
import com.ixvavik.saveable.Save;

import java.util.Arrays;

public abstract class ItemAutomated extends ItemProduct
{
    public static final String SUBSCRIBER_KEY_AUTOMATION_STATE = "automation_state";
    public static final String SUBSCRIBER_KEY_PAUSE_STATE = "pause_state";


    /**
     * Times in milliseconds: a success waits 10 s, a blocked worker retries after 1 s, and a
     * builder without a target waits 4 s, each less up to 250 ms of random jitter.
     */
    private static final int ACTION_TIMER_MS = 10000;
    private static final int ACTION_TIMER_BLOCKED_MS = 1000;
    private static final int ACTION_TIMER_REALLY_BLOCKED_MS = 4000;
    private static final int TIMER_VARIANCE  = 250;
    private static final int NOTIFY_TIMER_MS = 150;

    public static enum State
    {
        SUCCESS,
        BLOCKED,
        REALLY_BLOCKED
    }

    /**
     * Starts below zero so the first timer pass that has workers notifies immediately.
     */
    private int mNotifyTimer = -1;

    /**
     * Active workers occupy indexes 0 to mActionCount - 1 of the two arrays; it tracks getCount at
     * each update.
     */
    private int mActionCount = 0;
    private State[] mActionStates;
    private int[] mActionTimers;

    /*Is the automation paused indefinitely*/
    private boolean mPaused = false;

    public ItemAutomated( int id, int type, String name, int count, int maxCount, float cost, float value )
    {
        super( id, type, name, count, maxCount, cost, value, false );

        /*Initialize auto state array*/
        mActionStates = new State[ maxCount ];
        mActionTimers = new int[ maxCount ];
        Arrays.fill( mActionStates, State.BLOCKED );
        Arrays.fill( mActionTimers, ACTION_TIMER_MS );
    }

    @Override
    public void addToSave( Save save, String path )
    {
        super.addToSave( save, path );

        save.put( path, "mPaused", mPaused );
        save.put( path, "mActionCount", mActionCount );
        // States are stored as their enum names in one string, which restoreFromSave reads back by
        // splitting on commas and calling State.valueOf.
        save.put( path, "mActionStates", Util.implode( mActionStates ) );
        save.put( path, "mActionTimers", mActionTimers );
    }

    @Override
    public void restoreFromSave( Save save, String path )
    {
        super.restoreFromSave( save, path ); 

        // Goes through setPaused so subscribers are told if the saved pause state differs from the
        // current one.
        setPaused( save.getBoolean( path, "mPaused" ) );

        mActionCount = save.getInt( path, "mActionCount" );

        String values;
        String[] split;

        /*Auto states*/
        values = save.get( path, "mActionStates" );
        // An empty saved string leaves the defaults from the constructor in place.
        if( values.length() > 0 )
        {
            split = values.split( "," );

            for( int a=0; a<split.length; a++ )
            {
                mActionStates[ a ] = State.valueOf( split[ a ] );
            } 
        }

        /*Auto timers*/
        values = save.get( path, "mActionTimers" );
        if( values.length() > 0 )
        {
            split = values.split( "," );

            for( int a=0; a<split.length; a++ )
            {
                mActionTimers[ a ] = Integer.parseInt( split[a] );
            } 
        }
    }

    @Override
    public void update( int since )
    {
        super.update( since );

        /*Add missing actions*/
        boolean anyAdded = false;
        boolean anyRemoved = false;

        while( mActionCount < getCount() )
        {
            // A new worker starts as SUCCESS with the short 1000 ms timer, so it first tries to
            // act after about a second, and getWorkerPercentage shows 1000 / 10000 = 0.1.
            mActionTimers[ mActionCount ] = ACTION_TIMER_BLOCKED_MS;
            mActionStates[ mActionCount ] = State.SUCCESS;
            ++mActionCount;

            anyAdded = true;
        }

        /* Remove extra actions */
        if( mActionCount > getCount() )
        {
            // Surplus workers are dropped from the end by lowering the count; their array entries
            // are ignored until reused.
            mActionCount = getCount();

            anyRemoved = true;
        }

        /* Send notification of change */
        if( anyAdded == true || anyRemoved == true )
        {
            /*Notify of change*/
            this.notifySubscribersChange( SUBSCRIBER_KEY_AUTOMATION_STATE );
        }

        /*Update the timers for the actions*/
        updateTimers( since );
    }

    private void updateTimers( int since )
    {
        if( mActionCount != 0 )
        {
            boolean anyCompleted = false;

            for( int a=0; a<mActionCount; a++ )
            {
                /*If the action is not built*/
                if( mActionTimers[a] > 0 )
                {
                    mActionTimers[a] -= since;
                }
                else /*Attempt builds if action timer is completed*/
                {
                    /*Do not change states if paused*/
                    if( !isPaused() )
                    {  
                        /*If a build didn't occur already this timer tick, do the build*/
                        if( anyCompleted == true || doAction() == false )
                        {
                            int timer = ACTION_TIMER_BLOCKED_MS; 
                            State state = State.BLOCKED;

                            // A builder with no target gets the longer wait and the REALLY_BLOCKED
                            // state instead of plain BLOCKED.
                            if( this instanceof ItemBuilder && ((ItemBuilder)this).getBuildTarget() == null )
                            {
                                timer = ACTION_TIMER_REALLY_BLOCKED_MS; 
                                state = State.REALLY_BLOCKED;
                            }

                            // Jitter shortens the wait, e.g. a random value of 0.4 gives 1000 -
                            // 100 = 900 ms, so workers drift apart.
                            mActionTimers[a] = timer - (int)(Math.random() * TIMER_VARIANCE);
                            mActionStates[a] = state;
                        }
                        else /*If a build has began*/
                        {
                            /*Determine action to complete (reduce by random amount)*/
                            mActionTimers[a] = ACTION_TIMER_MS - (int)(Math.random() * TIMER_VARIANCE);

                            /*Set the starte*/
                            mActionStates[a] = State.SUCCESS;

                            /*Flag to prevent any more success states on this update*/
                            anyCompleted = true;
                        }
                    }
                }
            }

            /*If notification timer is completed*/
            if( (mNotifyTimer -= since) < 0 )
            {
                mNotifyTimer = NOTIFY_TIMER_MS;
                this.notifySubscribersChange( SUBSCRIBER_KEY_AUTOMATION_STATE );
            }
        }
    }

    public int getWorkerCount()
    {
        return mActionCount;
    }

    public State getWorkerState( int index )
    {
        return mActionStates[ index ];
    }

    /**
     * Fraction of the current wait still remaining, measured against the full duration for the
     * worker's state. Example: a BLOCKED worker with 500 ms left gives 0.5. The value can drop to
     * zero or below once the timer has expired.
     */
    public float getWorkerPercentage( int index )
    {
        float maxTime;
        State state;

        /*Determine max time based on state*/
        state = mActionStates[ index ];

        if( state == State.BLOCKED )
        {
            maxTime = ACTION_TIMER_BLOCKED_MS;
        }
        else if( state == State.REALLY_BLOCKED )
        {
            maxTime = ACTION_TIMER_REALLY_BLOCKED_MS;
        }
        else
        {
            maxTime = ACTION_TIMER_MS;
        }

        return (float)mActionTimers[ index ] / maxTime;
    }

    public boolean isPaused()
    {
        return mPaused;
    }

    public void setPaused( boolean paused )
    {
        if( mPaused != paused )
        {
            mPaused = paused;
            this.notifySubscribersChange( SUBSCRIBER_KEY_PAUSE_STATE );
        }
    }

    /**
     * Performs one unit of automated work and returns whether it happened; false makes the worker
     * wait as blocked.
     */
    protected abstract boolean doAction();
}
