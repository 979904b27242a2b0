/*
 * Commits a single add, hide or show fragment transaction on a FragmentManager.
 */
package com.zalmevo.tbs.util;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class FragmentUtils {

	public static void addFragment(FragmentManager fm, Fragment fragment, int contentId) {
		fm.beginTransaction().add(contentId, fragment).commit();
	}

	public static void hideFragment(FragmentManager fm, Fragment fragment) {
		// Skipped once state is saved, because commit() would then throw IllegalStateException.
		if (!fragment.isStateSaved()) {
			fm.beginTransaction().hide(fragment).commit();
		}
	}

	public static void showFragment(FragmentManager fm, Fragment fragment) {
		if (!fragment.isStateSaved()) {
			fm.beginTransaction().show(fragment).commit();
		}
	}
}
