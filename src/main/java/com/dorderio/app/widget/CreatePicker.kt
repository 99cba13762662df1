package com.dorderio.app.widget

import android.view.View
import com.dorderio.app.model.CreateFlow
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.fragment.OptionsDialogFragment
import com.dorderio.core.util.nameLowercase
import com.dorderio.core.util.uniqueId

/**
 * The "create" sheet opened by the add button: lists the create flows this build shows. A tap
 * posts cmdExecuteAction with the flow as payload and the requester's id as value, so only the
 * screen that opened the sheet (Home) runs it.
 */
class CreatePicker : OptionsDialogFragment<CreateFlow>() {

    override val screenName = "Create Picker"

    override fun createItems(): List<CreateFlow> = CreateFlow.values().filter { it.isDisplayed() }

    override fun onItemClick(position: Int, v: View) {
        val flow = items[position]

        Analytics.logEvent("Create option clicked", mapOf("option" to flow.nameLowercase))

        Event("cmdExecuteAction", value = uniqueId(this).toInt(), payload = flow).postDelayed(0L)
        dismiss()
    }
}
