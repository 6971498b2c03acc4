/*
 * Automated builder that asks the automation manager on every update which product to build for
 * its specialty, and that builds one step of that target when a worker's timer expires and the
 * target can build next. The specialty is fixed in the constructor by the position of the item id
 * in MAP_ID_SPEC, and getBuilderIdForType reads the same table in reverse from a product type.
 * Target and pin changes are sent to subscribers before the inherited timer processing runs, so
 * doAction always acts on the target chosen in the same update.
 */
package com.ixvavik.factory.items;

import com.ixvavik.factory.ActivityFactory;
import com.ixvavik.factory.core.ManagerAutomation;
import com.ixvavik.factory.core.Util;

public class ItemBuilder extends ItemTasker
{
    public static final String SUBSCRIBER_KEY_TARGET = "target";
    /**
     * Same string as Item's pinned key, but here it signals a change in the pin state of the build
     * target, not of this builder.
     */
    public static final String SUBSCRIBER_KEY_PINNED = "pinned";
    
    /*
     * Builder item ids, indexed by Spec ordinal
     */
    private static final int[] MAP_ID_SPEC = { 100, 101, 102, 106, 103, 104, 105 };
    
    static private enum Spec
    {
        TIER_1,
        TIER_2,
        TIER_3,
        TIER_4,
        BUILDERS,
        TASKERS,
        UNIVERSAL
        
    }
    
    private final Spec mSpec;

    private ItemProduct mBuildTarget;
    private boolean mTargetPinned;

    private ItemProduct getBuildTargetFromManager()
    {
        ItemProduct target = null;
        ManagerAutomation managerAutomation = ActivityFactory.getFactory().getManagerAutomation();
        
        switch( mSpec )
        {
            case TIER_1:
            {
                // Manager slots are indexed by the position of the type within PRODUCT_TYPES, not
                // by the type number itself.
                target = managerAutomation.getBuildTarget( Util.findIndex( ItemProduct.PRODUCT_TYPES, Item.TYPE_PRODUCT_T1 ) );
                break;
            }
            
            case TIER_2:
            {
                target = managerAutomation.getBuildTarget( Util.findIndex( ItemProduct.PRODUCT_TYPES, Item.TYPE_PRODUCT_T2 ) );
                break;
            }
            
            case TIER_3:
            {
                target = managerAutomation.getBuildTarget( Util.findIndex( ItemProduct.PRODUCT_TYPES, Item.TYPE_PRODUCT_T3 ) );
                break;
            }
            
            case TIER_4:
            {
                target = managerAutomation.getBuildTarget( Util.findIndex( ItemProduct.PRODUCT_TYPES, Item.TYPE_PRODUCT_T4 ) );
                break;
            }
            
            case BUILDERS:
            {
                target = managerAutomation.getBuildTarget( Util.findIndex( ItemProduct.PRODUCT_TYPES, Item.TYPE_BUILDER ) );
                break;
            }
            
            case TASKERS:
            {
                target = managerAutomation.getBuildTarget( Util.findIndex( ItemProduct.PRODUCT_TYPES, Item.TYPE_TASKER ) );
                break;
            }
            
            case UNIVERSAL:
            {
                // Starts at zero, so only a slot with positive weight can be chosen; if no slot
                // qualifies, the target stays null and the builder goes REALLY_BLOCKED.
                float maxWeight = 0.0F; 
                float weight;
                ItemProduct candidate;
                
                for( int a=0; a<ItemProduct.PRODUCT_TYPES.length; a++ )
                {
                    /*Determine if the weight is better than the previous*/
                    weight = managerAutomation.getBuildWeight( a );
                    candidate = managerAutomation.getBuildTarget( a );
                    
                    // Among pinned slots (positive infinity), a later one replaces an earlier
                    // one only if it can build next.
                    if( weight > maxWeight || // higher multiplier
                            (  maxWeight == Float.POSITIVE_INFINITY && weight == Float.POSITIVE_INFINITY && candidate.canBuildNext() ) ) //first item of unlimited mult set - pick one that hasn't been completed
                    {
                        maxWeight = weight;
                        target = candidate;
                    }
                }
                
                break;
            }
        }
        
        return target;
    }

    public ItemBuilder( int id, int type, String name, int count, int maxCount, float cost, float value )
    {
        super( id, type, name, count, maxCount, cost, value );
        
        /*
         * This determines the type of builder
         */
        
        int index = Util.findIndex( ItemBuilder.MAP_ID_SPEC, id );
        // The builder's kind follows from where its id sits in MAP_ID_SPEC, e.g. id 103 sits at
        // position 4, which gives BUILDERS.
        mSpec = Spec.values()[ index ];
    }

    @Override
    public void update( int since )
    {   
        boolean pinned;
        
        /*Reset target*/
        ItemProduct newTarget = getBuildTargetFromManager();
        if( newTarget != mBuildTarget )
        {
            mBuildTarget = newTarget;
            
            this.notifySubscribersChange( SUBSCRIBER_KEY_TARGET );
        }
      
        /*If the target is pinned*/
        pinned = mBuildTarget != null && mBuildTarget.isPinned();
        
        /*Check for pin state change*/
        if( mTargetPinned != pinned )
        {
            mTargetPinned = pinned;
            this.notifySubscribersChange( SUBSCRIBER_KEY_PINNED );
        }
        
        /*Normal processing of counts/timers*/
        super.update( since );
    }

    @Override
    public void setCount( int count )
    {
        /*On change from zero to non-zero*/
        if( getCount() == 0 && count > 0 )
        {
            this.notifySubscribersChange( SUBSCRIBER_KEY_TARGET );
        }
        
        super.setCount( count );
    }
    
    @Override
    protected boolean doAction()
    {
        boolean actionHappened = false;

        /*If a valid target*/
        if( mBuildTarget != null )
        {
            /* Build the target */
            if( mBuildTarget.canBuildNext() == true )
            {
                mBuildTarget.build();

                actionHappened = true;
            }
        }

        return actionHappened;
    } 

    public ItemProduct getBuildTarget()
    {
        return mBuildTarget;
    }
    
    /**
     * Reverse lookup from a product type to its dedicated builder's id, e.g. TYPE_PRODUCT_T4 gives
     * MAP_ID_SPEC[3] = 106. Supplies and unknown types give -1, and the universal builder is never
     * returned.
     */
    public static int getBuilderIdForType( int type )
    {
        int id;
        
        switch( type )
        {
            case Item.TYPE_PRODUCT_T1:
                id = ItemBuilder.MAP_ID_SPEC[ Spec.TIER_1.ordinal() ];
                break;
                
            case Item.TYPE_PRODUCT_T2:
                id = ItemBuilder.MAP_ID_SPEC[ Spec.TIER_2.ordinal() ];
                break;
                
            case Item.TYPE_PRODUCT_T3:
                id = ItemBuilder.MAP_ID_SPEC[ Spec.TIER_3.ordinal() ];
                break;
                
            case Item.TYPE_PRODUCT_T4:
                id = ItemBuilder.MAP_ID_SPEC[ Spec.TIER_4.ordinal() ];
                break;
                
            case Item.TYPE_BUILDER:
                id = ItemBuilder.MAP_ID_SPEC[ Spec.BUILDERS.ordinal() ];
                break;
                
            case Item.TYPE_TASKER:
                id = ItemBuilder.MAP_ID_SPEC[ Spec.TASKERS.ordinal() ];
                break;
                
            default:
                id = -1;
        }
        
        return id;
    }
}
