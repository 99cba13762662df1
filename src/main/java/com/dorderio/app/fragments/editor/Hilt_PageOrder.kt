package com.dorderio.app.fragments.editor

import android.content.Context
import dagger.hilt.internal.GeneratedComponentManager

/**
 * The base Hilt gives [PageOrder] (and so [EmbeddedPageOrder]): once it is first attached, the app's component sets
 * its injected fields.
 */
abstract class Hilt_PageOrder : PageListFragment() {
    private var injected = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (!injected) {
            injected = true
            ((context.applicationContext as GeneratedComponentManager<*>).generatedComponent() as PageOrder_GeneratedInjector)
                .injectPageOrder(this as PageOrder)
        }
    }
}
