// Stand-in for the colour picker dialog of the petrov.kristiyan.colorpicker library, which no
// registry on this build serves. Only the members SettingsFragment calls: a dialog with one button
// per colour; a tap reports its position and colour to onChooseColor, the Cancel button to onCancel.
package petrov.kristiyan.colorpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;

public class ColorPicker {

    public interface OnChooseColorListener {
        void onChooseColor(int position, int color);

        void onCancel();
    }

    private static final int BUTTONS_PER_ROW = 5;

    private final Activity activity;
    /**
     * With no setColors call, this stub's dialog shows no buttons, whereas the library then uses
     * its built-in palette.
     */
    private int[] colors = new int[0];
    private boolean roundButtons;
    private int defaultColor;
    private boolean hasDefaultColor;
    private String title;
    private OnChooseColorListener listener;
    private AlertDialog dialog;

    public ColorPicker(Activity activity) {
        this.activity = activity;
    }

    public ColorPicker setColors(int... colors) {
        this.colors = colors;
        return this;
    }

    public ColorPicker setRoundColorButton(boolean round) {
        this.roundButtons = round;
        return this;
    }

    public ColorPicker setDefaultColorButton(int color) {
        this.defaultColor = color;
        this.hasDefaultColor = true;
        return this;
    }

    public ColorPicker setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * The listener is read when a button is pressed, so it may be set after show().
     */
    public ColorPicker setOnChooseColorListener(OnChooseColorListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        float density = activity.getResources().getDisplayMetrics().density;
        int size = (int) (40 * density);
        int margin = (int) (6 * density);

        LinearLayout grid = new LinearLayout(activity);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setPadding(margin * 2, margin * 2, margin * 2, margin * 2);
        LinearLayout row = null;
        for (int i = 0; i < colors.length; i++) {
            if (i % BUTTONS_PER_ROW == 0) {
                row = new LinearLayout(activity);
                grid.addView(row);
            }
            final int position = i;
            final int color = colors[i];
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(roundButtons ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
            shape.setColor(color);
            // The current colour is marked with a thick grey ring.
            boolean current = hasDefaultColor && color == defaultColor;
            shape.setStroke((int) ((current ? 3 : 1) * density), current ? Color.DKGRAY : Color.LTGRAY);

            View button = new View(activity);
            button.setBackground(shape);
            // A tap dismisses the dialog and reports the colour at once. The library does that
            // only with setOnFastChooseColorListener; with setOnChooseColorListener, it waits for
            // its OK button, which this dialog does not have.
            button.setOnClickListener(v -> {
                dialog.dismiss();
                if (listener != null) {
                    listener.onChooseColor(position, color);
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            row.addView(button, params);
        }

        dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(grid)
                .setNegativeButton(android.R.string.cancel, (d, which) -> d.cancel())
                .setOnCancelListener(d -> {
                    if (listener != null) {
                        listener.onCancel();
                    }
                })
                .create();
        dialog.show();
    }
}
