/*
 * Forwards every argument to fetchUserAssets unchanged, except that a null context is replaced by
 * the application context from appContext().
 */
package com.dorderio.app.network

import android.content.Context
import com.dorderio.core.base.appContext

import com.dorderio.app.fragments.library.BrandKitContext

import kotlin.jvm.internal.Ref

suspend fun fetchUserAssetsHandler(userFontsLoaded: Ref.BooleanRef, repository: Repository, brandKitContext: BrandKitContext, context: Context?, ignore403: Boolean) = fetchUserAssets(userFontsLoaded, repository, brandKitContext, context ?: appContext(), ignore403)
