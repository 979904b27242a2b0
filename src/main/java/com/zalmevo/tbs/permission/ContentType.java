/*
 * Selects which of the three child screens sits under the on-air player.
 */
package com.zalmevo.tbs.permission;

/**
 * The child screen shown below the on-air player.
 */
public enum ContentType {
    COMMENT, SLOGAN, PLAY_LIST
}
