package com.dorderio.app.utilities

import android.widget.ImageView
import com.dorderio.app.model.Company

/**
 * Passes this view and pngUrl straight to loadCompanyLogoImage; identical to the Retry and
 * Fallback variants.
 */
private suspend fun ImageView.loadCompanyLogoFromPng(
  andAppShortcut: Boolean,
  defaultLogoResId: Int,
  company: Company,
  viewHeight: Int,
  pngUrl: String
) = loadCompanyLogoImage(this, andAppShortcut, defaultLogoResId, company, viewHeight, pngUrl)
