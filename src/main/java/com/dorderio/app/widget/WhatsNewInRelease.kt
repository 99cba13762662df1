/*
 * Shows a what's-new bottom sheet that cannot be hidden or dragged and skips the collapsed state.
 * On first creation it records 3 as the shown version in prefs, and initContent wires both buttons
 * to WhatsNewInReleaseClickListener with indices 0 and 1. When it is dismissed while shown is
 * still false, it makes sure "business_onboarding" is in the seen pages sent through
 * updateUserDetails and posts "cmdShowcaseBusiness".
 */
package com.dorderio.app.widget

import android.app.Dialog
import android.os.Bundle
import android.view.View
import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.app.utilities.isDorderioFlavor
import com.dorderio.app.utilities.hasMicroAppFlavor
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.core.base.formatTextResource
import com.dorderio.core.base.getPrefs
import com.dorderio.core.base.getStringHashSet
import com.dorderio.core.base.putInt
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.findBottomSheetBehavior
import com.dorderio.core.view.Button
import com.dorderio.presentations.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.json.JSONArray
import org.json.JSONObject
import com.dorderio.app.model.Event

class WhatsNewInRelease : DialogScreenFragment() {

    override val dialogType get() = Type.SHEET
    override val layoutRes = R.layout.dialog_whats_new_in_release
    override val screenName = "Whats New In Release"

    /**
     * onDismissed does its onboarding step only while this is false.
     */
    var shown = false

    val views = mutableMapOf<Int, View?>()

    /**
     * Looks views up by id through the views cache; misses stay uncached. Used as this[id] in
     * initContent.
     */
    operator fun get(id: Int): View? = views[id] ?: view?.findViewById<View>(id)?.also { views[id] = it }

    override fun createDialog(savedInstanceState: Bundle?): Dialog =
        super.createDialog(savedInstanceState).apply {
            if (this is BottomSheetDialog) {
                behavior?.apply {
                    // Neither hiding by swipe nor dragging is allowed for the sheet.
                    isHideable = false
                    setDraggable(false)
                }
            }
        }

    override fun clearViews() = views.clear()

    override fun onDismissed() {
        if (!shown) {
            // A mutable copy, so adding to it leaves the stored prefs set unchanged; the result is
            // only sent through updateUserDetails.
            val pagesSeen = getPrefs(null).getStringHashSet("seen_pages").toMutableSet()

            // When the page is already recorded, no update is sent, but the showcase event below
            // still fires.
            if (!pagesSeen.contains("business_onboarding")) {
                pagesSeen += "business_onboarding"

                activity?.updateUserDetails(
                    emptyArray(),
                    joParams = JSONObject().put("seen_pages", JSONArray().also { array -> pagesSeen.forEach { page -> array.put(page) } }),
                    onSuccess = WhatsNewInReleaseOnCreateViewResponse
                )
            }

            Event("cmdShowcaseBusiness").postDelayed(0L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Skipped on recreation from saved state, so the key is written only on a fresh showing.
        if (savedInstanceState == null)
            getPrefs(null).putInt("prefsKeyWhatsNewInReleaseVersionShown", 3)
    }

    override fun initContent(savedInstanceState: Bundle?) {
        (view?.findBottomSheetBehavior())?.skipCollapsed = true

        (this[ViewIds.bAction] as Button).setOnClickListener(WhatsNewInReleaseClickListener(this, 0))

        (this[ViewIds.bTryNow] as Button).apply {
            setOnClickListener(WhatsNewInReleaseClickListener(this@WhatsNewInRelease, 1))
            text = formatTextResource(R.string.try_s, "Acme Teams")
            // The exit icon appears unless this is the Dorderio flavor without the micro-app
            // flavor.
            if (!isDorderioFlavor || hasMicroAppFlavor) setIconResource(R.drawable.ic_exit_to_app_24dp)
        }
    }
}
