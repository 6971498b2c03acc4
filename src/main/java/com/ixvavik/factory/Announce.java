package com.ixvavik.factory;

import com.ixvavik.factory.core.ErrorCode;
import com.ixvavik.factory.items.Item;
import com.ixvavik.factory.items.Subscribable;
import com.ixvavik.factory.items.Subscriber;

/**
* Announcement of an item, matched either by the item itself or by its type.
*/
public class Announce implements Subscribable {

	/**
	 * TYPE matches any announce whose item has the same type; ITEM matches only the very same item
	 * instance.
	 */
	public static enum Mode{TYPE, ITEM}

	public final Mode mode;
	public final Item item;

	public Announce(
			final Mode inMode,
			final Item inItem)
	{
		mode = inMode;
		item = inItem;
	}

	/* NOTE:
	 * Announce does not support the Subscribable methods; they do nothing.
	 */
	public void addSubscriber(final Subscriber inSubscriber){}
	public void removeSubscriber(final Subscriber inSubscriber){}
	public void notifySubscribersChange(final String inPropertyName){}
	public void notifySubscribersError(final ErrorCode inError){}

	@Override
	public String toString() {

		return "Announce["+mode+"] "+item;
	}

	/**
	 * Equal when the modes match and, by mode, the items are the same instance or share a type;
	 * the other object's class must be exactly Announce.
	 */
	@Override
	public boolean equals(
			final Object o) {

		if (getClass() != o.getClass())
			return false;
		final Announce that = (Announce) o;
		return mode == that.mode && (
				mode == Mode.ITEM ? item == that.item : item.getType() == that.item.getType());
	}

}
