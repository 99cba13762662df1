package com.dorderio.app.utilities

import com.dorderio.app.Dorderio

/*
 * Stands in for the start of the Twitter kit (TwitterKit's Twitter.initialize), which is not in the
 * build: there is no kit to start, so nothing happens.
 */

fun Dorderio.twitterInitialize() = Unit
