package com.ixvavik.factory.core;

import com.ixvavik.factory.ActivityFactory;
import com.ixvavik.factory.items.Buildable;
import com.ixvavik.factory.items.Ingredient;
import com.ixvavik.factory.items.Item;
import com.ixvavik.factory.items.ItemBuilder;
import com.ixvavik.factory.items.ItemProduct;
import com.ixvavik.factory.items.ItemSupply;
import com.ixvavik.factory.items.ItemTasker;
import com.ixvavik.factory.items.ItemTaskerSales;
import com.ixvavik.saveable.Save;
import com.ixvavik.saveable.Saveable;

import java.util.Arrays;

/**
 * Chooses one build target per product type on a fixed timer, scoring every candidate and keeping
 * the highest weight. The balance thresholds here are also read by the finance manager.
 */
public class ManagerAutomation extends Manager implements Saveable {

    public static final int BALANCE_RESPONSIBLE_SPENDING = 15;
    public static final int BALANCE_SELL_NON_ESSENTIAL = 25;
    public static final int BALANCE_TARGET_RETAIL = 125;
    public static final int BALANCE_TARGET_SURPLUS = 1000;


    private static final int BUILD_TARGET_EVAL_TIMER = 1000;  // target automation item evaluation frequency

    private static final float BUILD_STEPS_RATIO = 6;
    private static final float SUPPLY_COST_RATIO = 3;
    private static final float WEIGHT_MOD_PRI_SAME_TIER = 4;
    private static final float WEIGHT_MOD_BALANCED_AUTOMATION = 12;
    private static final float WEIGHT_MOD_BALANCED_AUTOMATION_UNBALANCED = .1f;

    private static final float WEIGHT_NEEDED_HIGHER_NOT = 0;
    private static final float WEIGHT_NEEDED_HIGHER_LATER = 2;
    private static final float WEIGHT_NEEDED_HIGHER_NOW = 8;

    private static final float WEIGHT_MOD_CANNOT_AFFORD_SUPPLY = .02f;
    private static final float WEIGHT_MOD_SURPLUS_UNNEEDED = .02f;
    private static final float WEIGHT_MOD_RETAIL_UNNEEDED = .02f;
    private static final float WEIGHT_MOD_RETAIL_NEEDED = 18;
    private static final float WEIGHT_NEEDED_HIGHER_NOW_BLOCKED = 8;
    private static final float WEIGHT_MOD_CANNOT_BUILD = .2f;

    public static final int ORDER_TARGET_TYPE_MAX = 4;

    private ItemProduct[][] mBuildChoices;
    private ItemProduct[] mBuildTargets;
    private float[] mBuildWeights;
    private ItemBuilder[] mBuilders;
    private ItemTasker[] mTaskers;
    private ItemProduct[] mAutomated;

    private float mBuildTargetTimer = BUILD_TARGET_EVAL_TIMER;
    private boolean mEndGame = false;


    public void loadItems(ManagerItems managerItems) {
        mBuildTargets = new ItemProduct[ItemProduct.PRODUCT_TYPES.length];
        mBuildWeights = new float[mBuildTargets.length];

        mBuildChoices = new ItemProduct[ItemProduct.PRODUCT_TYPES.length][];
        for (int i = 0; i < ItemProduct.PRODUCT_TYPES.length; i++) {
            final Item[] items = managerItems.getListOfItems(ItemProduct.PRODUCT_TYPES[i]);
            // copyOf with ItemProduct[].class throws ArrayStoreException if a listed item is not
            // an ItemProduct. The same holds for builders and taskers below.
            mBuildChoices[i] = Arrays.copyOf(items, items.length, ItemProduct[].class);
        }

        // builders
        Item[] items = managerItems.getListOfItems(Item.TYPE_BUILDER);
        mBuilders = Arrays.copyOf(items, items.length, ItemBuilder[].class);

        // taskers
        items = managerItems.getListOfItems(Item.TYPE_TASKER);
        mTaskers = Arrays.copyOf(items, items.length, ItemTasker[].class);

        // Builders and taskers together. They drive the end-game check and the balancing of
        // automation counts against each other.
        mAutomated = Util.merge(mBuilders, mTaskers, new ItemProduct[mBuilders.length + mTaskers.length]);
    }


    public ItemBuilder[] getBuilders() {
        return mBuilders;
    }

    public ItemTasker[] getTaskers() {
        return mTaskers;
    }


    @Override
    public void addToSave(Save save, String scopeExt) {
        // nothing to do here
    }

    @Override
    public void restoreFromSave(Save save, String scopeExt) {
        // nothing to do here
    }


    public ItemProduct getBuildTarget(int i) {
        return mBuildTargets[i];
    }

    public float getBuildWeight(int productTypeIndex) {
        return mBuildWeights[productTypeIndex];
    }

    public ItemProduct[] getBuildTargets() {
        return mBuildTargets;
    }


    @Override
    public void update(int delta) {
        // decrement timer
        mBuildTargetTimer -= delta;

        // if timer reached 0, revaluate targets and reset timer
        if (mBuildTargetTimer < 0) {
            // The timer resets to the full period instead of carrying the overshoot, so one update
            // evaluates at most once, however large delta is.
            mBuildTargetTimer = BUILD_TARGET_EVAL_TIMER;
            evalBuildTargets();
        }
    }

    private void evalBuildTargets() {
        // End game means every builder and tasker is at its max count. From then on retail counts
        // as needed whatever the balance.
        mEndGame = true;
        for (Item item : mAutomated) {
            if (item.getCount() < item.getMaxCount())
                mEndGame = false;
        }

        // update build targets, working from last to first
        for (int i = 0; i < mBuildTargets.length; i++) {
            // Highest type index first. When a lower type is weighed, the targets of higher types
            // are already fresh for this pass, while its own slot still holds the previous pass's
            // target.
            setBuildTarget(mBuildTargets.length - 1 - i);
        }
    }

    private void setBuildTarget(int typeIndex) {
        // get and store build weights
        float[] buildWeights = new float[mBuildChoices[typeIndex].length];
        for (int i = 0; i < buildWeights.length; i++)
            buildWeights[i] = evaluateBuildChoice(mBuildChoices[typeIndex][i], typeIndex);

        // set build target item
        setBestChoice(typeIndex, buildWeights);
    }

    private void setBestChoice(int typeIndex, float[] buildWeights) {
        // pre-init choice index and weight
        ItemProduct newBuildItem = null;
        float newBuildWeight = Float.NEGATIVE_INFINITY;

        // select best choice
        int offset = (int) Math.round(Math.random() * buildWeights.length);
        for (int j = 0; j < buildWeights.length; j++) {
            int choice = (j + offset) % buildWeights.length;

            // Negative-infinity candidates never beat the initial value, so if every choice is at
            // max the target becomes null.
            if (!(buildWeights[choice] <= newBuildWeight)) {
                newBuildItem = mBuildChoices[typeIndex][choice];
                newBuildWeight = buildWeights[choice];
            }
        }

        // retail automation check (builders and taskers)
        if (newBuildItem != null) {
            // While retail is needed, an unpinned builder or tasker that is not yet built is
            // dropped so supplies go to retail. Pinned or already built ones stay.
            if (!newBuildItem.isPinned() && isRetailNeeded() && !newBuildItem.isBuilt() && (ItemProduct.PRODUCT_TYPES[typeIndex] == Item.TYPE_BUILDER || ItemProduct.PRODUCT_TYPES[typeIndex] == Item.TYPE_TASKER)) {
                newBuildItem = null;
                newBuildWeight = Float.NEGATIVE_INFINITY;
            }
        }

        // save results
        mBuildTargets[typeIndex] = newBuildItem;
        mBuildWeights[typeIndex] = newBuildWeight;
    }

    /**
     * Pinned returns positive infinity and always wins. ITEM_MAX returns negative infinity and is
     * never picked. Built items score 0.
     */
    private float evaluateBuildChoice(ItemProduct item, int typeIndex) {
        // pinned items
        if (item.isPinned()) {
            return Float.POSITIVE_INFINITY;
        }

        // too many items
        if (item.getBuildStatusNext() == Buildable.BuildStatus.ITEM_MAX) {
            return Float.NEGATIVE_INFINITY;
        }

        // already built
        if (item.isBuilt()) {
            return 0;
        }

        // begin with some randomness for variation
        float weight = (float) Math.random() * .1f;

        // get values for weight calculation
        float remainingSupplyCost = getRemainingSupplyCost(item, item.getIngredients());
        int remainingSteps = getRemainingBuildSteps(item, item.getIngredients());

        // higher priority for needed by higher tier
        float neededHigherWeightMod = getNeededIngredientWeight(item, typeIndex);

        // add weight for cost and steps remaining (percentage remaining * multiplier)
        weight += (1 - remainingSupplyCost / item.getTotalSupplyCost()) * SUPPLY_COST_RATIO;
        // Example: half the supply cost left and 2 of 8 steps left gives 0.5 * 3 + 0.75 * 6 = 6
        // before the needed bonus.
        weight += (1 - (float) remainingSteps / item.getTotalBuildSteps()) * BUILD_STEPS_RATIO;
        weight += neededHigherWeightMod;
        // builders and taskers
        if (item.getType() == Item.TYPE_BUILDER || item.getType() == Item.TYPE_TASKER)
            weight *= getBalancedAutomationMod(item, mAutomated);

        // queue incomplete retail items if needed and not flush with cash
        if (item.isRetail() && !isSurplusCash())
            weight *= isRetailNeeded() ? WEIGHT_MOD_RETAIL_NEEDED : WEIGHT_MOD_RETAIL_UNNEEDED;

        // if too many already
        if (item.getCount() > ItemTaskerSales.SURPLUS_COUNT)
            weight *= WEIGHT_MOD_SURPLUS_UNNEEDED;

        // reduce weight if unable
        float mod = item.canBuildNext() ? 1 : WEIGHT_MOD_CANNOT_BUILD;
        // Multipliers stack. An item that cannot build next and whose remaining cost exceeds half
        // the balance keeps 0.2 * 0.02 = 0.004 of its weight.
        weight *= mod;

        // reduce weight if near budget
        if (remainingSupplyCost * 2 > ActivityFactory.getFactory().getManagerFinance().getAccountBalance()) {
            // Applies when remaining supply cost is more than half the balance, e.g. 60 left
            // against a balance of 100.
            weight *= WEIGHT_MOD_CANNOT_AFFORD_SUPPLY;
        }

        return weight;
    }

    private boolean isRetailNeeded() {
        // True when the balance is under 125, or in end game.
        return mEndGame || ActivityFactory.getFactory().getManagerFinance().getAccountBalance() < BALANCE_TARGET_RETAIL;
    }

    private boolean isSurplusCash() {
        return ActivityFactory.getFactory().getManagerFinance().getAccountBalance() > BALANCE_TARGET_SURPLUS;
    }

    /**
     * Returns 12 for an item with none built, or whose fill fraction (count / max) is not above
     * the lowest fraction among the other items, else 0.1. Example: the item at 3/10 with another
     * at 2/10 gives 0.1. minFrac starts at 1, so when all others are full the item keeps 12.
     */
    private float getBalancedAutomationMod(ItemProduct item, ItemProduct[] compare) {
        float mod = WEIGHT_MOD_BALANCED_AUTOMATION;

        // not if we have none
        if (item.getCount() == 0)
            return mod;

        // find the compare item that has the fewest items compared to its max
        float minFrac = 1;
        for (ItemProduct compareItem : compare) {
            if (compareItem != item) {
                // update min frac
                float frac = (float) compareItem.getCount() / (float) compareItem.getMaxCount();
                if (frac < minFrac)
                    minFrac = frac;
            }
        }

        // if the item has more items than any other compared to their max, weight favors another item
        if (!(minFrac >= (float) item.getCount() / (float) item.getMaxCount()))
            mod = WEIGHT_MOD_BALANCED_AUTOMATION_UNBALANCED;

        return mod;
    }


    /**
     * Returns the highest need priority among unbuilt targets at this type index and above; 0
     * means none of them needs the item. A priority is multiplied by 4 when the item's own type
     * index equals typeIndex.
     */
    private float getNeededIngredientWeight(ItemProduct item, int typeIndex) {
        // track priority
        float priority = 0;

        // look through upcoming targets
        for (int i = typeIndex; i < mBuildTargets.length; i++) {
            // protect from null and item exists
            if (mBuildTargets[i] != null && !mBuildTargets[i].isBuilt()) {
                // calculate priority of build target
                float targetPriority = getNeededPriority(mBuildTargets[i], item);

                // increase priority if it is the same type
                int pType = Util.findIndex(ItemProduct.PRODUCT_TYPES, item.getType());
                if (pType == typeIndex)
                    targetPriority *= WEIGHT_MOD_PRI_SAME_TIER;

                // keep high value
                priority = Math.max(priority, targetPriority);
            }
        }

        return priority;
    }

    /**
     * 8 when the item is the target's next ingredient, raised to 8 * 18 = 144 when that blocks a
     * retail target while retail is needed. Otherwise 2 if the target's build chain needs more of
     * the item than is in stock, else 0.
     */
    private float getNeededPriority(ItemProduct buildTarget, ItemProduct item) {
        // track priority
        float pri = WEIGHT_NEEDED_HIGHER_NOW;

        // local vars
        int inChain = buildTarget.getBuildChainCount(item);
        boolean isIng = buildTarget.getNextIngredient().item.getId() == item.getId();
        boolean isBlocked = isIng && !buildTarget.canBuildNext();

        // blocked by needing this item for build target
        if (isBlocked) {
            // blocked retail get higher priority
            if (buildTarget.isRetail() && isRetailNeeded()) {
                pri = WEIGHT_NEEDED_HIGHER_NOW * WEIGHT_MOD_RETAIL_NEEDED;
            } else {
                pri = WEIGHT_NEEDED_HIGHER_NOW;
            }
        } else {
            // not the next ingredient, priority depends on need later
            if (!isIng) {
                // check if we have less stock than others require
                pri = inChain > item.getCount() ? WEIGHT_NEEDED_HIGHER_LATER : WEIGHT_NEEDED_HIGHER_NOT;
            }
        }

        return pri;
    }


    /**
     * An ingredient occupies steps [index, index + quantity). Example with index 2 and quantity 3:
     * current step 1 needs 3, step 3 needs 2, step 5 needs 0.
     */
    private static int getRemainingBuildSteps(ItemProduct item, Ingredient[] ingredients) {
        int remainingSteps = 0;

        for (Ingredient ingredient : ingredients) {
            // get number of ingredient steps remaining
            int required = ingredient.quantity;
            if (item.getBuildStepCurrent() >= ingredient.index + ingredient.quantity)
                required = 0;
            if (item.getBuildStepCurrent() >= ingredient.index && item.getBuildStepCurrent() < ingredient.index + ingredient.quantity)
                required = ingredient.index + ingredient.quantity - item.getBuildStepCurrent();

            if (required != 0) {
                // A product ingredient is first taken from stock. The first missing unit counts
                // the product's own partial progress through recursion, each further unit its full
                // step count. Example: 3 required and 1 in stock gives the recursive remainder
                // plus 1 * total steps.
                if (ingredient.item instanceof ItemSupply) {
                    // supply, add remaining needed
                    remainingSteps += required;
                } else {
                    // ingredient is product

                    // subtract number in stock
                    required -= ingredient.item.getCount();

                    // check if still need at least one
                    if (required >= 1)
                        remainingSteps += getRemainingBuildSteps((ItemProduct) ingredient.item, ingredient.item.getIngredients());

                    // check if still need more than one, if so multiply by total steps to build ingredient
                    if (required > 1)
                        remainingSteps += ingredient.item.getTotalBuildSteps() * (required - 1);
                }
            }
        }

        return remainingSteps;
    }

    /**
     * Same walk as getRemainingBuildSteps, summing cost instead. Supplies add required * unit
     * cost; missing products add the recursive remainder plus the full supply cost for each
     * further unit.
     */
    public static float getRemainingSupplyCost(ItemProduct item, Ingredient[] ingredients) {
        float remaining = 0;

        for (Ingredient ingredient : ingredients) {
            // get number of ingredient steps remaining
            int required = ingredient.quantity;
            if (item.getBuildStepCurrent() >= ingredient.index + ingredient.quantity)
                required = 0;
            if (item.getBuildStepCurrent() >= ingredient.index && item.getBuildStepCurrent() < ingredient.index + ingredient.quantity)
                required = ingredient.index + ingredient.quantity - item.getBuildStepCurrent();

            if (required != 0) {
                if (ingredient.item instanceof ItemSupply) {
                    // supply
                    remaining += required * ingredient.item.getCost();
                } else {
                    // ingredient is product

                    // subtract number in stock
                    required -= ingredient.item.getCount();

                    // check if still need at least one
                    if (required >= 1)
                        remaining += getRemainingSupplyCost((ItemProduct) ingredient.item, ingredient.item.getIngredients());

                    // check if still need more than one, if so multiply by total supply cost of ingredient
                    if (required > 1)
                        remaining += ingredient.item.getTotalSupplyCost() * (required - 1);
                }
            }
        }

        return remaining;
    }

}
