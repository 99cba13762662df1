package com.dorderio.app.network

import android.app.Service
import com.dorderio.app.utilities.registerWithEventBus
import com.dorderio.app.utilities.unregisterFromEventBus

/*
 * From Android 12 (API 31) a service may not be started from the background, so a running service
 * such as EditorSaveService takes its further requests as app events (its onEventMainThread,
 * "cmdNotifyEditorSaveService"): it listens to the event bus while it is alive. GUESS from its
 * onEventMainThread, which nothing registered.
 */

/** The service starts listening to app events. */
fun Service.onServiceCreated() = registerWithEventBus()

/** The service stops listening to app events. */
fun Service.onServiceDestroyed() = unregisterFromEventBus()
