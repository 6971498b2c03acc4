/*
 * Static helpers for arrays and for Item arrays: merging, comma-joining, counting by type or
 * unlock state, and lookups by id.
 */
package com.ixvavik.factory.core;

import com.ixvavik.factory.items.Item;

import java.util.ArrayList;

public class Util {


    /**
     * targetArray must hold at least array1.length + array2.length elements, or an
     * ArrayIndexOutOfBoundsException is thrown; array2 starts right after array1, and the same
     * target is returned.
     */
    public static <E> E[] merge(E[] array1, E[] array2, E[] targetArray) {
        for (int i = 0; i < array1.length; i++) {
            targetArray[i] = array1[i];
        }
        for (int i = 0; i < array2.length; i++) {
            targetArray[array1.length + i] = array2[i];
        }
        return targetArray;
    }

    /**
     * Joins toString values with commas and trims the trailing comma, so a and b give "a,b" and an
     * empty list gives an empty string; a null element throws NullPointerException.
     */
    public static <E> String implode(ArrayList<E> items) {
        String glue = ",";
        StringBuffer sb = new StringBuffer();
        for (E item : items) {
            sb.append(item.toString());
            sb.append(glue);
        }

        if (sb.length() > 0) {
            sb.setLength(sb.length() - 1);
        }

        return sb.toString();
    }

    public static <E> String implode(E[] items) {
        String glue = ",";
        StringBuffer sb = new StringBuffer();
        for (E item : items) {
            sb.append(item.toString());
            sb.append(glue);
        }

        if (sb.length() > 0) {
            sb.setLength(sb.length() - 1);
        }

        return sb.toString();
    }

    public static boolean contains(int[] array, int match) {
        return findIndex(array, match) != -1;
    }

    /**
     * A type of -1 counts unlocked items of every type; any other value counts only unlocked items
     * of that type.
     */
    public static int countUnlocked(Item[] array, int type) {
        int retVal = 0;

        for (Item item : array) {
            if (type != -1 && item.getType() != type) {
                continue;
            }
            if (item.isUnlocked()) {
                retVal++;
            }
        }
        return retVal;
    }

    public static int countType(Item[] array, int type) {
        int retVal = 0;

        for (Item item : array) {
            if (item.getType() == type) {
                retVal++;
            }
        }
        return retVal;
    }


    public static int findIndex(int[] array, int match) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == match) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Matches by id rather than by reference, so a different Item object with the same id is
     * found; returns -1 when nothing matches.
     */
    public static int findIndex(Item[] array, Item match) {
        for (int i = 0; i < array.length; i++) {
            if (array[i].getId() == match.getId()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first item with the id, or null when none has it.
     */
    public static Item findById(Item[] array, int id) {
        for (Item item : array) {
            if (item.getId() == id) {
                return item;
            }
        }
        return null;
    }

    public static int[] toArrayID(Item[] itemArray) {
        int[] out = new int[itemArray.length];

        for (int i = 0; i < out.length; i++) {
            out[i] = itemArray[i].getId();
        }

        return out;
    }
}
