/*
 * Forwards a company logo load for this image view to showCompanyLogoImage, keeping all five
 * arguments in order.
 */
package com.dorderio.app.utilities

import android.widget.ImageView
import com.dorderio.app.model.Company

private suspend fun ImageView.loadCompanyLogoFromPngFallback(
  andAppShortcut: Boolean,
  defaultLogoResId: Int,
  company: Company,
  viewHeight: Int,
  pngUrl: String
) = showCompanyLogoImage(andAppShortcut, defaultLogoResId, company, viewHeight, pngUrl)
