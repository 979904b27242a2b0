/*
 * Holds a single int, default_colors, assigned in the static block rather than inline.
 */
package app.ui.dialog;

public final class IntegerRes {
    public static final int default_colors;

    static {
        default_colors = 2130903042;
    }
}
