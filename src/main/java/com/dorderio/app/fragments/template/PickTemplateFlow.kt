package com.dorderio.app.fragments.template

/*
 * What a template pick ([PickTemplateFlow], "argPickTemplateFlowType") is for. The EDITOR_ flows come from inside the
 * design editor.
 */

val PickTemplateFlow.isInEditor: Boolean
    get() = this == PickTemplateFlow.EDITOR_ADD_PAGE || this == PickTemplateFlow.EDITOR_CHANGE_TEMPLATE

val PickTemplateFlow.isAddingPage: Boolean
    get() = this == PickTemplateFlow.ADD_PAGE || this == PickTemplateFlow.EDITOR_ADD_PAGE

val PickTemplateFlow.isChangingTemplate: Boolean
    get() = this == PickTemplateFlow.CHANGE_TEMPLATE || this == PickTemplateFlow.EDITOR_CHANGE_TEMPLATE
