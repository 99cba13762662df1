/*
 * Delegates a company logo reload for this image view to reloadCompanyLogo, passing the receiver
 * view first and then every parameter in declaration order.
 */
package com.dorderio.app.utilities

import android.widget.ImageView
import androidx.lifecycle.LifecycleCoroutineScope
import com.dorderio.app.model.Company
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.sync.Mutex

/**
 * The mutex, cache file and BooleanRef go through as the same object references, so any change
 * reloadCompanyLogo makes to reloaded.element is visible to the caller.
 */
internal suspend fun ImageView.reloadCompanyLogoAfterOverride(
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
