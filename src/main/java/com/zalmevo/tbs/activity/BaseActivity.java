/*
 * Copies the inherited className into a final tag field, which subclasses use as their log tag.
 */
package com.zalmevo.tbs.activity;

/**
 * Base of the intro and main screens: a PermissionActivity with a log tag named after the screen.
 */
public class BaseActivity extends PermissionActivity {
    protected final String tag = className;
}
