/*
 * Immutable value holding what MenuAdapter needs to draw and handle one drawer row.
 */
package com.zalmevo.tbs.permission;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.zalmevo.tbs.adapter.MenuAdapter;

/**
 * One drawer menu row. For a SECTION row iconRes is its background; actionListener may be null.
 */
public class MenuItem {
    public final MenuItemType type;
    @DrawableRes
    public final int iconRes;
    @StringRes
    public final int titleRes;
    public final MenuAdapter.MenuListener actionListener;

    /**
     * The resource annotations let lint check that callers pass a drawable id and a string id in
     * the right places.
     */
    public MenuItem(MenuItemType type, @DrawableRes int iconRes, @StringRes int titleRes, MenuAdapter.MenuListener actionListener) {
        this.type = type;
        this.iconRes = iconRes;
        this.titleRes = titleRes;
        this.actionListener = actionListener;
    }
}
