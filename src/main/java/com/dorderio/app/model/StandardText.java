/*
 * Three preset text styles, heading, subheading and body, each with a default-text string
 * resource, a size in sp and an editor size factor.
 */
package com.dorderio.app.model;

import androidx.annotation.StringRes;

import com.dorderio.presentations.R;

public enum StandardText {
    /**
     * The factors come to 0.2 for HEADING, about 0.143 for SUBHEADING and about 0.083 for BODY.
     */
    HEADING(R.string.add_heading, 24, 6f / 30f) ,
    SUBHEADING(R.string.add_subheading, 18, 4f / 28f),
    BODY(R.string.add_body_text, 14, 2f / 24f),
    ;

    @StringRes
    private final int textId;

    private final int textSizeSp;

    private final float editorTextSizeFactor;

    StandardText(@StringRes int textId, int textSizeSp, float editorTextSizeFactor) {
        this.textId = textId;
        this.textSizeSp = textSizeSp;
        this.editorTextSizeFactor = editorTextSizeFactor;
    }

    public final int getTextId() {
        return textId;
    }

    public final int getTextSizeSp() {
        return textSizeSp;
    }

    public final float getEditorTextSizeFactor() {
        return editorTextSizeFactor;
    }

}
