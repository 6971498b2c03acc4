/*
 * Turns product stock into sale orders as an automated action. Each action either collects the
 * value of one sold order and stops, or fills a working order by three rules in turn: fire-sale
 * items outside the build chain, retail stock, then surplus. The order goes to the sales manager
 * when it holds anything. An empty working order is kept for the next action; a posted one is
 * dropped so the next action starts fresh.
 */
package com.ixvavik.factory.items;

import com.ixvavik.factory.ActivityFactory;
import com.ixvavik.factory.core.ManagerAutomation;

import java.util.ArrayList;
import java.util.Arrays;

public class ItemTaskerSales extends ItemTasker {
    public static final int SURPLUS_COUNT = 20;
    private Order mWorkingOrder;
    /**
     * Product list fetched on the first action and reused afterwards.
     */
    private ItemProduct[] mProducts;

    public ItemTaskerSales(int id, int type, String name, int count, int max, float cost, float value) {
        super(id, type, name, count, max, cost, value);
    }

    @Override
    protected boolean doAction() {
        if (checkForSoldOrders()) return true;
        if (mProducts == null) {
            Item[] items = ActivityFactory.getFactory().getManagerItems().getListOfItems(ItemProduct.PRODUCT_TYPES);
            mProducts = Arrays.copyOf(items, items.length, ItemProduct[].class);
        }
        if (mWorkingOrder == null) mWorkingOrder = new Order(mProducts);
        addLowPriorityItems(mWorkingOrder);
        addForProfitItems(mWorkingOrder);
        addSurplusItems(mWorkingOrder);

        // anything to sell?
        if (mWorkingOrder.getTotalCount() > 0) {
            mWorkingOrder.createOrder();
            ActivityFactory.getFactory().getManagerSales().addOrder(mWorkingOrder);
            mWorkingOrder = null;
            return true;
        }

        return false;
    }

    private boolean checkForSoldOrders() {
        ArrayList<Order> orders = ActivityFactory.getFactory().getManagerSales().getOrders();
        // Collects at most one sold order per action.
        for (Order order : orders) {
            if (order.getState() == Order.State.SOLD) {
                order.collectValue();
                return true;
            }
        }
        return false;
    }

    // rule: anything over 20 is surplus
    private void addSurplusItems(Order order) {
        for (ItemProduct item : mProducts) {
            // Builders and taskers are never sold by these rules.
            if (item.getType() == TYPE_BUILDER || item.getType() == TYPE_TASKER) continue;
            // Subtracts what the order already holds; e.g. stock 25 with 0 ordered exceeds 20 and
            // is set to 1, while stock 25 with 5 ordered leaves 20 and is skipped.
            if (item.getCount() - order.getCount(item) > SURPLUS_COUNT) {
                int count = order.getCount(item);
                if (count == 0) count = 1;
                order.setCount(item, count);
            }
        }
    }

    // rule: during a fire sale, items not in the target build chain
    private boolean addLowPriorityItems(Order order) {
        if (ActivityFactory.getFactory().getManagerFinance().isFireSale()) {
            for (ItemProduct item : mProducts) {
                if (item.getType() == TYPE_BUILDER || item.getType() == TYPE_TASKER) continue;
                if (item.getCount() == 0) continue;
                if (!isInTargetBuildChain(item)) {
                    // Overwrites any count already in the order for this item with 1.
                    order.setCount(item, 1);
                }
            }
        }
        return false;
    }

    private boolean isInTargetBuildChain(ItemProduct item) {
        // anywhere in build chain, low priority for sale
        boolean result = false;
        Item[] targets = ActivityFactory.getFactory().getManagerAutomation().getBuildTargets();
        for (Item target : targets) {
            // A null slot ends the scan of targets.
            if (target == null) break;
            if (target.getBuildChainCount(item) > 0) {
                result = true;
                break;
            }
        }
        return result;
    }

    // rule: retail items
    private boolean addForProfitItems(Order order) {
        // Retail items are added only while the order holds fewer than 4 units, each at its full
        // stock, stopping once the order reaches ORDER_TARGET_TYPE_MAX item types.
        if (order.getTotalCount() < 4) {
            for (ItemProduct item : mProducts) {
                if (item.isRetail()) {
                    if (order.getTotalTypeCount() >= ManagerAutomation.ORDER_TARGET_TYPE_MAX) return false;
                    order.setCount(item, item.getCount());
                }
            }
        }
        return false;
    }
}
