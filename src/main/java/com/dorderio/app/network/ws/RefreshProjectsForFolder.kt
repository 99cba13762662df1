/*
 * Posts a project refresh event for the folder, with zero delay.
 */
package com.dorderio.app.network.ws

import com.dorderio.app.model.Event

internal fun refreshProjectsForFolder(folderId: Long) {
    Event("cmdRefreshProjects", data = folderId).postDelayed(0L)
}
