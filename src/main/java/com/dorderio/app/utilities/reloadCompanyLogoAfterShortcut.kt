/*
 * Routes a company logo reload for this image view to reloadCompanyLogo, with the receiver as its
 * first argument and the remaining parameters in order.
 */
package com.dorderio.app.utilities

import android.widget.ImageView
import androidx.lifecycle.LifecycleCoroutineScope
import com.dorderio.app.model.Company
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.sync.Mutex

/**
 * The lock, cache and reloaded flag are shared by reference with reloadCompanyLogo, so the caller
 * sees whatever state that call leaves in reloaded.
 */
internal suspend fun ImageView.reloadCompanyLogoAfterShortcut(
  scope: LifecycleCoroutineScope,
  company: Company,
  shortcutSize: Int,
  overrideCompany: Company?,
  lock: Mutex,
  cache: File,
  reloaded: Ref.BooleanRef,
  andAppShortcut: Boolean,
  defaultLogoResId: Int,
  viewHeight: Int
) = reloadCompanyLogo(this, scope, company, shortcutSize, overrideCompany, lock, cache, reloaded, andAppShortcut, defaultLogoResId, viewHeight)
