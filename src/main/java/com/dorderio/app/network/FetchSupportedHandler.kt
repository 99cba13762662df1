/*
 * Passes every argument unchanged to fetchSupported and returns its result.
 */
package com.dorderio.app.network

import kotlin.jvm.internal.Ref

suspend fun fetchSupportedHandler(supportedFontsLoaded: Ref.BooleanRef, repository: Repository, ignore403: Boolean, configMaxAge: Long) = fetchSupported(supportedFontsLoaded, repository, ignore403, configMaxAge)
