/*
 * Holds a mutable width and height as floats and is serializable; the constructors that take int
 * or double narrow the values to float before storing them. The getCurrent and setCurrent
 * accessors read and write the same two fields as the plain ones. equals compares both fields with
 * ==, and hashCode hashes the toString text, so new Size(3, 4) gives "3.0 x 4.0".
 */
package com.dorderio.app.model;

import androidx.compose.runtime.internal.StabilityInferred;

import com.google.android.gms.common.annotation.KeepName;

import java.io.Serializable;

@StabilityInferred(parameters = 0)
public final class Size implements Serializable {
    @KeepName
    private float width;

    @KeepName
    private float height;

    public Size(int width, int height) {
        this((float) width, (float) height);
    }

    /**
     * Doubles beyond float range narrow to infinity, so 1e40 is stored as Infinity.
     */
    public Size(double width, double height) {
        this((float) width, (float) height);
    }

    public Size(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public static Size copy(Size size) {
        return new Size(size.width, size.height);
    }

    public final float getWidth() {
        return width;
    }

    public final void setWidth(float width) {
        this.width = width;
    }

    public final float getHeight() {
        return height;
    }

    public final void setHeight(float height) {
        this.height = height;
    }

    public final float getCurrentWidth() {
        return width;
    }

    public final float getCurrentHeight() {
        return height;
    }

    /**
     * Sets the width (the same value as setWidth).
     */
    public final void setCurrentWidth(float width) {
        this.width = width;
    }

    public final void setCurrentHeight(float height) {
        this.height = height;
    }

    @Override
    public final boolean equals(Object other) {
        return (other instanceof Size) && width == ((Size) other).width && height == ((Size) other).height;
    }

    @Override
    public final int hashCode() {
        // Changing a Size held as a hash key changes this hash, so it is no longer found under
        // that key.
        return this.toString().hashCode();
    }

    @Override
    public final String toString() {
        return width + " x " + height;
    }

}
