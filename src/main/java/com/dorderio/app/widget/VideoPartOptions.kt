/*
 * Shows a pick list of video part types, used both to add a new part and to change an existing
 * one. onCreate copies the "argEditing" argument into the shared VideoPart.Type.adding flag, which
 * createItems, ViewHolder.bind and onItemClick then read. A click logs an Add or Change analytics
 * event, posts "cmdExecuteAction" with the chosen type and this dialog's id, and dismisses.
 */
package com.dorderio.app.widget

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.Event
import com.dorderio.app.model.VideoPart
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.isDorderioFlavor
import com.dorderio.app.utilities.isVideoOrSompFlavor
import com.dorderio.core.base.getTextResource
import com.dorderio.core.fragment.OptionsDialogFragment
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.nameLowercase
import com.dorderio.core.util.uniqueId
import com.dorderio.presentations.R

class VideoPartOptions : OptionsDialogFragment<VideoPart.Type>() {

    /**
     * Views cached by the integer key that findCachedView receives, which it also uses as a view
     * id; emptied by clearViews.
     */
    val views2 = mutableMapOf<Int, View?>()
    override val screenName = "Video Part Options"

    /**
     * Recomputed on every call, so the list follows the current value of VideoPart.Type.adding;
     * indexOfLast returning -1 would yield an empty list before ADD.
     */
    override fun createItems(): List<VideoPart.Type> =
            VideoPart.Type.values().let {
                // Part types up to and including the last FADE (when adding) or BLANK (otherwise)
                val filteredPartTypes =
                    it.take(
                        it.indexOfLast { type ->
                            type == if (VideoPart.Type.adding) VideoPart.Type.FADE else VideoPart.Type.BLANK
                        } + 1
                    )

                // Video and Somp flavors get only the filtered types, and other flavors also get
                // ADD appended. Example: when adding with FADE at index 4, take(5) keeps the first
                // five types, then ADD follows.
                if (isVideoOrSompFlavor) filteredPartTypes else filteredPartTypes + VideoPart.Type.ADD
            }


    override fun clearViews() = views2.clear()
    /**
     * Only non-null lookups are stored, so a view that is not found is searched for again on the
     * next call.
     */
    override fun findCachedView(position: Int) =
        views2[position] ?: view?.findViewById<View?>(position)?.also { views2[position] = it }

    override fun createViewHolder(position: Int, v: View) = ViewHolder(v)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Missing arguments or a missing key give false, which is change mode. The flag lives on
        // VideoPart.Type, so it outlasts this dialog.
        VideoPart.Type.adding = arguments?.getBoolean("argEditing") == true
    }

    inner class ViewHolder(v: View) : BaseViewHolder(v) {
        @SuppressLint("SetTextI18n")
        override fun bind(position: Int, item: VideoPart.Type) {
            super.bind(position, item)

            // In change mode only, the title gets a beta suffix. It is added at once when both
            // flavor flags hold, and otherwise after an app availability check launched in
            // lifecycleScope.
            if (!VideoPart.Type.adding) {
                if (isDorderioFlavor && isVideoOrSompFlavor)
                    titleView.text = "${getTextResource(item.createTextId)} ${getTextResource(R.string.beta)}"
                else
                    launchOnMain(lifecycleScope) {
                        if (App.DORDERIO.isAvailable(this@VideoPartOptions) || App.DORDERIO_PRO.isAvailable(this@VideoPartOptions))
                            titleView.text = "${getTextResource(item.createTextId)} ${getTextResource(R.string.beta)}"
                    }
            }
        }
    }

    override fun onItemClick(position: Int, v: View) {
        val type = items[position]

        // The event name joins Add or Change with the type's lowercase name, as in "Change ...
        // part".
        Analytics.logEvent("${if (VideoPart.Type.adding) "Add" else "Change"} ${type.nameLowercase} part", true, true)

        // Carries the requester id the opener set on this dialog, so the receiver can tell that the
        // action is for it; posted before dismiss.
        Event("cmdExecuteAction", payload = type, value = uniqueId(this).toInt()).postDelayed(0)

        dismiss()
    }
}
