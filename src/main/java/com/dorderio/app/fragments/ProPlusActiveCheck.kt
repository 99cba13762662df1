/*
 * Wraps isProPlusActive in a lambda that rechecks on every call.
 */
package com.dorderio.app.fragments

import com.dorderio.app.utilities.isProPlusActive

private val ProPlusActiveCheck = { isProPlusActive() }
