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
    ;

    /** The EDITOR_ flows come from inside the design editor. */
    public boolean isInEditor() {
        return this == EDITOR_ADD_PAGE || this == EDITOR_CHANGE_TEMPLATE;
    }

    public boolean isAddingPage() {
        return this == ADD_PAGE || this == EDITOR_ADD_PAGE;
    }
}
