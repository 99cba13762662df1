/*
 * Forwards every argument to fetchCompanyAssets unchanged, except that a null context is replaced
 * by the application context from appContext().
 */
package com.dorderio.app.network

import android.content.Context
import com.dorderio.core.base.appContext

import com.dorderio.app.fragments.library.BrandKitContext

import kotlin.jvm.internal.Ref

suspend fun fetchCompanyAssetsHandler(companyFontsLoaded: Ref.BooleanRef, repository: Repository, brandKitContext: BrandKitContext, context: Context?, ignore403: Boolean) = fetchCompanyAssets(companyFontsLoaded, repository, brandKitContext, context ?: appContext(), ignore403)
