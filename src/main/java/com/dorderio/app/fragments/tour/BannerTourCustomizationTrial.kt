/*
 * Shows the tour banner for a marketing-customization trial, with a countdown timer and an offer
 * title. In onCreateView, an admin who already owns the annual business subscription gets the
 * plain text. Otherwise a billing connection is opened, the subscription inventory is queried, and
 * the title shows a percent-off derived from the annual plan's introductory price, falling back to
 * the plain text on any error or missing price. onCreate fills company, calendar and dateFormat
 * first, because setOfferText and the timer read them once the view exists.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.android.billingclient.api.BillingClient
import com.dorderio.app.Screen
import com.dorderio.app.model.Company
import com.dorderio.app.utilities.AppInfo
import com.dorderio.app.utilities.BillingHelper
import com.dorderio.app.utilities.Iab
import com.dorderio.app.utilities.getActiveCompany
import com.dorderio.app.utilities.getPurchasedProducts
import com.dorderio.app.utilities.isAdmin
import com.dorderio.app.utilities.promptUnlock as showMessage
import com.dorderio.app.utilities.skusFor as skuList
import com.dorderio.app.widget.CustomizationTrialTimer
import com.dorderio.core.base.formatString
import com.dorderio.core.util.launchOnMain
import com.dorderio.presentations.R
import kotlinx.android.synthetic.main.fragment_tour_banner_customization_trial.*

class BannerTourCustomizationTrial : BaseTourFragment(), CustomizationTrialTimer {

    override var company: Company? = null
    override val screen = Screen.TOUR_BANNER_CUSTOMIZATION_TRIAL

    // Replaced with fresh instances in onCreate.
    override var calendar = CustomizationTrialTimer.createCalendar()
    override var dateFormat = CustomizationTrialTimer.createDateFormat()

    // Base --------------------------------------------------------------------------------------

    override fun getLayoutId() = R.layout.fragment_tour_banner_customization_trial

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        // first() throws if skuList returns an empty list, so at least one sku must come back for
        // this key.
        val annualBusinessSku = skuList("business_annual", listOf("com.dorderio.business.yearly.1")).first()
        val isAdmin = isAdmin

        // Checks the locally known purchases first, so owners skip the billing round trip
        // entirely.
        if (isAdmin && annualBusinessSku in getPurchasedProducts()) {
            setOfferText(null)
        } else {
            val iab = BillingHelper()
            // Returning here also skips launching the timer at the end of this method.
            val activity = activity ?: return

            // Every branch below closes the connection once it has set the title.
            iab.startConnection(activity, null, setupFinishedCallback = { result ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    // The query covers all AppInfo.skus, and the annual sku is picked out of the
                    // results afterwards.
                    iab.queryInventory(
                        subsSkus = AppInfo.skus,
                        callback = { errorData, productDetails, purchases ->
                            if (errorData == null) {
                                // Admins who already own the annual plan get no discount offer
                                if (isAdmin && purchases.any { annualBusinessSku in it.skus }) {
                                    setOfferText(null)
                                    iab.endConnection()
                                    return@queryInventory
                                }

                                val skuDetailsAnnual = productDetails.find { it.sku == annualBusinessSku }

                                // A positive full price keeps the discount from dividing by zero,
                                // and a positive introductoryPriceCycles means an introductory
                                // price is offered.
                                if (
                                    skuDetailsAnnual != null &&
                                    skuDetailsAnnual.priceAmountMicros > 0 &&
                                    skuDetailsAnnual.introductoryPriceCycles > 0
                                ) {
                                    // Micros are millionths of the currency unit, so 29990000
                                    // micros becomes 29.99 and 59990000 becomes 59.99 before both
                                    // are passed to discountPercent.
                                    setOfferText(
                                        Iab.discountPercent(
                                            price = skuDetailsAnnual.introductoryPriceAmountMicros / 1e6,
                                            fullPrice = skuDetailsAnnual.priceAmountMicros / 1e6
                                        )
                                    )
                                } else {
                                    setOfferText(null)
                                }
                            } else {
                                setOfferText(null)
                            }

                            iab.endConnection()
                        }
                    )
                } else {
                    setOfferText(null)
                    iab.endConnection()
                }
            })
        }

        // The timer coroutine runs in the view lifecycle's scope, so it ends when the view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launchOnMain {
            awaitTimer(viewLifecycleOwner)
        }
    }

    // CustomizationTrialTimer

    override val timerView get() = tvTimer

    // Runs before onCreateView, so company is set before setOfferText reads its name.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        company = getActiveCompany()
        calendar = CustomizationTrialTimer.createCalendar()
        dateFormat = CustomizationTrialTimer.createDateFormat()
    }

    // Actions -----------------------------------------------------------------------------------

    override fun showBannerOffer() {
        // showMessage is promptUnlock under an import alias.
        showMessage(activity, "Get banner offer", null)
    }

    // Utilities ---------------------------------------------------------------------------------

    fun setOfferText(off: Int?) {
        // A null argument means no discount. The badge then shows the company name, and the title
        // shows the custom-materials text. The safe calls skip the update when the views are
        // absent.
        if (off != null) {
            tvTitle?.text = formatString(R.string.get_d_off_the_annual_plan, off)
        } else {
            tvOfferBadge?.text = company?.name
            tvTitle?.text = formatString(R.string.use_d_custom_marketing_materials, AppInfo.displayName)
        }
    }
}
