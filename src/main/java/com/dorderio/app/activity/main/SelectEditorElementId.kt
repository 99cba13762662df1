/*
 * Wraps an editor element's id in single quotes.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement

val SelectEditorElementId = { element: EditorElement ->
    "'${element.id}'"
}
