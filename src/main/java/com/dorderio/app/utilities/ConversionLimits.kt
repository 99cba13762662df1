package com.dorderio.app.utilities

/**
 * The user's file conversions are limited (page cap, size check): a free user, without any paid
 * access (see isFreeUser).
 */
val hasUsageLimits: Boolean get() = isFreeUser()
