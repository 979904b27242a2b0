/*
 * Each list helper walks the list once, in order, and calls the lambda once per item. filter
 * builds a new list, and any is built on top of filter.
 */
package com.zalmevo.tbs.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Null-safe helpers in the manner of Kotlin's let, all, any, filter and first. A null list counts
 * as empty.
 */
public class ListUtils {
	/**
	 * Runs the action with the value, unless the value is null.
	 */
	public static <T> void let(T value, ValueAction<T> action) {
		if (value != null) {
			action.invoke(value);
		}
	}

	/**
	 * An empty or null list gives true, because no item can fail the predicate.
	 */
	public static <T> boolean all(List<T> list, ValueMapper<Boolean, T> predicate) {
		if (list != null) {
			for (T item : list) {
				// The Boolean result is unboxed, so a predicate that returns null throws
				// NullPointerException.
				if (!predicate.invoke(item)) {
					return false;
				}
			}
		}
		return true;
	}

	public static <T> boolean any(List<T> list, ValueMapper<Boolean, T> predicate) {
		// Because it goes through filter, the predicate runs on every item even after a match is
		// found.
		return !filter(list, predicate).isEmpty();
	}

	/**
	 * Always returns a new ArrayList and never null, even for null input.
	 */
	public static <T> List<T> filter(List<T> list, ValueMapper<Boolean, T> predicate) {
		List<T> result = new ArrayList<>();
		if (list != null) {
			for (T item : list) {
				if (predicate.invoke(item)) {
					result.add(item);
				}
			}
		}
		return result;
	}

	/**
	 * The first item that matches, or null when none does.
	 */
	public static <T> T first(List<T> list, ValueMapper<Boolean, T> predicate) {
		if (list != null) {
			for (T item : list) {
				if (predicate.invoke(item)) {
					return item;
				}
			}
		}
		// Also returned when the matching item is itself null, so that case looks the same as no
		// match.
		return null;
	}
}
