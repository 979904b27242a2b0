/*
 * Generic function that turns one T into an R; the result type comes first.
 */
package com.zalmevo.tbs.util;

public interface ValueMapper<R, T> {
	R invoke(T item);
}
