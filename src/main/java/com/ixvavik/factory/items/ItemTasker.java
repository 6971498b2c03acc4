/*
 * Creates the tasker subclass for an item id: the id's position in MAP_ID_SPEC selects a Spec by
 * ordinal, and the Spec selects the class.
 */
package com.ixvavik.factory.items;

import com.ixvavik.factory.core.Util;

public abstract class ItemTasker extends ItemAutomated {
    // item ids mapped by index to Spec
    private static final int[] MAP_ID_SPEC = {
            120,
            121
    };

    private enum Spec {
        PURCHASING,
        SALES
    }

    public ItemTasker(int id, int type, String name, int count, int max, float cost, float value) {
        super(id, type, name, count, max, cost, value);
    }

    @Override
    public void update(final int delta) {
        super.update(delta);
    }

    public static Item newTasker(int id, int type, String name, int count, int max, float cost, float value) {
        int index = Util.findIndex(MAP_ID_SPEC, id);
        Spec spec = Spec.values()[index];
        ItemTasker tasker = null;
        switch (spec) {
            case PURCHASING:
                tasker = new ItemTaskerPurchasing(id, type, name, count, max, cost, value);
                break;
            case SALES:
                tasker = new ItemTaskerSales(id, type, name, count, max, cost, value);
                break;
        }
        return tasker;
    }
}
