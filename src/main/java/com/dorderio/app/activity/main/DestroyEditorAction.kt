/*
 * A no-argument callback that closes the editor by calling the activity's destroyEditor.
 */
package com.dorderio.app.activity.main

import kotlin.jvm.internal.Lambda

internal class DestroyEditorAction(private val activity: DesignEditorActivity) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        activity.destroyEditor()
    }
}
