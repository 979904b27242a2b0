/*
 * Spinner adapter that shows each item through toString in a single TextView layout. The same
 * getView drawing is used in two styles: the collapsed, selected view gets selectedTextColor and a
 * trailing arrow drawable. getDropDownView reuses that view, then restyles it with
 * dropDownTextColor and no arrow. The setters change colours and the arrow for views drawn after
 * the call.
 */
package com.zalmevo.tbs.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import com.jnhstudio.tbs_AndroidApp.R;

import java.util.Collection;
import java.util.List;

public class DropDownAdapter<T> extends ArrayAdapter<T> {

    private int dropDownArrow = R.drawable.ic_drop_down_white;
    private int selectedTextColor = Color.WHITE;
    private int dropDownTextColor;

    public DropDownAdapter(Context context, List<T> items) {
        super(context, R.layout.item_drop_down, items);
        // Default colour for the open list rows; setDropDownTextColor can replace it.
        dropDownTextColor = ContextCompat.getColor(context, R.color.exo_white);
    }

    /**
     * The arrow is set as the relative end drawable, so it follows layout direction; 0 removes any
     * drawable.
     */
    private void applyStyle(TextView view, boolean selected) {
        view.setTextColor(selected ? selectedTextColor : dropDownTextColor);
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, selected ? dropDownArrow : 0, 0);
    }

    /**
     * Replaces all items with the given collection through ArrayAdapter's clear and addAll.
     */
    public void clearAndAddAll(Collection<? extends T> items) {
        clear();
        super.addAll(items);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // getView always applies the selected style, so this call must come first and the restyle
        // after it.
        View view = getView(position, convertView, parent);
        if (view instanceof TextView) {
            applyStyle((TextView) view, false);
        }
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_drop_down, parent, false);
        }
        if (convertView instanceof TextView) {
            TextView view = (TextView) convertView;
            // getItem(position) must be non-null, because toString is called on it directly.
            view.setText(getItem(position).toString());

            applyStyle(view, true);
        }
        return convertView;
    }

    public void setDropDownArrow(@DrawableRes int drawableRes) {
        this.dropDownArrow = drawableRes;
    }

    public void setDropDownTextColor(@ColorInt int color) {
        this.dropDownTextColor = color;
    }

    public void setSelectedTextColor(@ColorInt int color) {
        this.selectedTextColor = color;
    }
}
