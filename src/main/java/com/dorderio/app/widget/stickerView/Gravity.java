/*
 * Declares four data-free constants naming the corners LEFT_TOP through RIGHT_BOTTOM.
 */
package com.dorderio.app.widget.stickerView;

public enum Gravity {
    LEFT_TOP,
    RIGHT_TOP,
    LEFT_BOTTOM,
    RIGHT_BOTTOM
}
