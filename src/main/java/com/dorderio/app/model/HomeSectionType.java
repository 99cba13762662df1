package com.dorderio.app.model;

/**
 * Kinds of sections shown on the home screen.
 */
public enum HomeSectionType {
    TEMPLATES,
    COLLECTIONS,
    GET_STARTED,
    AUTOMATED,
    TOOLS,
    APPS,

}
