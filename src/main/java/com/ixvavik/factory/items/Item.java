/*
 * Base for every game item. It holds a count capped at a maximum and animated for display, a cost
 * and value, an ingredient recipe, unlock progress, and a list of subscribers it notifies on
 * changes. setIngredients finishes construction. Each product ingredient's own setIngredients must
 * already have run, because the totals, supply chain and flattened ingredient chain recurse
 * through getIngredients. Unlocking is driven from outside through checkForUnlock and
 * onTutorialOver, which persist the result through SettingsManager. addToSave and restoreFromSave
 * round-trip the mutable state under fixed keys.
 */
package com.ixvavik.factory.items;

import com.ixvavik.factory.ActivityFactory;
import com.ixvavik.factory.SettingsManager;
import com.ixvavik.factory.core.ErrorCode;
import com.ixvavik.factory.core.Updateable;
import com.ixvavik.factory.widgets.AnimatedValue;
import com.ixvavik.saveable.Save;
import com.ixvavik.saveable.Saveable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

public abstract class Item implements Comparable<Item>, Updateable, Subscribable, Saveable
{
    /* Constants */
    
    /*Item types*/
    public static final int TYPE_SUPPLY = 0;
    /**
     * Type numbers are ordered. compareTo and ComparatorPrice sort by them, and getSellTime
     * multiplies value by them, so supplies (0) always get a sell time of zero.
     */
    public static final int TYPE_PRODUCT_T1 = 1;
    public static final int TYPE_PRODUCT_T2 = 2;
    public static final int TYPE_PRODUCT_T3 = 3;
    public static final int TYPE_PRODUCT_T4 = 4;
    public static final int TYPE_BUILDER = 5;
    public static final int TYPE_TASKER = 6;
    
    /**
     * Keys passed to notifySubscribersChange to say what changed; restoreFromSave also passes null
     * for a general change.
     */
    public static final String SUBSCRIBER_KEY_COUNT = "count";
    public static final String SUBSCRIBER_KEY_UNLOCKED = "unlocked";
    public static final String SUBSCRIBER_KEY_PINNED = "pinned";
    
    
    /**
     * Used in getSellTime: an item of value 20 and type T2 gives 20 * 2 * 0.1 = 4.
     */
    private static final float SELL_TIME_MULTIPLIER = 0.1F;
    
    /* Members */
    
    /*Base attributes*/
    private final int mId;
    private final int mType;
    private final String mName;
    private final int mMaxCount;
    
    /**
     * The target holds the real count used by game logic and saves; the display value trails it
     * and is moved toward it by update.
     */
    private AnimatedValue mCount;
    private float mCost;
    private float mValue;
    
    /**
     * Assigned in setIngredients; the totals, chains and checkForUnlock all read it, so none of
     * them may run before that call.
     */
    private Ingredient[] mIngredients;
    private boolean mPinned;
    
    /*Unlock state, one tracking flag per ingredient*/
    private boolean[] mUnlockTracking;
    private boolean mUnlocked;
    
    private final boolean mRetail;
    
    
    /**
     * Summed quantity per supply item over the whole recipe tree, filled by setIngredients and
     * returned as this live map by getSupplyChain.
     */
    private final HashMap<Item, Integer> mSupplyChain;
    /**
     * Every recipe entry of the tree in depth-first order, each with its quantity as listed in its
     * own parent's recipe.
     */
    private Ingredient[] mIngredientChain;
    /**
     * Cached by setIngredients from calculateTotalBuildSteps and calculateTotalSupplyCost.
     */
    private int mTotalBuildSteps;
    private float mTotalSupplyCost;
    
    private final ArrayList<Subscriber> mSubscribers;
    
    /**
     * Leaves ingredients, unlock state and chains unset; setIngredients must be called before they
     * are used.
     */
    public Item( int id, int type, String name, int count, int maxCount, float cost, float value, boolean retail )
    {
        mSupplyChain = new HashMap<Item, Integer>();
        
        mSubscribers = new ArrayList<Subscriber>();
        
        mId = id;
        mType = type;
        mName = name;
        mMaxCount = maxCount;
        mCount = new AnimatedValue( count );
        mCount.setAccuracy( AnimatedValue.ValueAccuracy.LOW );
        mCost = cost;
        mValue = value;
        mRetail = retail;   
        mPinned = false;
    }
    
    public void addToSave( Save save, String path )
    {
        // The target count is saved, not the animated display value; the recipe itself is not
        // saved.
        save.put( path, "mCount", getCount() );
        save.put( path,  "mCost", mCost );
        save.put( path, "mValue", mValue );
        save.put( path, "mUnlockTracking", mUnlockTracking );
        save.put( path, "mUnlocked", mUnlocked );
        save.put( path, "mPinned", mPinned );
    }
    
    public void restoreFromSave( Save save, String path )
    {
        // Captured before any field is restored, so that a change in unlock state can be reported
        // once afterwards.
        final boolean wasUnlocked = isUnlocked();
        
        mCount.setValueTarget( save.getInt( path, "mCount" ) );
        mCost = save.getFloat( path, "mCost" );
        mValue = save.getFloat( path, "mValue" );
        mUnlockTracking = save.getBooleanArray( path, "mUnlockTracking" );
        // Either source being true unlocks the item, so a flag written by saveUnlocked overrides a
        // saved false.
        mUnlocked = save.getBoolean( path, "mUnlocked" ) || SettingsManager.isItemUnlocked( getId() );
        mPinned = save.getBoolean( path, "mPinned" );
        
        /*Validate the count*/
        if( mCount.getValueTarget() <= 0 )
        {
            // A negative or zero saved count is stored as exactly zero; the upper bound is not
            // rechecked here.
            mCount.setValueTarget( 0 );
        }
        
        /*If the unlocked status changed*/
        if( wasUnlocked != isUnlocked() )
        {
            this.notifySubscribersChange( Item.SUBSCRIBER_KEY_UNLOCKED );
            // Game services hear about the unlock only when restoring actually changed the state,
            // not on every load.
            ActivityFactory.getActivity().getGameServices().onItemUnlocked( this );
        }
        
        /*Notify of the change*/
        this.notifySubscribersChange( null );
    }
    
    public void setIngredients( Ingredient[] ingredients )
    {
        mIngredients = ingredients;
        // One tracking flag per ingredient, parallel to mIngredients by position.
        mUnlockTracking = new boolean[ mIngredients.length ];
        // Before the tutorial only the items named Cardboard and Box start unlocked; afterwards T1
        // products and supplies do, plus anything already flagged in settings.
        mUnlocked = SettingsManager.isItemUnlocked( getId() ) || isInitialUnlocked( SettingsManager.isTutorialComplete() );
        
        /*Initialize unlock tracking*/
        if( !mUnlocked )
        {
            /*Update unlock tracking*/
            for( int a=0; a< mIngredients.length; a++ )
            {
                // Supply ingredients count as met at once; a product ingredient counts only when
                // it is unlocked and at least one is in stock.
                mUnlockTracking[a] = isIngredientUnlockMet( mIngredients[a].item );
            }
        }
        
        // Both totals recurse through each product ingredient's getIngredients, so those
        // ingredients must already have had setIngredients called.
        mTotalBuildSteps = calculateTotalBuildSteps( mIngredients );
        mTotalSupplyCost = calculateTotalSupplyCost( mIngredients );
        
        // Adds into mSupplyChain without clearing it first, so a second call to setIngredients
        // would add every quantity again.
        buildSupplyChain( mSupplyChain, this );
        // Passing this as the root makes buildIngredientChain store the finished list in
        // mIngredientChain when the outermost call returns.
        buildIngredientChain( new ArrayList<Ingredient>(), this );
    }
    
    private boolean isIngredientUnlockMet( Item ingrdient )
    {
        boolean met;
        
        if( ingrdient.getType() == Item.TYPE_SUPPLY )
        {
            met = true;
        }
        else
        {
            met = ingrdient.isUnlocked() && ingrdient.getCount() > 0;
        }
        
        return met;
    }
    
    public boolean isInitialUnlocked( boolean postTutorial )
    {
        boolean unlocked = true;
        
        if( !postTutorial )
        {
            unlocked = isTutorialUnlocked();
        }
        else
        {
            // After the tutorial, only T1 products and supplies are unlocked by default; any other
            // type needs checkForUnlock.
            unlocked = (mType == Item.TYPE_PRODUCT_T1 || mType == Item.TYPE_SUPPLY);
        }

        return unlocked;
    }
    
    
    
    public boolean isTutorialUnlocked()
    {
        // Unlock during the tutorial is decided by exact name match, so renaming these items
        // changes tutorial behaviour.
        return mName.equals( "Cardboard" ) || mName.equals( "Box" );
    }
    
    public void onTutorialOver( boolean research )
    {
        if( !isUnlocked() )
        {
            // Re-evaluates with the post-tutorial rule, so only T1 products and supplies can
            // unlock here.
            mUnlocked = isInitialUnlocked( true );
            
            if( isUnlocked() )
            {
                // For supplies and T1 products, the manufacturing manager is told, with true, only
                // for the first item of that type; other types are reported every time, with
                // false.
                if( mType == Item.TYPE_SUPPLY || mType == Item.TYPE_PRODUCT_T1 )
                {
                    if( !SettingsManager.isTypeUnlocked( getType() ) )
                    {
                        SettingsManager.setTypeUnlocked( getType() );
                        ActivityFactory.getFactory().getManagerManufacturing().onItemUnlocked( this, true );
                    }
                }
                else
                {
                    ActivityFactory.getFactory().getManagerManufacturing().onItemUnlocked( this, false );
                }

                notifySubscribersChange( Item.SUBSCRIBER_KEY_UNLOCKED );
                
                /*Update services*/
                ActivityFactory.getActivity().getGameServices().onItemUnlocked( this );
                
                /*Update the save file directly*/
                saveUnlocked();
            }
        }
    }
    
    public void saveUnlocked()
    {
        SettingsManager.setItemUnlocked( getId() );
    }
    
    /**
     * Counts one step per supply unit and, for each product ingredient, its own subtree steps plus
     * one step to assemble it, multiplied by its quantity. Example: 2 of supply A plus 1 of
     * product P, where P needs 3 of supply B, gives 2 + (3 * 1 + 1) = 6.
     */
    private static int calculateTotalBuildSteps( Ingredient[] ingredients )
    {
        int steps = 0;
        
        /*Add direct ingredients first*/
        for( int a=0; a<ingredients.length; a++ )
        {
            if( ingredients[a].item instanceof ItemSupply )
            {
                steps += ingredients[a].quantity;
            }
            else
            {
                steps += calculateTotalBuildSteps( ingredients[a].item.getIngredients() ) * ingredients[a].quantity + ingredients[a].quantity;
            }
        }
        
        return steps;
    }
    
    /**
     * Sums only supply costs down the tree, scaled by the quantity at each level; a product
     * ingredient's own cost is never added. Example: 2 of A at 1.5 plus 2 of P, where P needs 3 of
     * B at 2.0, gives 3.0 + 6.0 * 2 = 15.0.
     */
    private static float calculateTotalSupplyCost( Ingredient[] ingredients )
    {
        float cost = 0.0F;
        
        /*Add direct ingredients first*/
        for( int a=0; a<ingredients.length; a++ )
        {
            if( ingredients[a].item instanceof ItemSupply )
            {
                cost += ingredients[a].quantity * ingredients[a].item.getCost();
            }
            else
            {
                cost += calculateTotalSupplyCost( ingredients[a].item.getIngredients() ) * ingredients[a].quantity;
            }
        }
        
        return cost;
    }
    
    public Ingredient[] getIngredients()
    {
        return mIngredients;
    }
    
    public boolean[] getUnlockTracking()
    {
        return mUnlockTracking;
    }
    
    public int getTotalBuildSteps()
    {
        return mTotalBuildSteps;
    }
    
    public float getTotalSupplyCost()
    {
        return mTotalSupplyCost;
    }
    
    public boolean isPinned()
    {
        return mPinned;
    }
    
    public void setPinned( boolean pinned )
    {
        if( mPinned != pinned )
        {
            mPinned = pinned;
            this.notifySubscribersChange( Item.SUBSCRIBER_KEY_PINNED );
        }
    }
    
    /**
     * Matches by id over the flattened chain and adds each matching entry's listed quantity.
     * Example: if P needs 2 X and 1 Y, and Y needs 3 X, the count for X is 2 + 3 = 5. Requires
     * setIngredients to have built mIngredientChain.
     */
    public int getBuildChainCount( Item ingredient )
    {
        int count = 0;
        Ingredient i;
        
        for( int a=0; a<mIngredientChain.length; a++ )
        {
            i = mIngredientChain[a];
            
            if( i.item.getId() == ingredient.getId() )
            {
                count += i.quantity;
            }
        }
        
        return count;
    }
    
    public HashMap<Item, Integer> getSupplyChain()
    {
        return mSupplyChain;
    }
    
    /**
     * Recurses into product ingredients and adds each supply's quantity as listed at every level
     * where it appears. Any non-supply ingredient is cast to ItemProduct, so recipes may hold only
     * those two kinds.
     */
    private void buildSupplyChain( HashMap<Item, Integer> map, Item ingrdient )
    {
        /*For each ingredient*/
        for( Ingredient i : ingrdient.getIngredients() )
        {
            /*If the ingredient is a supply*/
            if( i.item instanceof ItemSupply )
            {
                /*Determine the current count if the item/supply was already added*/
                int currentCount = map.containsKey( i.item ) ? map.get( i.item ) : 0;
                
                /*Update quantity*/
                map.put( i.item, currentCount + i.quantity );               
            }
            else
            {
                /*If the ingredient is a product, build the supply chain for that ingredient*/
                buildSupplyChain( map, (ItemProduct)i.item );
            }
        }
    }
    
    /**
     * Pre-order walk: each entry is added before its own sub-recipe, and the one shared list
     * collects the whole tree.
     */
    private void buildIngredientChain( ArrayList<Ingredient> ingredientList, Item ingredient )
    {   
        /*Add each child, followed by its own chain*/
        for( Ingredient i : ingredient.getIngredients() )
        {
            ingredientList.add( i );
            
            if( i.item instanceof ItemProduct )
            {
                buildIngredientChain( ingredientList, i.item );
            }
        }
        
        /*If the base was passed in*/
        if( ingredient == this )
        {
            // Only the outermost call, whose root is this item, stores the result; nested calls
            // only append to the list.
            mIngredientChain = ingredientList.toArray( new Ingredient[ ingredientList.size() ] );
        }
    }
    
    @Override
    public String toString()
    {
        return "Item[id: " + mId + ", type: " + mType + ", name: " + mName + ", count: " + mCount.getValueTarget() + ", cost: " + mCost + ", value: " + mValue + "]";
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

    @Override
    public void notifySubscribersChange( String key )
    {
        // Delegates fan-out to SubscriptonUtil with this item as the source and the key saying
        // what changed.
        SubscriptonUtil.notifyChange( mSubscribers, this, key );
    }

    @Override
    public void notifySubscribersError( ErrorCode e )
    {
        SubscriptonUtil.notifyError( mSubscribers, this, e );
    }

    public int getId()
    {
        return mId;
    }
    
    public int getType()
    {
        return mType;
    }
    
    public String getName()
    {
        return mName;
    }
    
    public boolean isRetail()
    {
        return mRetail;
    }
    
    /**
     * Called when ingredient has been completed. Before the tutorial ends, only recipe entries
     * that are that exact item are evaluated; afterwards every entry is re-checked. The item
     * unlocks when every tracking flag is set. Example: three entries, two already flagged, and
     * the third is the passed item, giving a count of 3, which matches the length and unlocks the
     * item.
     */
    public void checkForUnlock( ItemProduct ingredient )
    {
        /*Do nothing if already unlocked*/
        if( !isUnlocked() )
        {
            /*The number of requirements met*/
            int count = 0;
            
            /*Check the requirements for all ingredients*/
            for( int a=0; a<mIngredients.length; a++ )
            {
                /*Either an ingredient that supports unlocking on tutorial completion, or the newly completed item*/
                if( SettingsManager.isTutorialComplete() || mIngredients[a].item == ingredient )
                {
                    /*If already unlocked*/
                    if( mUnlockTracking[a] )
                    {
                        // Flags set on earlier calls still count, so progress accumulates across
                        // completions.
                        ++count;
                    }
                    else
                    {
                        /*If the ingredient was completed or already completed for the ingredient */
                        if( mIngredients[a].item == ingredient || isIngredientUnlockMet( mIngredients[a].item ) )
                        {
                            mUnlockTracking[a] = true;
                            ++count;
                        }
                    }
                }
            }
            
            /*When the conditions have been met*/
            if( count == mUnlockTracking.length )
            {
                /*Unlock the item*/
                mUnlocked = true;
                
                // Unlocks through ingredients are always reported to the manufacturing manager
                // with false, unlike the first-of-type case in onTutorialOver.
                ActivityFactory.getFactory().getManagerManufacturing().onItemUnlocked( this, false );
                
                /*Update subscribers*/
                this.notifySubscribersChange( Item.SUBSCRIBER_KEY_UNLOCKED );
                
                /*Update services*/
                ActivityFactory.getActivity().getGameServices().onItemUnlocked( this );
                
                /*Update the save file directly*/
                saveUnlocked();
            }
        }
    }
    
    public boolean isUnlocked()
    {
        return mUnlocked;
    }
    
    public int getMaxCount()
    {
        return mMaxCount;
    }
    
    public int getCount()
    {
        // Reads the logical target, truncated to int, not the animated display.
        return (int)mCount.getValueTarget();
    }
    
    public int getCountDisplay()
    {
        return (int)mCount.getValueDisplay();
    }
    
    public void setCount( int count )
    {
        // Only the upper bound is enforced; values below zero pass through unchanged.
        if( count > mMaxCount )
        {
            count = mMaxCount;
        }
        
        mCount.setValueTarget( count );
    }
    
    public float getCost()
    {
        return mCost;
    }
    
    public float getValue()
    {
        return mValue;
    }
    
    public float getSellTime()
    {
        // Value times type number times 0.1, so higher tiers take longer to sell and supplies take
        // no time.
        return mValue * mType * SELL_TIME_MULTIPLIER;
    }

    @Override
    public void update( int since )
    {
        if( mCount.isAnimating() == true )
        {
            // Compares the displayed integer before and after the step, so subscribers hear about
            // a count change only when the visible number moves.
            int displayStart = getCountDisplay();
            
            mCount.update( since );
            
            if( displayStart != getCountDisplay() )
            {
                this.notifySubscribersChange( Item.SUBSCRIBER_KEY_COUNT );
            }
        }
    } 

    @Override
    public int compareTo( Item another )
    {
        int comparison;
        
        // Orders first by type number, then alphabetically by name within a type.
        if( mType != another.mType )
        {
            comparison = (mType > another.mType) ? 1 : -1;
        }
        else
        {
            comparison = mName.compareTo( another.mName );
        }
        
        return comparison;
    }
    
    /**
     * Orders by type number, then by value ascending; equal values compare as 0.
     */
    public static class ComparatorPrice implements Comparator<Item> 
    {
        @Override
        public int compare( Item item0, Item item1 ) 
        {
            int comparison;
            
            if( item0.mType != item1.mType )
            {
                comparison = (item0.mType > item1.mType) ? 1 : -1;
            }
            else if( item0.mValue == item1.mValue )
            {
                comparison = 0;
            }
            else
            {
                comparison = item0.mValue > item1.mValue ? 1 : -1;
            }
            
            return comparison;
        }
    }
}
