/*
 * Video project predicate that accepts every project whatever the context.
 */
package com.dorderio.app.widget

import android.content.Context
import com.dorderio.app.model.VideoProject

internal object VideoActionAlwaysTrue : (VideoProject, Context) -> Boolean {
    override fun invoke(item: VideoProject, context: Context) = true
}
