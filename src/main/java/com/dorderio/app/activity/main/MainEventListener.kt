package com.dorderio.app.activity.main

import com.dorderio.app.model.Event

/** Receives the app's bus events on the main thread. */
interface MainEventListener {
    fun onEventMainThread(event: Event)
}
