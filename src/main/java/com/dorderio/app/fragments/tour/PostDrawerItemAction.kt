/*
 * Posts the default drawer item on the default EventBus and ignores the activity it is given.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.DrawerItem
import com.dorderio.core.activity.ToolbarActivity
import de.greenrobot.event.EventBus

object PostDrawerItemAction : (ToolbarActivity) -> Unit {

    override fun invoke(it: ToolbarActivity) {
        EventBus.getDefault().post(DrawerItem.defaultItem())
    }
}
