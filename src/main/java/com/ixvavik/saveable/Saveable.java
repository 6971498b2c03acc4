/*
 * Objects that write and restore their state in a Save under a scope.
 */
package com.ixvavik.saveable;

public interface Saveable {
	public void addToSave(Save save, final String scope);
	public void restoreFromSave(final Save save, final String scope);
}
