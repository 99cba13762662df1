package com.dorderio.app.utilities

import android.widget.ImageView
import com.dorderio.app.model.Company

/**
 * Passes this view and pngUrl straight to showCompanyLogoImage; identical to the Retry and
 * Fallback variants.
 */
private suspend fun ImageView.loadCompanyLogoFromPng(
  andAppShortcut: Boolean,
  defaultLogoResId: Int,
  company: Company,
  viewHeight: Int,
  pngUrl: String
) = showCompanyLogoImage(andAppShortcut, defaultLogoResId, company, viewHeight, pngUrl)
