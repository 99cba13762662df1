package com.dorderio.app.fragments.template;

/**
 * Entry points from which a template can be picked.
 */
public enum PickTemplateFlow {
    CREATE,
    ADD_PAGE,
    EDITOR_ADD_PAGE,
    CHANGE_TEMPLATE,
    EDITOR_CHANGE_TEMPLATE,

}
