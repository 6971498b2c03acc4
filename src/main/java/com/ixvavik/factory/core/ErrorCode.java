/*
 * Error outcomes that Factory.notifySubscribersError forwards; NONE means no error.
 */
package com.ixvavik.factory.core;

public enum ErrorCode {
	NONE,
	
	INSUFICIENT_FUNDS,
	INSUFICIENT_INGREDIENTS,
	
	MISSING_ITEMS;
}
