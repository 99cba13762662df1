/*
 * Decides which element actions apply. Because && binds tighter than ||, RemoveBackground always
 * applies, and any other type applies only when printReview is on and the type is not one of the
 * six listed.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ElementAction
import com.dorderio.app.model.ElementActionType

// region Element actions

fun DesignEditorActivity.isApplicableElementAction(action: ElementAction): Boolean =
    action.type == ElementActionType.RemoveBackground ||
    printReview &&
    action.type !in listOf(ElementActionType.Delete, ElementActionType.EditText, ElementActionType.FontSize, ElementActionType.SpacingAll, ElementActionType.ReplaceImage, ElementActionType.Crop)

val isAnimateElementAction: (ElementAction) -> Boolean = { it.type == ElementActionType.Animate }

// endregion
