/*
 * Spends the account balance on supply items as an automated action. Each action first buys the
 * supplies that currently block a build target, and only if that returns false does it top up
 * every supply toward a stock target scaled by the balance. Both paths fill shared scratch maps
 * and cap each count by what the remaining budget covers, in supply-array order. A non-empty order
 * goes to the supply manager's commitPurchase, whose result becomes the action's result.
 */
package com.ixvavik.factory.items;

import com.ixvavik.factory.ActivityFactory;
import com.ixvavik.factory.core.Util;

import java.util.HashMap;
import java.util.Map;

public class ItemTaskerPurchasing extends ItemTasker {

    private static final float SIMPLE_TARGET_BALANCE_SCALER = 1000;
    private static final int SIMPLE_TARGET_MIN = 2;
    private static final int SIMPLE_TARGET_MAX = 50;

    private final HashMap<Item, Float> mWeightMap = new HashMap<>();
    /**
     * Scratch counts per item, cleared at the start of each purchase pass.
     */
    private final HashMap<Item, Integer> mCountMap = new HashMap<>();
    /**
     * Order being built for commitPurchase; cleared and refilled on every pass.
     */
    private final HashMap<ItemSupply, Integer> mPurchase = new HashMap<>();

    public ItemTaskerPurchasing(int id, int type, String name, int count, int max, float cost, float value) {
        super(id, type, name, count, max, cost, value);
    }

    @Override
    protected boolean doAction() {
        // Short-circuit: the stock top-up runs only when the needed purchase returns false, either
        // because nothing was bought or because the commit returned false.
        return makeNeededPurchase() || makeSimplePurchase();
    }

    private boolean makeNeededPurchase() {
        double purchaseBudget = ActivityFactory.getFactory().getManagerFinance().getAccountBalance();
        double budgetLeft = purchaseBudget;
        mCountMap.clear();
        mPurchase.clear();
        ItemSupply[] supply = ActivityFactory.getFactory().getManagerSupply().getSupply();
        ItemProduct[] buildTargets = ActivityFactory.getFactory().getManagerAutomation().getBuildTargets();
        for (ItemProduct target : buildTargets) {
            if (target == null) continue; // empty space in array
            Item blocking = getNextBlocking(target);
            if (blocking == null) continue; // nothing is blocking the build
            if (!(blocking instanceof ItemSupply)) {
                throw new RuntimeException("blocking item is not ItemSupply? " + blocking);
            }
            // Each target blocked by a supply adds one to that supply's count, so two targets
            // blocked on the same supply ask for 2.
            int count = 1;
            if (mCountMap.containsKey(blocking)) {
                // increase count
                count += mCountMap.get(blocking);
            }
            mCountMap.put(blocking, count);
        }
        for (ItemSupply item : supply) {
            if (mCountMap.get(item) == null) continue; // no count for item
            int countNeeded = mCountMap.get(item);
            // Buys the lesser of need and what the remaining budget covers; e.g. budget 100, cost
            // 30, need 2 gives 3 affordable, buys 2 and leaves 40. Supplies earlier in the array
            // are served first.
            int countCanAfford = (int)Math.floor(budgetLeft / item.getCost());
            int countToBuy = countCanAfford <= countNeeded ? countCanAfford : countNeeded;
            if (countToBuy > 0) {
                mPurchase.put(item, countToBuy);
                budgetLeft -= (countToBuy * item.getCost());
            }
        }
        return mPurchase.size() == 0 ? false : ActivityFactory.getFactory().getManagerSupply().commitPurchase(mPurchase);
    }

    // finds the supply item blocking the next build step (in chain)
    private static Item getNextBlocking(ItemProduct item) {
        for (Ingredient ingredient : item.getIngredients()) {
            int amountRequired = ingredient.quantity;
            // Treats ingredient.index as the batch's first step: a finished batch needs nothing,
            // the current batch needs its remaining steps, and a later batch needs its full
            // quantity; e.g. index 2, quantity 3, at step 3 needs 2.
            if (item.getBuildStepCurrent() >= ingredient.index + ingredient.quantity) {
                amountRequired = 0; // already used / built this entire batch
            }
            if (item.getBuildStepCurrent() >= ingredient.index && item.getBuildStepCurrent() < ingredient.index + ingredient.quantity) {
                amountRequired = (ingredient.index + ingredient.quantity) - item.getBuildStepCurrent(); // currently using this batch
            }
            int amountMissing = amountRequired - ingredient.item.getCount();
            if (amountMissing > 0) {
                Item subMissing;
                // A short supply is returned as the blocker; a short product is searched
                // recursively, and if nothing below it is short the walk moves on to the next
                // ingredient.
                if (ingredient.item instanceof ItemSupply) return ingredient.item;
                subMissing = getNextBlocking((ItemProduct)ingredient.item);
                if (subMissing != null) return subMissing;
            }
        }

        return null;
    }

    private boolean makeSimplePurchase() {
        // keep a minimum of supply in stock if funds are available
        double purchaseBudget = ActivityFactory.getFactory().getManagerFinance().getAccountBalance();
        double budgetLeft = purchaseBudget;
        mCountMap.clear();

        float maxScaler = (float)Math.min(1, (purchaseBudget / SIMPLE_TARGET_BALANCE_SCALER));
        // Target = floor(50 × min(1, balance / 1000)) + 2; e.g. a balance of 400 gives 20 + 2 =
        // 22, and any balance of 1000 or more gives 52.
        int targetCount = (int)(SIMPLE_TARGET_MAX * maxScaler) + SIMPLE_TARGET_MIN;
        ItemSupply[] supply = ActivityFactory.getFactory().getManagerSupply().getSupply();
        mPurchase.clear();
        for (ItemSupply item : supply) {
            // Only supplies below the target are bought, each up to the gap and within the
            // remaining budget.
            if (item.getCount() < targetCount) {
                int countToBuy = targetCount - item.getCount();
                int countCanAfford = (int)Math.floor(budgetLeft / item.getCost());
                countToBuy = countCanAfford > countToBuy ? countToBuy : countCanAfford;
                if (countToBuy > 0) {
                    mPurchase.put(item, countToBuy);
                    budgetLeft -= (countToBuy * item.getCost());
                }
            }
        }
        return mPurchase.size() == 0 ? false : ActivityFactory.getFactory().getManagerSupply().commitPurchase(mPurchase);
    }

    private boolean makeComplexPurchase() {
        double purchaseBudget = ActivityFactory.getFactory().getManagerFinance().getAccountBalance() / 10;
        mWeightMap.clear();
        mCountMap.clear();
        Item[] buildTargets = ActivityFactory.getFactory().getManagerAutomation().getBuildTargets();
        for (Item item : buildTargets) {
            if (item == null) continue; // empty build target
            final float buildTargetWeight = ActivityFactory.getFactory().getManagerAutomation().getBuildWeight(Util.findIndex(ItemProduct.PRODUCT_TYPES, item.getType()));
            Map<Item, Integer> chain = item.getSupplyChain();
            for (Map.Entry<Item, Integer> ingredient : chain.entrySet()) {
                int count = ingredient.getValue();
                // spreading buildTargetWeight throughout supplyChain
                float weight = (buildTargetWeight > 0 ? buildTargetWeight : 0) / item.getType();
                if (mWeightMap.containsKey(ingredient.getKey())) {
                    weight += mWeightMap.get(ingredient.getKey());
                    count += mCountMap.get(ingredient.getKey());
                }
                mWeightMap.put(ingredient.getKey(), weight);
                mCountMap.put(ingredient.getKey(), count);
            }
        }

        // nuke ingredients that don't need more buying
        for (Map.Entry<Item, Float> weight : mWeightMap.entrySet()) {
            Item item = weight.getKey();
            float value = weight.getValue();
            int countNeeded = mCountMap.get(item) - item.getCount();
            if (countNeeded < 0) countNeeded = 0;
            mWeightMap.put(item, (countNeeded * value));
            mCountMap.put(item, countNeeded);
        }

        normalizeWeights(mWeightMap);

        // buy weighted
        mPurchase.clear();
        for (Map.Entry<Item, Float> weight : mWeightMap.entrySet()) {
            Item item = weight.getKey();
            float pct = weight.getValue();
            int count = (int)Math.floor((pct * purchaseBudget) / item.getCost());
            if (count > 0) {
                if (count > mCountMap.get(item)) count = mCountMap.get(item);
                mPurchase.put((ItemSupply)item, count);
            }
        }

        return ActivityFactory.getFactory().getManagerSupply().commitPurchase(mPurchase);
    }

    private void normalizeWeights(HashMap<Item, Float> list) {
        float highest = Float.NEGATIVE_INFINITY;
        for (Map.Entry<Item, Float> weight : list.entrySet()) {
            if (weight.getValue() > highest) highest = weight.getValue();
        }
        for (Map.Entry<Item, Float> weight : list.entrySet()) {
            weight.setValue(weight.getValue() / highest);
        }
    }
}
