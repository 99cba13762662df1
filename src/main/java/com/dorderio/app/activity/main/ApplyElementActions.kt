package com.dorderio.app.activity.main

import com.dorderio.app.model.ElementAction

// Suspend block that applies the given element actions to the editor it runs on
internal fun applyElementActions(elementActions: List<ElementAction>): suspend DesignEditorActivity.() -> Unit = {
    setItems(elementActions)
}
