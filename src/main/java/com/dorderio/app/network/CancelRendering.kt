/*
 * Private suspend helper that forwards the request id to the service's cancel.
 */
package com.dorderio.app.network

private suspend fun DownloadProjectService.cancelRendering(requestId: String) = cancel(requestId)
