package com.zalmevo.tbs.service;

/**
 * Links the radio player to its host; the two boolean methods are queries, not notifications.
 */
public interface RadioStateListener {
	/**
	 * Notifies that the current playing radio state has changed.
	 */
	void onRadioStateChanged();

	/**
	 * Notifies that the radio has just loaded (new instance)
	 */
	void onRadioLoaded();

	/**
	 * @return true if the current fragment open is the tv
	 */
	boolean isTvFragment();

	/**
	 * @return true if the activity has focus
	 */
	boolean checkActivityHasFocus();
}
