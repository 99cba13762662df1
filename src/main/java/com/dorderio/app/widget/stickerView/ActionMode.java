/*
 * Declares five data-free constants: NONE, DRAG, ZOOM_WITH_TWO_FINGERS, ICON and CLICK.
 */
package com.dorderio.app.widget.stickerView;

public enum ActionMode {
    NONE,
    DRAG,
    ZOOM_WITH_TWO_FINGERS,
    ICON,
    CLICK
}
