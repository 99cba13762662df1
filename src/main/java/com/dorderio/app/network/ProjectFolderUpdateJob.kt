/*
 * Posts the cmdUpdateProjectFolders event with a zero delay.
 */
package com.dorderio.app.network

import com.dorderio.app.model.Event

fun updateProjectFolders() {
    Event("cmdUpdateProjectFolders").postDelayed(0L)
}
