/*
 * True only while the two-argument keepPinging succeeds and the request isn't cancelled.
 */
package com.dorderio.app.network

private suspend fun DownloadProjectService.keepPinging(
    service: NotificationService,
    pingUrl: String,
    requestId: String
): Boolean = keepPinging(service, pingUrl) && !isCancelled(requestId)
