package com.dorderio.app.fragments.editor

import android.view.View
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.Event
import com.dorderio.core.view.TextInputEditText
import com.dorderio.presentations.R

/**
 * The buttons of the layers search bar of [fragment]: 0 selects every layer matching the search,
 * 1 shows all layers of the page instead of the selection's, 2 selects all layers (or clears the
 * selection when all are selected already), 5 replaces the search text in the current match and
 * goes to the next one, 6 replaces it in every matching layer. A replaced layer is sent to the
 * editor as the layers list sends a typed text change.
 */
class SimpleEditorClickListener(
    private val fragment: SimpleEditor,
    private val action: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        when (action) {
            0 -> select(fragment.layers.orEmpty().filter { it.matches(fragment.query) })
            1 -> fragment.requestLayers(false)
            2 -> {
                val all = fragment.layers.orEmpty().filter { it.allowMultiSelect() }
                select(if (all == fragment.selectedElements) emptyList() else all)
            }
            5 -> {
                val match = fragment.layers?.getOrNull(fragment.matchIndex)
                if (match != null && match.matches(fragment.query))
                    replaceIn(match)
                fragment.findNext(replace = true)
            }
            6 -> fragment.layers.orEmpty().filter { it.matches(fragment.query) }.forEach(::replaceIn)
        }
    }

    private fun EditorElement.matches(search: String) =
        search.isNotEmpty() && text?.contains(search, ignoreCase = true) == true

    private fun select(elements: List<EditorElement>) {
        fragment.setSelectedElements(elements.toMutableList())

        Event(
            "cmdSelectElements", null, fragment.hashCode(), payload = fragment.selectedElements,
            secondaryPayload = fragment.elementsById, flag = elements.size > 1
        ).postDelayed(0)
    }

    /** Puts the replace field's text in place of the search text in [element], if its text may change. */
    private fun replaceIn(element: EditorElement) {
        if (!element.type.isText || !element.permitted("text_change_content"))
            return

        val replacement = fragment.view?.findViewById<TextInputEditText>(R.id.etReplace)?.text?.toString().orEmpty()
        element.text = element.text?.replace(fragment.query, replacement, ignoreCase = true)
        element.updateApplicableActions(fragment.activity)

        Event("cmdTextChanged", value = fragment.hashCode(), payload = element).postDelayed(0L)
    }
}
