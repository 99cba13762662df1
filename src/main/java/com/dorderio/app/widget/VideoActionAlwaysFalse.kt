/*
 * Video project predicate that rejects every project whatever the context.
 */
package com.dorderio.app.widget

import android.content.Context
import com.dorderio.app.model.VideoProject

internal object VideoActionAlwaysFalse : (VideoProject, Context) -> Boolean {
    override fun invoke(item: VideoProject, context: Context) = false
}
