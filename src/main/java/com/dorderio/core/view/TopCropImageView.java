/*
 * Sets a scale-only image matrix so the drawable covers the padded content area, and any overflow
 * falls off the right or bottom edge. The scale is recomputed on every frame change and on every
 * layout.
 */
package com.dorderio.core.view;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;

/**
 * Scales the image to fill the view while keeping its top left corner in place.
 */
public final class TopCropImageView extends ImageView {
    public TopCropImageView(Context context) {
        super(context);
    }

    public TopCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TopCropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        applyTopCrop();
    }

    @Override
    public final boolean setFrame(int l, int t, int r, int b) {
        // This runs before super.setFrame, so it still sees the old size, and onLayout repeats it
        // once the new frame is in place.
        applyTopCrop();
        return super.setFrame(l, t, r, b);
    }

    public final void applyTopCrop() {
        if (getDrawable() == null) {
            return;
        }

        Matrix matrix = getImageMatrix();

        final int vwidth = getWidth() - getPaddingLeft() - getPaddingRight();
        final int vheight = getHeight() - getPaddingTop() - getPaddingBottom();
        final int dwidth = getDrawable().getIntrinsicWidth();
        final int dheight = getDrawable().getIntrinsicHeight();

        float scale;

        // Cross-multiplied ratio test: a 200×100 drawable in a 100×100 view gives 20000 > 10000,
        // so a scale of 1.0 fits the height and the right half is cropped.
        if (dwidth * vheight > vwidth * dheight) {
            scale = (float) vheight / (float) dheight;
        } else {
            scale = (float) vwidth / (float) dwidth;
        }

        matrix.setScale(scale, scale);
        setImageMatrix(matrix);
    }
}
