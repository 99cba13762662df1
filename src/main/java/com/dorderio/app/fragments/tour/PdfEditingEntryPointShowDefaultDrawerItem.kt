/*
 * Callback that posts the default drawer item to the default greenrobot EventBus for its
 * subscribers.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.DrawerItem
import de.greenrobot.event.EventBus

internal object PdfEditingEntryPointShowDefaultDrawerItem : () -> Unit {
  override fun invoke() {
    EventBus.getDefault().post(DrawerItem.defaultItem())
  }
}
