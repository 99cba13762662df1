/*
 * Reports a download failure by invoking the callback with a null project.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Project

internal suspend fun runDownloadFailureCallback(callback: suspend (Project?) -> Unit) = callback(null)
