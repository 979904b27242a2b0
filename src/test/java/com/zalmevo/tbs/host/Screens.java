/*
 * Renders an activity's window and the dialogs showing over it onto one bitmap and writes it as a
 * PNG file. texts walks a view tree depth first and gathers the trimmed, non-blank text of visible
 * TextViews, skipping children that lie wholly outside their parent's width. Both are static
 * helpers that share no state.
 */
package com.zalmevo.tbs.host;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's screen: draws an activity's window (and the dialogs over it) into a PNG under the
 * build dir and reads its texts.
 */
public final class Screens {

    private Screens() {}

    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A window that has not been laid out reports zero size. It is then drawn at 1080 by 1920,
        // and it is measured and laid out at that size first so that draw has bounds to work with.
        int w = root.getWidth() > 0 ? root.getWidth() : 1080;
        int h = root.getHeight() > 0 ? root.getHeight() : 1920;
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, w, h);
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // The dialogs showing over the activity: dimmed behind, centred as the window manager puts them.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // && binds tighter than ||, so a dialog that is not showing is always skipped. A
            // showing dialog is skipped only when it has an owner activity and that owner is a
            // different activity; dialogs with no owner are drawn over any activity.
            if (!dialog.isShowing() || dialog.getOwnerActivity() != null && dialog.getOwnerActivity() != activity) continue;
            View window = dialog.getWindow().getDecorView();
            // The dim is drawn once per dialog, so each further dialog darkens everything drawn
            // before it again.
            canvas.drawColor(0x99000000);
            canvas.save();
            // Centres the dialog by its own laid-out size, e.g. w = 1080 and a dialog width of 880
            // give an x offset of 100. save and restore keep that shift from carrying over to the
            // next dialog.
            canvas.translate((w - window.getWidth()) / 2f, (h - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        // The folder comes from the build.dir system property, or target when it is unset. The
        // mkdirs result is not checked, and a file with the same name is overwritten.
        File dir = new File(System.getProperty("build.dir", "target"), "screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * The texts of the visible TextViews (buttons included), in layout order; pages laid out beside
     * the screen (a ViewPager's other pages) are left out.
     */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Whitespace-only texts are left out, and kept texts are stored trimmed.
            if (text != null && text.toString().trim().length() > 0) texts.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                // This is the child's left edge as seen through the parent's scroll. For example,
                // a pager 720 wide scrolled to 720 puts a page at left 720 at 0, so it is kept,
                // and a page at left 0 at -720, and -720 + 720 <= 0, so it is skipped. A parent of
                // zero width, one not yet laid out, keeps all its children.
                int left = child.getLeft() - group.getScrollX();
                if (group.getWidth() > 0 && (left >= group.getWidth() || left + child.getWidth() <= 0)) continue;
                collect(child, texts);
            }
        }
    }
}
