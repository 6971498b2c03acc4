/*
 * Stages buy and sell amounts for supply items and settles them against the account balance.
 * loadItems copies the supply items and subscribes to their count changes. adjustAmount then
 * stages a signed amount per item, positive to buy and negative to sell, and each change
 * recomputes the buy and sell totals, which are held as animated values. commitPurchase applies
 * the staged amounts to item counts and charges the net total, while update steps the total
 * animations and notifies subscribers. loadItems must run before any method that walks mSupply,
 * which is null until then.
 */
package com.ixvavik.factory.core;

import com.ixvavik.factory.ActivityFactory;
import com.ixvavik.factory.SettingsManager;
import com.ixvavik.factory.SoundManager;
import com.ixvavik.factory.items.Item;
import com.ixvavik.factory.items.ItemSupply;
import com.ixvavik.factory.items.Subscribable;
import com.ixvavik.factory.items.Subscriber;
import com.ixvavik.factory.items.SubscriptonUtil;
import com.ixvavik.factory.widgets.AnimatedValue;
import com.ixvavik.saveable.Save;
import com.ixvavik.saveable.Saveable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ManagerSupply extends Manager implements Subscribable, Saveable {

    public static final String SUBSCRIBER_KEY_TOTALS = "totals";
    private final ArrayList<Subscriber> mSubscribers = new ArrayList<>();

    /**
     * Fixed number added to each supply's count by applySupplies, keyed by item name and filled in
     * the static block below.
     */
    private static HashMap<String, Integer> SUPPLY_DROP_MAP = new HashMap<>();
    /**
     * Each total keeps a target value, used for all money checks, and a display value that update
     * moves toward the target.
     */
    private AnimatedValue mTotalBuy;
    private AnimatedValue mTotalSell;
    private ItemSupply[] mSupply;

    public ManagerSupply() {
        mTotalBuy = new AnimatedValue(0f);
        mTotalSell = new AnimatedValue(0f);
    }

    public void loadItems(ManagerItems managerItems){
        Item[] itemSupply = managerItems.getListOfItems(Item.TYPE_SUPPLY);
        // The typed copy throws ArrayStoreException if any element of the supply list is not an
        // ItemSupply.
        mSupply = Arrays.copyOf(itemSupply, itemSupply.length, ItemSupply[].class);

        Subscriber countSubscriber = new Subscriber() {
            @Override
            public boolean shouldExecuteOnUI() {
                return false;
            }

            @Override
            public void onChange(Subscribable item, String key) {
                // A null key also matches, so a change notice without a key is treated as a count
                // change.
                if(SubscriptonUtil.nullOrEquals(Item.SUBSCRIBER_KEY_COUNT, key)) {
                    onCountChanged((ItemSupply) item);
                }
            }

            @Override
            public void onError(Subscribable item, ErrorCode code) {
            }
        };

        // One shared subscriber watches every supply item; it casts the source back to ItemSupply,
        // which the typed copy above guarantees.
        for(Item item : mSupply) {
            item.addSubscriber(countSubscriber);
        }
    }

    @Override
    public void addToSave(Save save, String scope) {
    }

    @Override
    public void restoreFromSave(Save save, String scope) {
        // Staged purchase amounts are stored on the items themselves, so only the derived totals
        // need rebuilding here.
        updateTotals();
    }

    @Override
    public void addSubscriber(Subscriber subscriber) {
        mSubscribers.add(subscriber);
    }

    @Override
    public void removeSubscriber(Subscriber subscriber) {
        mSubscribers.remove(subscriber);
    }

    @Override
    public void notifySubscribersChange(String key) {
        SubscriptonUtil.notifyChange(mSubscribers, this, key);
    }

    @Override
    public void notifySubscribersError(ErrorCode errorCode) {
        SubscriptonUtil.notifyError(mSubscribers, this, errorCode);
    }

    public ItemSupply[] getSupply() {
        return mSupply;
    }

    public double getTotalBuy() {
        return mTotalBuy.getValueTarget();
    }

    public double getTotalBuyDisplay() {
        return mTotalBuy.getValueDisplay();
    }

    public double getTotalSell() {
        return mTotalSell.getValueTarget();
    }

    public double getTotalSellDisplay() {
        return mTotalSell.getValueDisplay();
    }

    public void commitPurchase() {
        // Totals are signed: the sell total is zero or negative. Staging 50 items at cost 2 and 10
        // sales at value 3 gives 100 + (-30) = 70, which must not exceed the balance.
        if (!canAffordPurchase()) {
            notifySubscribersError(ErrorCode.INSUFICIENT_FUNDS);
            return;
        }

        int changedCount = 0;

        for (ItemSupply item : mSupply) {
            if (item.getPurchaseAmount() != 0) {
                changedCount++;
                item.setCount(item.getCount() + item.getPurchaseAmount());
                item.setPurchaseAmount(0);
            }
        }

        if (changedCount != 0) {
            // Charges the net of buys and sales, -70 in the example above, and then clears the
            // totals, since every purchase amount is now zero.
            ActivityFactory.getFactory().getManagerFinance().adjustBalance(-(getTotalBuy() + getTotalSell()));
            updateTotals();

            if (SettingsManager.playSounds()) {
                SoundManager.playSound(SoundManager.SOUND_MONEY);
            }
        }
    }

    /**
     * Applies each signed amount straight to the item's count and adjusts the balance by sell
     * minus buy; it returns false and changes nothing when canAffordPurchase fails on the
     * currently staged totals.
     */
    public boolean commitPurchase(HashMap<ItemSupply, Integer> amounts) {
        if (canAffordPurchase()) {

            double buy = 0;
            double sell = 0;

            for (Map.Entry<ItemSupply, Integer> entry : amounts.entrySet()) {
                ItemSupply item = entry.getKey();
                int amount = entry.getValue();

                if (amount > 0) {
                    buy += item.getCost() * amount;
                } else {
                    sell += item.getValue() * amount;
                }

                item.setCount(item.getCount() + amount);
            }
            ActivityFactory.getFactory().getManagerFinance().adjustBalance(sell - buy);
            return true;
        }
        return false;
    }

    public boolean canAffordPurchase() {
        return getTotalBuy() + getTotalSell() <= ActivityFactory.getFactory().getManagerFinance().getAccountBalance();
    }

    /**
     * Keeps a staged sale within stock once the count drops. With a staged sale of -8 and the
     * count falling to 5, diff is 3, and the forced adjustment moves the amount to -5. Staged buys
     * are left alone.
     */
    public void onCountChanged(ItemSupply item) {
        if (item.getPurchaseAmount() > 0) {
            return;
        }
        int count = item.getCount();

        // amount being sold beyond what is still in stock
        int diff = (-item.getPurchaseAmount()) - count;

        if (diff > 0) {
            adjustAmount(item, diff, true);
        }
    }

    /**
     * Affordability is delegated to the finance manager, which is passed the negated current
     * totals. A sale must also be covered by stock: with count 5, staged -3 and amount -4, the new
     * amount -7 needs 7 in stock, so this returns false.
     */
    public boolean canDo(ItemSupply item, int amount) {
        if (ActivityFactory.getFactory().getManagerFinance().canAfford(item, amount, -(getTotalBuy() + getTotalSell()))) {
            int newPurchaseAmount = item.getPurchaseAmount() + amount;
            if (item.getCount() >= newPurchaseAmount * -1) {
                return true;
            }
        }
        return false;
    }

    public boolean adjustAmount(ItemSupply item, int amount, boolean force) {

        // force skips both the money check and the stock check; onCountChanged uses it to shrink a
        // sale that is no longer covered.
        if (!force && !canDo(item, amount)) {
            return false;
        }

        item.setPurchaseAmount(item.getPurchaseAmount() + amount);
        updateTotals();
        return true;
    }

    /**
     * Buy sums cost times each non-negative amount, and sell sums value times each negative
     * amount, so sell is never positive. Only targets are set; update animates the display values.
     */
    private void updateTotals() {
        double buy = 0;
        double sell = 0;

        for (ItemSupply item : mSupply) {
            int amount = item.getPurchaseAmount();

            if (amount >= 0) {
                buy += item.getCost() * amount;
            } else {
                sell += item.getValue() * amount;
            }
        }
        mTotalBuy.setValueTarget(buy);
        mTotalSell.setValueTarget(sell);
    }

    public void applySupplies() {
        for (ItemSupply supply : mSupply) {
            int count = supply.getCount();
            // A supply whose name has no entry in the map returns null here, and unboxing it
            // throws NullPointerException.
            count += SUPPLY_DROP_MAP.get(supply.getName());
            supply.setCount(count);
        }
    }

    @Override
    public void update(int delta) {
        boolean notify = false;
        // Subscribers hear about totals only while an animation is running, and at most once per
        // tick even when both totals move.
        if (mTotalBuy.isAnimating()){
            mTotalBuy.update(delta);
            notify = true;
        }

        if (mTotalSell.isAnimating()){
            mTotalSell.update(delta);
            notify = true;
        }

        if(notify) {
            notifySubscribersChange(SUBSCRIBER_KEY_TOTALS);
        }
    }

    static {
        SUPPLY_DROP_MAP.put("Cardboard", 100);
        SUPPLY_DROP_MAP.put("Concrete", 10);
        SUPPLY_DROP_MAP.put("Magnet", 10);
        SUPPLY_DROP_MAP.put("Metal", 40);
        SUPPLY_DROP_MAP.put("Paint", 10);
        SUPPLY_DROP_MAP.put("Plastic", 40);
        SUPPLY_DROP_MAP.put("Rare metal", 5);
        SUPPLY_DROP_MAP.put("Rubber", 10);
        SUPPLY_DROP_MAP.put("Wire", 25);
    }
}
