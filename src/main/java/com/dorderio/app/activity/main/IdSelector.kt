/*
 * Function object that maps an editor element to its id.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement

private object IdSelector : ((EditorElement) -> String?) {
    override fun invoke(it: EditorElement) = it.id
}
