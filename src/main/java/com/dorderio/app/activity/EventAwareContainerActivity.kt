/*
 * A container activity that passes every main-thread event to the shared handleEvent function.
 */
package com.dorderio.app.activity

import com.dorderio.app.model.Event
import com.dorderio.app.utilities.handleEvent
import com.dorderio.core.activity.ContainerActivity

class EventAwareContainerActivity : ContainerActivity() {
    override fun onEventMainThread(event: Event) {
        handleEvent(event)
    }
}
