/*
 * RecyclerView that passes each touch event first to an optional TouchDispatcher. A dispatcher
 * that returns true consumes the event and the list never sees it; false, or no dispatcher, keeps
 * normal dispatch, scrolling and child clicks.
 */
package com.zalmevo.tbs.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

public class CustomTouchRecyclerView extends RecyclerView {
    public interface TouchDispatcher {
        boolean dispatchTouch(MotionEvent ev);
    }

    private TouchDispatcher touchDispatcher;

    public CustomTouchRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (touchDispatcher != null && touchDispatcher.dispatchTouch(ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    public void setCustomTouchDispatcher(TouchDispatcher touchDispatcher) {
        this.touchDispatcher = touchDispatcher;
    }
}
