/*
 * Updates the project through the activity, then refreshes the order only when the project does
 * not need a reload.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.updateProject

internal suspend fun checkProjectUpdate(order: PageOrder) {
    order.activity.updateProject(order.project, true)

    if (!order.project.needsReload())
        order.refresh()
}
