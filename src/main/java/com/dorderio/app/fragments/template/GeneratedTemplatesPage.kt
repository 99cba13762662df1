/*
 * Records a loaded page: a refresh resets offset and replaces the items, otherwise items are
 * appended; onRefreshFinished runs last.
 */
package com.dorderio.app.fragments.template

import com.dorderio.app.model.Template
import com.dorderio.app.model.recyclerState
import kotlin.jvm.internal.Ref

fun GeneratedTemplates.addTemplatePage(refresh: Boolean, numberOfResultsFound: Ref.IntRef, pageSize: Int, newItems: List<Template>) {
    if (refresh)
        recyclerState.offset = 0

    recyclerState.run {
        offset += numberOfResultsFound.element
        // Finding 20 with pageSize 20 leaves hasMore true; finding 19 sets it false.
        hasMore = numberOfResultsFound.element >= pageSize
    }

    if (refresh)
        setFilteredItems(newItems)
    else
        addTemplates(newItems)

    onRefreshFinished()
}
