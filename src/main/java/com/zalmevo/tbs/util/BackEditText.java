/*
 * EditText that reports the Back key to a listener before the input method consumes it.
 */
package com.zalmevo.tbs.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class BackEditText extends EditText {

	OnBackButtonListener listener;

	public BackEditText(Context context) {
		super(context);
	}

	public BackEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BackEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Runs before the IME sees the key, so a Back press that would only close the keyboard still
	 * reaches the listener. Returning false lets normal handling continue.
	 */
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_UP &&
				keyCode == KeyEvent.KEYCODE_BACK && listener != null) {
			listener.onBackBtnPressed();
		}


		return false;
	}

	public void setOnBackBtnListener(OnBackButtonListener listener) {
		this.listener = listener;
	}

	public interface OnBackButtonListener {
		public void onBackBtnPressed();
	}
}
