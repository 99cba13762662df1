package com.dorderio.app.fragments.template

/**
 * Why a template is being picked; passed as "argPickTemplateFlowType". The EDITOR_ flows come from
 * inside the design editor.
 */
enum class PickTemplateFlow {
    CREATE,
    ADD_PAGE,
    CHANGE_TEMPLATE,
    EDITOR_ADD_PAGE,
    EDITOR_CHANGE_TEMPLATE;

    val isInEditor: Boolean
        get() = this == EDITOR_ADD_PAGE || this == EDITOR_CHANGE_TEMPLATE

    val isAddingPage: Boolean
        get() = this == ADD_PAGE || this == EDITOR_ADD_PAGE

    val isChangingTemplate: Boolean
        get() = this == CHANGE_TEMPLATE || this == EDITOR_CHANGE_TEMPLATE
}
