/*
 * Forwards the order to checkConfig and returns whatever it returns.
 */
package com.dorderio.app.fragments.editor

internal suspend fun checkConfigError(order: PageOrder) = checkConfig(order)
