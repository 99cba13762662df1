/*
 * No-argument action that saves the design after the shopping cart was cleared, with a reason that
 * includes joParams and the given autoSave flag.
 */
package com.dorderio.app.activity.main

import org.json.JSONObject
import kotlin.jvm.internal.Lambda

internal class ShoppingCartClearedSaveAction(
    private val activity: DesignEditorActivity,
    private val autoSave: Boolean,
    private val joParams: JSONObject
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        with(activity) {
            save("after clearing shopping cart due to invalid saving error $joParams", autoSave)
        }
    }
}
