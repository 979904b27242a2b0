/*
 * SeekBar drawn and touched vertically by swapping width and height when measuring and sizing, and
 * by rotating the canvas a quarter turn.
 */
package com.zalmevo.tbs.util;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar {

	public VerticalSeekBar(Context context) {
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs,
	                       int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Rotating by -90 degrees and then shifting by -height maps the horizontal bar onto the view,
	 * with the maximum end at the top.
	 */
	protected void onDraw(Canvas c) {
		c.rotate(-90);
		c.translate(-getHeight(), 0f);

		super.onDraw(c);
	}

	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, w, oldh, oldw);
	}

	public void onSizeChanged() {
		this.onSizeChanged(this.getWidth(), this.getHeight(), 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				// Progress runs from max at the top to 0 at the bottom. With max 100 and height
				// 200, a touch at y 50 gives 100 - 25 = 75; setProgress clamps touches outside the
				// bar.
				setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
				this.onSizeChanged(getWidth(), getHeight(), 0, 0);
				break;
			case MotionEvent.ACTION_CANCEL:
				break;
		}
		return true;
	}
}
