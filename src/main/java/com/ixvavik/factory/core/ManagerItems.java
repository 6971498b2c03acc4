package com.ixvavik.factory.core;

import android.content.Context;
import android.content.res.Resources;

import com.ixvavik.factory.ActivityFactory;
import com.ixvavik.factory.R;
import com.ixvavik.factory.items.Ingredient;
import com.ixvavik.factory.items.Item;
import com.ixvavik.factory.items.ItemBuilder;
import com.ixvavik.factory.items.ItemProduct;
import com.ixvavik.factory.items.ItemSupply;
import com.ixvavik.factory.items.ItemTasker;
import com.ixvavik.saveable.Save;
import com.ixvavik.saveable.Saveable;

import java.util.ArrayList;
import java.util.List;

public class ManagerItems extends Manager implements Saveable {

	private static final int DEFAULT_SUPPLY_COUNT = 1; //default count for supply type. 
	private Item[] mItems;
		
	public Item[] getItems(){
		return mItems;
	}
	
	/**
	 * Initiates all items using the item resource arrays
	 * Creates the appropriate derived Item (Supply, Product, Tasker, etc) and sets initial values
	 * @param Context : app context
	 */
	public void loadItems(Context context){
		ArrayList<Item> items = new ArrayList<Item>();
		
		Resources res = context.getResources();
		int[] ids = res.getIntArray(R.array.item_id);
		int[] types = res.getIntArray(R.array.item_type);
		String[] names = res.getStringArray(R.array.item_name);
		float[] costs = ActivityFactory.getFloatArray(res, R.array.item_cost);
		float[] values = ActivityFactory.getFloatArray(res, R.array.item_value);
		int[] retail = res.getIntArray(R.array.item_retail);
		int[] maxCounts = res.getIntArray(R.array.item_max);
		
		//init each item
		for ( int i=0; i<ids.length; i++ ){
			// The item_* resource arrays are parallel and read by index, so each must have at
			// least as many entries as item_id. Only a retail value of exactly 1 sets the
			// build-on-order flag.
			Item newItem = createItem(ids[i], types[i], names[i], maxCounts[i], costs[i],values[i], retail[i]==1);
			items.add(newItem);
		}
		
		mItems = items.toArray(new Item[items.size()]);
		
		// This must run after mItems is filled, because ingredient ids are looked up in mItems.
		// The item_ingredients array is indexed the same way as item_id.
		loadIngredients(context);
	}
	
	/**
	 * Instantiates the appropriate type of Item derived class.  
	 * 
	 * @param id : ID value for this specific item
	 * @param type : type id of the item
	 * @param name : item name
	 * @param max : max count for the item
	 * @param cost : item cost
	 * @param value : item value
	 * @param buildOnOrder : ignored unless creating ItemProduct, used as the retail flag
	 * @return Item newly created item
	 */
	private Item createItem(int id, int type, String name, int max, float cost, float value, boolean buildOnOrder){
		Item item;
		
		switch ( type ){
			// Supplies start with DEFAULT_SUPPLY_COUNT in stock. Every other type starts at 0, and
			// an unknown type stops loading with an exception.
			case Item.TYPE_SUPPLY : item = new ItemSupply(id, name, DEFAULT_SUPPLY_COUNT, max, cost, value); break;
			case Item.TYPE_PRODUCT_T1 : 
			case Item.TYPE_PRODUCT_T2 :
			case Item.TYPE_PRODUCT_T3 :
			case Item.TYPE_PRODUCT_T4 : item = new ItemProduct(id, type, name, 0, max, cost, value, buildOnOrder); break;
			case Item.TYPE_BUILDER : item = new ItemBuilder(id, type, name, 0, max, cost, value); break;
			case Item.TYPE_TASKER : item = ItemTasker.newTasker(id, type, name, 0, max, cost, value); break;
			default: throw new RuntimeException("Manager.createItem : Item type not found [" + type + "]");
		}
		
		return item;
	}

	/**
	 * Load ingredients from the resource array and parse them for each Item
	 */
	public void loadIngredients(Context context){
		String[] ingredients = context.getResources().getStringArray(R.array.item_ingredients);
		//init ingredients for each item
		for ( int i=0; i<mItems.length; i++ ){
			mItems[i].setIngredients(parseIngredients(ingredients[i]));
		}
	}
	
	/**
	 * Parser for ingredients string
	 * @param componentString : "id^count,id^count..." string to parse
	 * @return Ingredient[] array of ingredients parsed 
	 */
	private Ingredient[] parseIngredients(String componentString){
		// An empty string gives an empty array, never null.
		if ( !componentString.equals("") ){
			int start=0;
			
			ArrayList<Ingredient> ingredients = new ArrayList<Ingredient>();
			
			String[] entries = componentString.split(",");
			
			for ( String entry : entries){
				//component entry structure is  "itemID^count,"
				String[] parts = entry.split("\\^");
				
				// Each entry needs an id, a '^', then a count. A missing part or a non-numeric
				// part throws.
				int id = Integer.parseInt(parts[0]);
				int count = Integer.parseInt(parts[1]);
				
				Item item = Util.findById(mItems, id);
				
				if ( item != null ){
					// start is the running sum of counts before this ingredient. For example,
					// "3^2,5^4" gives starts 0 and 2. Ids not found are skipped and do not advance
					// start.
					Ingredient ingredient = new Ingredient(start, item, count);
					ingredients.add(ingredient);
					
					start+=count;
				}
			}
			return ingredients.toArray(new Ingredient[ingredients.size()]);

		}
		return new Ingredient[0];
	}
	
	@Override
	public void update(int delta) {
		for ( Item item : mItems )	item.update(delta);
	}

	public Item[] getListOfItems(int... types){
		ArrayList<Item> items = new ArrayList<Item>();
		for ( Item item : mItems )	if ( Util.contains(types, item.getType()))	items.add(item);
		
		return items.toArray(new Item[items.size()]);
	}
	
	/**
	 * Toggles 'pinned' for the item; only one item per type stays pinned
	 */
	public void pinItem(Item itemToPin){	

		// Pinning an item unpins any other item of the same type. Pinning an already pinned item
		// just unpins it, so a type can have no pin at all.
		if (!itemToPin.isPinned()){
			//unpin other items of the same type
			for ( Item item : mItems ){
				if( item.getType() == itemToPin.getType() && item.isPinned() ) item.setPinned(false);
			}
			itemToPin.setPinned(true);
		} else {
			//unpin but allows user to unpin all items
			itemToPin.setPinned(false);
		}
	}
	
	/**
	 * Saves every item under its own scope and stores the list of item ids separated by commas
	 */
	@Override
	public void addToSave(Save save, String scope) {
		StringBuffer itemIdList = new StringBuffer();
		
		for ( Item item : mItems ){
			// This leaves a trailing comma, which split(",") drops on restore. With no items the
			// list is "", and parseInt would reject the single empty entry on restore.
			itemIdList.append(item.getId() + ",");
			
			item.addToSave(save, Save.extendScope(scope, "item" + item.getId()));
		}
		
		save.put(scope, "itemIdList", itemIdList.toString());
	}

	@Override
	public void restoreFromSave(Save save, String scope) {
		String[] ids = save.get(scope, "itemIdList").split(",");
		
		// Saved ids with no matching item are ignored. Items missing from the save keep their
		// loaded state.
		for ( String id : ids ) restoreSaveEntry(save, scope, Integer.parseInt(id));
		
		// Unlock checks run only after every item is restored, because they read the restored
		// unlock state.
		List<Item> unlockTrackingTotal = getAllUnlockTracking();
		
		for ( Item item : mItems ){
			if ( !item.isUnlocked() ) {
				for ( Item unlocked : unlockTrackingTotal ){
					// Each locked item is checked against every unlocked product that some item's
					// unlockTracking marks.
					if ( unlocked.isUnlocked() && unlocked instanceof ItemProduct ) item.checkForUnlock((ItemProduct)unlocked);
				}
			}
		}
	}
	
	/**
	 * Searches item array for the specified item and restores its saved settings
	 * @param int id : id of the item to restore
	 */
	private void restoreSaveEntry(Save save, String scope, int id){		
		Item restore = Util.findById(mItems, id);
		
		if ( restore != null ){
			restore.restoreFromSave(save, Save.extendScope(scope, "item" + id));
		}
	}
	
	/**
	 * used to restore previously unlocked items
	 */
	private List<Item> getAllUnlockTracking(){
		ArrayList<Item> unlockTrackingTotal = new ArrayList<Item>();
		for ( Item item : mItems ){
			Ingredient[] ingredients = item.getIngredients();
			boolean[] unlockTracking = item.getUnlockTracking();
			
			// unlockTracking is read by ingredient index, so it must be at least as long as the
			// ingredient array.
			for ( int ingredIndex = 0; ingredIndex < ingredients.length; ingredIndex++ ){
				if ( unlockTracking[ingredIndex] && !unlockTrackingTotal.contains(ingredients[ingredIndex].item) )	unlockTrackingTotal.add(ingredients[ingredIndex].item);
			}
		}
		return unlockTrackingTotal;
	}

	public Item getItemByID(int id) {
		return Util.findById(mItems, id);
	}
}
