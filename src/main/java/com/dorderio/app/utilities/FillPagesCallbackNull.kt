/*
 * Tells the callback that no project could be filled by passing it null.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Project

internal suspend fun fillPagesCallbackNull(callback: suspend (Project?) -> Unit) = callback(null)
