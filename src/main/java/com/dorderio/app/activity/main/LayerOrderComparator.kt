package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement

// Editable layers sort before the others; each group keeps its order in the list
internal class LayerOrderComparator<T>(private val layers: List<EditorElement>) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        // Editable layers map to negative values, so size 3 at index 0 gives -3, keeping them
        // ahead of all non-editable indices.
        val order1 =
            if ((o1 as EditorElement).isEditable) -(layers.size - layers.indexOf(o1))
            else layers.indexOf(o1)

        val order2 =
            if ((o2 as EditorElement).isEditable) -(layers.size - layers.indexOf(o2))
            else layers.indexOf(o2)

        return order1 compareTo order2
    }
}
