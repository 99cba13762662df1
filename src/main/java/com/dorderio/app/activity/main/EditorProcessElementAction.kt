/*
 * Recomputes enabled, selected and label for an element action. The target is the parent when one
 * is given, otherwise the item itself. Each of the parent's children is recomputed too. The
 * parent's entry is then removed from the activity's element map, and the row at position is
 * refreshed.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ElementAction

class EditorProcessElementAction(
    private val parentItem: ElementAction?,
    private val item: ElementAction,
    private val activity: EditorActivity,
    private val position: Int
) : () -> Unit {
    override fun invoke() {
        val target = parentItem ?: item
        target.enabled = target.computeEnabled()
        target.selected = target.computeSelected()
        target.label = target.computeLabel(activity)

        parentItem?.children?.forEach {
            it.enabled = it.computeEnabled()
            it.selected = it.computeSelected()
            it.label = it.computeLabel(activity)
        }

        activity.elementMap.remove(parentItem)

        activity.refreshAt(position)
    }
}
