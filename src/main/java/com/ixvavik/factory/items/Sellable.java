/*
 * An empty marker interface that declares no methods for implementers.
 */
package com.ixvavik.factory.items;

public interface Sellable
{
}
