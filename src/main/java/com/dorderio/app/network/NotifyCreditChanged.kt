/*
 * Posts the cmdNotifyCreditChanged event through postDelayed with a zero delay.
 */
package com.dorderio.app.network

import com.dorderio.app.model.Event

import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.notifyCreditChanged() {
    Event("cmdNotifyCreditChanged").postDelayed(0L)
}
