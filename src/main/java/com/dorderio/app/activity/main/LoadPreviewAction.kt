/*
 * A zero-argument action that calls loadPreview on its activity every time it is invoked.
 */
package com.dorderio.app.activity.main

import kotlin.jvm.internal.Lambda

internal class LoadPreviewAction(private val activity: DesignEditorActivity) : Lambda<Unit>(0), Function0<Unit> {

                override fun invoke() { with (activity) {
                    loadPreview()
                } }
            }
