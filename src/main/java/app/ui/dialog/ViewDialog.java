/*
 * Displays a given View as a dialog's entire content, with the title bar turned off.
 */
package app.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatDialog;

public class ViewDialog extends AppCompatDialog {
    private View contentView;
    public ViewDialog(Context context, View view){
        super(context);
        contentView = view;
        // Window features must be requested before content is set, so this runs here, ahead of
        // onCreate.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(contentView);
    }
}
