/*
 * Posts the given event at once by passing it to Event.postNow.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Event

fun DesignEditorActivity.postDownloadEvent(event: Event) =
    Event.postNow(event)
