/*
 * Function object returning an editor element's id, which may be null.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement

private object PreparedIdSelector : ((EditorElement) -> String?) {
    override fun invoke(it: EditorElement) = it.id
}
