/*
 * Single-method contract whose isViewAlive reports a boolean state that each implementer defines.
 */
package com.zalmevo.tbs.views;

public interface ViewAliveCheck {
    boolean isViewAlive();
}
