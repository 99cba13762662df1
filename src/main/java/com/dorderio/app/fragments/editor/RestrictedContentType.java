/*
 * Lists six content kinds, text through video, as plain constants.
 */
package com.dorderio.app.fragments.editor;

public enum RestrictedContentType {
    text,
    image,
    logo,
    icon,
    background,
    video, 

}
