/*
 * Generic callback that accepts one value of type T and returns nothing.
 */
package com.zalmevo.tbs.util;

public interface ValueAction<T> {
	void invoke(T item);
}
