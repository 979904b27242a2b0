/*
 * Tells MenuAdapter which kind of row to draw for each drawer entry.
 */
package com.zalmevo.tbs.permission;

/**
 * Row kinds of the drawer menu (MenuAdapter).
 */
public enum MenuItemType {
    SECTION, NORMAL, NORMAL_RIGHT, GAP
}
