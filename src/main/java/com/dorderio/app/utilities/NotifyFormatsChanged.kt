/*
 * Posts the formats-changed command as an Event with zero delay.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Event

internal fun notifyFormatsChanged() {
    Event("cmdNotifyFormatsChanged").postDelayed(0)
}
