/*
 * Abstract base that binds a manager to Updateable and holds no state.
 */
package com.ixvavik.factory.core;

public abstract class Manager implements Updateable {
	public Manager(){}
}
