/*
 * Shows the given layers fragment in the editor. Panels are dismissed first, and the container is
 * made visible before the fragment opens into it. Then the selection is cleared, the list scrolls
 * to the Layers action and the layers flag is set.
 */
package com.dorderio.app.activity.main

import android.view.View
import androidx.fragment.app.FragmentContainerView
import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.Transition
import com.dorderio.presentations.R

class ShowLayersAction(private val layers: ScreenFragment) : (EditorActivity) -> Unit {
    override operator fun invoke(activity: EditorActivity) {
        activity.dismissPanels()

        with(activity) {
            findViewById<FragmentContainerView>(ViewIds.layersContainer).visibility = View.VISIBLE

            showFragment(layers, R.id.layersContainer, Transition.OPEN)

            onLayersShown()

            setActiveElement(null)

            scrollToItem(LayersActionFilter)

            setLayersVisible(true)
        }
    }
}
