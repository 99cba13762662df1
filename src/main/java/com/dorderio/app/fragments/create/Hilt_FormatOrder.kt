package com.dorderio.app.fragments.create

import android.content.Context
import com.dorderio.app.model.FormatCategory
import com.dorderio.core.fragment.RecyclerScreenFragment
import dagger.hilt.internal.GeneratedComponentManager

/**
 * The base Hilt gives the @AndroidEntryPoint fragment [FormatOrder] (and so [com.dorderio.app.fragments.editor.FormatSelection]):
 * once it is first attached, the app's component sets its injected fields.
 */
abstract class Hilt_FormatOrder : RecyclerScreenFragment<FormatCategory>() {
    private var injected = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (!injected) {
            injected = true
            ((context.applicationContext as GeneratedComponentManager<*>).generatedComponent() as FormatOrder_GeneratedInjector)
                .injectFormatOrder(this as FormatOrder)
        }
    }
}
