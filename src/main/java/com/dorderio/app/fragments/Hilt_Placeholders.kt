package com.dorderio.app.fragments

import android.content.Context
import com.dorderio.app.model.FormatCategory
import com.dorderio.core.fragment.RecyclerScreenFragment
import dagger.hilt.internal.GeneratedComponentManager

/** The base Hilt gives [Placeholders]: once it is first attached, the app's component sets its injected fields. */
abstract class Hilt_Placeholders : RecyclerScreenFragment<FormatCategory>() {
    private var injected = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (!injected) {
            injected = true
            ((context.applicationContext as GeneratedComponentManager<*>).generatedComponent() as Placeholders_GeneratedInjector)
                .injectPlaceholders(this as Placeholders)
        }
    }
}
