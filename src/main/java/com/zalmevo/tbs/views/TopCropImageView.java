package com.zalmevo.tbs.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

public class TopCropImageView extends AppCompatImageView {

    public TopCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX scale type is required, or the matrix set in setFrame is ignored.
        setScaleType(ImageView.ScaleType.MATRIX);
    }

    public TopCropImageView(Context context) {
        super(context);
        setScaleType(ImageView.ScaleType.MATRIX);
    }

    /**
     * Scales uniformly to cover the view with no translation. The top-left stays fixed and any
     * overflow is cut at the right or bottom. Sizes come from the new frame, before
     * super.setFrame applies it.
     */
    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        final Drawable drawable = getDrawable();

        if (drawable != null) {
            final Matrix matrix = getImageMatrix();
            final int drawableWidth = drawable.getIntrinsicWidth();
            final int drawableHeight = drawable.getIntrinsicHeight();
            final int viewWidth = r - l - getPaddingLeft() - getPaddingRight();
            final int viewHeight = b - t - getPaddingTop() - getPaddingBottom();

            float scale;

            // Compares aspect ratios by cross-multiplying. A 100×200 drawable in a 300×300 view
            // gives 30000 < 60000, so scale = 300/100 = 3, producing 300×600 cropped at the
            // bottom.
            if (drawableWidth * viewHeight > drawableHeight * viewWidth) {
                scale = (float) viewHeight / (float) drawableHeight;
            } else {
                scale = (float) viewWidth / (float) drawableWidth;
            }

            matrix.setScale(scale, scale);

            setImageMatrix(matrix);
        }
        return super.setFrame(l, t, r, b);
    }
}
