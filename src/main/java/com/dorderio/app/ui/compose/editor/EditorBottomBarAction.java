/*
 * Pairs each of seven constants with a drawable resource and a string resource, both fixed at
 * declaration and read back through two getters, in the order that values() returns them.
 */
package com.dorderio.app.ui.compose.editor;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.dorderio.presentations.R;

public enum EditorBottomBarAction {
    ELEMENTS(R.drawable.editor_add_elements, R.string.elements),
    IMAGES(R.drawable.editor_add_image, R.string.images),
    TEXT(R.drawable.editor_add_text, R.string.text),
    QR(R.drawable.ic_qr, R.string.qr_code),
    VIDEOS(R.drawable.editor_add_video, R.string.videos),
    AUDIO(R.drawable.ic_audiotrack_24dp, R.string.audio),
    PAGES(R.drawable.ic_filter_none_24dp, R.string.pages),
    ;

    private final int iconId;
    private final int titleId;

    /**
     * The annotations let lint check that a drawable id comes first and a string id second, since
     * both are plain ints.
     */
    EditorBottomBarAction(@DrawableRes int iconId, @StringRes int titleId) {
        this.iconId = iconId;
        this.titleId = titleId;
    }

    public final int getIconId() {
        return iconId;
    }

    public final int getTitleId() {
        return titleId;
    }
}
