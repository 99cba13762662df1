package com.dorderio.app.widget

import android.view.View
import com.dorderio.app.DrawerItem
import com.dorderio.app.model.CreateFlow
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.fragment.OptionsDialogFragment
import com.dorderio.core.util.nameLowercase
import de.greenrobot.event.EventBus

/**
 * The "create new" sheet of the projects list (its add button): a new design, which goes to the
 * create screen as the drawer's create entry does, or a new folder, which posts cmdExecuteAction
 * with the flow so that the projects list asks for the folder's name.
 */
class CreateNew : OptionsDialogFragment<CreateFlow>() {

    override val screenName = "Create New"

    override fun createItems(): List<CreateFlow> = listOf(CreateFlow.CREATE_NEW, CreateFlow.ADD_FOLDER)

    override fun onItemClick(position: Int, v: View) {
        val flow = items[position]

        Analytics.logEvent("Create new option clicked", mapOf("option" to flow.nameLowercase))

        if (flow == CreateFlow.CREATE_NEW) EventBus.getDefault().post(DrawerItem.CREATE)
        else Event("cmdExecuteAction", payload = flow).postDelayed(0L)
        dismiss()
    }
}
