/*
 * Runs the editor's pull-out payment screen for licensing the media in the cart, mapping each view
 * hook of LicensePaymentScreen to a widget in this layout. On creation it reads an optional export
 * flow and an exit flag from the arguments. These choose the order button's text and turn the skip
 * button into a way to queue a watermarked draft export on the editor, after which the editor may
 * finish. After licensing, sendLicensed posts a ping event and then either shows the licensed
 * assets (credits) or clears the cart. It then polls each licence's generated link on the IO
 * dispatcher and posts a success or failure event on the main dispatcher.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.EditorActivity
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Event
import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.Licenseable
import com.dorderio.app.utilities.LicensePayment
import com.dorderio.app.utilities.shutterstockQuota as getShutterstockQuota
import com.dorderio.app.utilities.isCreditsEnabled
import com.dorderio.app.utilities.isShutterstockEnabled
import com.dorderio.app.utilities.pingForLinkThatIsGenerating
import com.dorderio.app.utilities.showLicensedAssets
import com.dorderio.app.utilities.setShowCompanyAssets
import com.dorderio.core.base.getQuantityString
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.ctaTextRes
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.toJson
import com.dorderio.presentations.R
import com.dorderio.core.util.withArgs
import kotlinx.android.synthetic.main.fragment_pull_out_media_license_payment.*
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class PullOutMediaLicensePayment : LicensePaymentScreen() {

    /**
     * Null when the argument is missing or its ordinal is out of range, which makes
     * onScreenCreated fall back to ctaTextRes and makes skip queue nothing.
     */
    var exportFlow: ExportFlow? = null
    var exitFlow: Boolean = false

    override lateinit var screen: Screen

    init {
        // Assigned in the initializer, so the lateinit property is already set when the fragment
        // is constructed.
        screen = Screen.PULL_OUT_MEDIA_LICENSE_PAYMENT
    }

    override var brandKitContext: BrandKitContext = BrandKitContext.editorContext
        set(value) {
            field = value
            // Only assignments after construction reach this setter, because the property
            // initializer writes the backing field directly and does not call
            // setShowCompanyAssets.
            setShowCompanyAssets(value.isCompany)
        }

    /**
     * These hooks are getters, so each access reads the widget from the current view rather than
     * holding it in a field.
     */
    override val addToAssetsButton get() = bContext

    override val cardWidget get() = cardInput

    override val cardNumberField get() = etPaymentMethod

    override val paymentLayout get() = tilPaymentMethod

    override val creditsText get() = tvAvailableCredits

    override val summaryView get() = tvPrice

    override val priceContainer: LinearLayout get() = llOrderTotal

    override val secondaryButton get() = bBuyCredit

    override fun getElevatedView() = vListShadow

    override val upgradeButton get() = bOrder

    /** The editor this pull-out is loaded into (EditorLoadPulloutPicker). */
    private val mainActivity: EditorActivity? get() = activity as? EditorActivity

    /** The items a skip exports as a watermarked draft: the cart's (GUESS). */
    private val selectedItems: List<Licenseable> get() = cartItems

    override fun getLayoutRes() = R.layout.fragment_pull_out_media_license_payment

    override fun onScreenCreated(savedInstanceState: Bundle?) {
        super.onScreenCreated(savedInstanceState)

        liftOnScrollView?.setNestedScrollingEnabled(false)

        // A missing argument yields -1, and getOrNull(-1) is null, so exportFlow stays null; an
        // ordinal of 2 picks the third ExportFlow constant.
        exportFlow = arguments?.getInt("argExportFlow", -1)?.let { ExportFlow.values().getOrNull(it) }
        exitFlow = arguments?.getBoolean("argExitFlow") ?: false

        val flow = exportFlow
        if (flow != null) {
            // Other ExportFlow constants keep the default order text, but the skip text below
            // still changes for any non-null flow.
            when (flow) {
                ExportFlow.SHARE -> bOrder.setText(R.string.buy_and_share)
                ExportFlow.DOWNLOAD -> bOrder.setText(R.string.buy_and_download)
                ExportFlow.CONVERT -> bOrder.setText(R.string.buy_and_convert)
                ExportFlow.PRINT -> bOrder.setText(R.string.buy_and_print)
                ExportFlow.SCHEDULE -> bOrder.setText(R.string.buy_and_schedule)
                else -> {}
            }

            // ctaTextRes is a Long where 0 means no override; otherwise it is narrowed to an Int
            // resource id.
            bSkip.setText(R.string.download_watermarked_draft)
        } else if (ctaTextRes != 0L) bOrder.setText(ctaTextRes.toInt())

        // The description is shown only when credits are off and the total is not positive. For
        // example, with no businessUpsell item, Shutterstock enabled and a quota of 5, the text is
        // the get_pro_plus string, then " | ", then the plural string for 5.
        if (!isCreditsEnabled && totalPrice <= 0.0) {
            val anyBusinessUpsell = cartItems.any { it.businessUpsell }
            val freeCredits = getShutterstockQuota(anyBusinessUpsell)
            val text = "${if (anyBusinessUpsell) "" else "${getTextResource(R.string.get_pro_plus)} | "}${if (!isShutterstockEnabled) getTextResource(R.string.unlimited_access_to_millions_of_professional_partner_stock_images) else if (freeCredits > 0) getQuantityString(R.plurals.p_unlimited_access_to_over_d_million_professional_shutterstock_images, freeCredits) else getTextResource(R.string.unlimited_access_to_over_x_professional_shutterstock_images)}"
            tvDescription.text = text
            tvDescription.visibility = View.VISIBLE
        }

        bSkip.setOnClickListener {
            // Skip does nothing unless the host is an EditorActivity.
            val activity = mainActivity ?: return@setOnClickListener

            // A null or unmatched flow queues no export, yet exitFlow can still finish the editor
            // below.
            when (exportFlow) {
                ExportFlow.SHARE -> activity.addToPendingExportAssets(Event("cmdShareItems", data = selectedItems))
                ExportFlow.DOWNLOAD -> activity.addToPendingExportAssets(Event("cmdDownloadItems", data = selectedItems))
                ExportFlow.CONVERT -> activity.addToPendingExportAssets(Event("cmdConvertItems", data = selectedItems))
                ExportFlow.PRINT -> activity.addToPendingExportAssets(Event("cmdPrintItems", data = selectedItems))
                ExportFlow.SCHEDULE -> activity.addToPendingExportAssets(Event("cmdScheduleItems", data = selectedItems))
                else -> {}
            }

            if (exitFlow)
                activity.finish()
        }
    }


    override fun getItemLayoutId(viewType: Int) = R.layout.item_licenseable_media

    override fun createViewHolder(viewType: Int, v: View) = LicensePayment.ViewHolder(this, v)

    override fun showImageViewer(position: Int, v: View) {
        val activity = mainActivity ?: return
        val fragment = DialogScreen.IMAGE_VIEWER.create()
        // The position must be a valid index into items.
        fragment.withArgs("argLicenseable" to items[position].toJson())
        activity.showDialog(fragment, false)
    }

    override fun sendLicensed(
        assetsByLicenseId: Map<String, Collection<BrandKitAsset>>,
        assets: List<BrandKitAsset>,
        joParams: JSONObject,
        madeWithCredits: Boolean
    ) {
        // Captured before clearCart and showLicensedAssets run, so the success event carries
        // the items as they were at the moment of licensing.
        val licensed = this.licensed

        activity?.let { activity ->
            Event("cmdOnLicensedPing", activity.hashCode()).postDelayed(0L)

            // Credits append the new assets after the earlier ones and leave the cart alone. A
            // card payment clears the cart, puts the new assets first, and continues with onPay
            // when isPaying is set.
            if (madeWithCredits)
                showLicensedAssets(activity, previouslyLicensedAssets + assets, null)
            else
                run {
                    clearCart()
                    previouslyLicensedAssets = assets + previouslyLicensedAssets
                    if (isPaying) onPay()
                }

            // Runs in the activity's lifecycleScope, so the polling ends with that activity.
            activity.lifecycleScope.launch(ioDispatcher) {
                // Wait for each licensed file link to be generated, falling back to the license link
                var ready: Boolean? = true

                // Only the first asset of each licence id is polled, so each collection must be
                // non-empty because first() throws on an empty one.
                for (item in assetsByLicenseId.values.asSequence().map { it.first() }) {
                    if (ready == true) {
                        // A null or empty app URL leaves ready at true and does not try the
                        // fallback.
                        item.getAppUrl(activity)?.let { url ->
                            if (url.isNotEmpty())
                                ready = pingForLinkThatIsGenerating(activity, url, 45) { !activity.isFinishing && !activity.isDestroyed }
                        }

                        if (ready == false)
                            // The fallback is tried only after the app link returned false; an
                            // empty alternative URL is turned into null and skipped, leaving ready
                            // false.
                            item.alternativeUrl().ifEmpty { null }?.let { url ->
                                ready = pingForLinkThatIsGenerating(activity, url, 45) { !activity.isFinishing && !activity.isDestroyed }
                            }
                    }
                }

                // A null result posts no event at all.
                when (ready) {
                    true -> withContext(mainDispatcher) {
                        Event("cmdOnLicensed", exportFlow?.name, activity.hashCode(), data = licensed, info = assetsByLicenseId, flag = exitFlow).postDelayed(0L)
                    }
                    false -> withContext(mainDispatcher) {
                        Event("cmdOnLicensedFail", activity.hashCode()).postDelayed(0L)
                    }
                    else -> {}
                }
            }
        }

        // This is outside the activity block, so it is posted even when the fragment has no
        // activity, but only on the credits path.
        if (madeWithCredits)
            Event("cmdHidePullOutPicker").postDelayed(0L)
    }

    /**
     * This screen always refuses back navigation.
     */
    override fun canNavigateBack() = false
}
