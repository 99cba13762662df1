/*
 * Removes a family from the brand kit with an authenticated DELETE, then updates local state or
 * rolls back the switch. A 204 or 404 both count as removed, so a font already gone on the server
 * is still cleared locally. The family's added flag is then cleared and the shortened list stored,
 * on the default dispatcher. Any other code re-checks the switch, shows an indefinite error
 * snackbar and returns early. Only after a removal is the update event posted and a toast shown.
 */
package com.dorderio.app.activity

import android.widget.CompoundButton
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.model.BrandKitFont
import com.dorderio.app.model.Event
import com.dorderio.app.model.GoogleFontFamily as FontFamily
import com.dorderio.app.model.setBrandKitFonts
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.base.getColorRes
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.checkConnection
import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.util.showToastRes
import com.dorderio.presentations.R
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.withContext

internal suspend inline fun GoogleFontsActivity.removeGoogleFont(
  font: BrandKitFont,
  holder: GoogleFontsActivity.ViewHolder,
  sEnabled: CompoundButton,
  item: FontFamily,
  fonts: MutableList<BrandKitFont>
) {
  setLoading(true)

  Analytics.track(
    "Remove Google font",
    mapOf("family" to font.family),
  )

  val endpoint =
    "${BrandKitAssetType.FONT.buildEndpoint(brandKitContext.isCompany)}/${font.id}"

  val result = repository.request(
    endpoint,
    authenticate = true,
    method = MethodType.DELETE
  )

  when (result.code) {
    204, 404 -> withContext(defaultDispatcher) {
      item.setAddedTo(brandKitContext, false)

      fonts.remove(font)
      val kitContext = brandKitContext
      // fonts is changed in place and stored back; the kit's font items are built from it on demand.
      kitContext.setBrandKitFonts(ArrayList(fonts))
    }
    else -> {
      // Set so that re-checking the switch does not start another add.
      holder.isBinding = true
      sEnabled.isChecked = true
      val message = "${getTextResource(R.string.could_not_access_your_brand_kit)}\n${
        getTextResource(if (checkConnection()) R.string.please_try_again_soon else R.string.please_check_your_connection)
      }"
      showSnackbarText(
        message,
        Snackbar.LENGTH_INDEFINITE,
        getColorRes(R.color.error, this),
        getTextResource(android.R.string.ok)
      )
      refreshItems()
      return
    }
  }

  // Tells listeners that the kit's fonts changed, posted with zero delay.
  Event("cmdBrandKitItemsUpdated", BrandKitAssetType.FONT)
    .postDelayed(0L)

  showToastRes(this, com.stripe.android.R.string.done)
  refreshItems()
}
