package com.dorderio.app.widget.stickerView;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;

import java.util.UUID;

/**
 * One item on a {@link StickerView}: its content is {@link #width} x {@link #height} pixels, placed on
 * the view by {@link #matrix} (scale, rotation, flips and position).
 */
public abstract class Sticker {

    public String id = UUID.randomUUID().toString();

    public final Matrix matrix = new Matrix();

    public int width;
    public int height;

    /** 0 to 255 */
    protected int alpha = 255;
    /** Multiplies {@link #alpha} when drawn, 0 to 1 */
    protected float opacity = 1f;

    public boolean locked;
    public boolean flippedHorizontally;
    public boolean flippedVertically;

    public Long startTime;
    public Long endTime;
    public long fadeTime;

    public abstract void draw(Canvas canvas);

    public int getAlpha() {
        return alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    /** Frees what the sticker holds once it's off the view for good. */
    public void release() {
    }

    private final float[] values = new float[9];

    /** Scale of the content on the view (1 = one content pixel per view pixel). */
    public float getScale() {
        matrix.getValues(values);
        return (float) Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]);
    }

    public float scale() {
        return getScale();
    }

    /** Rotation on the view, in degrees. */
    public float getRotation() {
        matrix.getValues(values);
        return (float) Math.toDegrees(Math.atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_X]));
    }

    /** Centre of the content, in view coordinates. */
    public PointF centerPoint() {
        float[] point = {width / 2f, height / 2f};
        matrix.mapPoints(point);
        return new PointF(point[0], point[1]);
    }

    public PointF getCenter() {
        return centerPoint();
    }

    /** Whether the view point (x, y) falls on the content. */
    public boolean contains(float x, float y) {
        Matrix inverse = new Matrix();
        if (!matrix.invert(inverse)) return false;
        float[] point = {x, y};
        inverse.mapPoints(point);
        return point[0] >= 0 && point[0] <= width && point[1] >= 0 && point[1] <= height;
    }

    /**
     * Mirrors the content in place: bit 1 of [mask] horizontally, bit 2 vertically. Flipping again with
     * the same mask undoes it.
     */
    public static void flip(Sticker sticker, int mask) {
        float sx = (mask & 1) != 0 ? -1f : 1f;
        float sy = (mask & 2) != 0 ? -1f : 1f;
        sticker.matrix.preScale(sx, sy, sticker.width / 2f, sticker.height / 2f);
    }
}
