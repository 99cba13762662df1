/*
 * Hands a company logo load for this image view to showCompanyLogoImage, passing the same five
 * arguments unchanged.
 */
package com.dorderio.app.utilities

import android.widget.ImageView
import com.dorderio.app.model.Company

private suspend fun ImageView.loadCompanyLogoFromPngRetry(
  andAppShortcut: Boolean,
  defaultLogoResId: Int,
  company: Company,
  viewHeight: Int,
  pngUrl: String
) = showCompanyLogoImage(andAppShortcut, defaultLogoResId, company, viewHeight, pngUrl)
