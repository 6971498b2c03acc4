/*
 * Immutable recipe entry that pairs an item with the quantity required and an index, and prints
 * itself as the name times the quantity.
 */
package com.ixvavik.factory.items;

public class Ingredient
{
    public final int index;
    public final Item item;
    public final int quantity;
    
    public Ingredient( int index, Item item, int quantity )
    {
        this.index = index;
        this.item = item;
        this.quantity = quantity;
    }
    
    public String toString()
    {
        return "Ingredient[" + index + "](" + item.getName() + " x " + quantity + ")";
    }
}
