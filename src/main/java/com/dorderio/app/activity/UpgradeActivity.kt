/*
 * Lays out an upgrade screen so that its content stays clear of the system bars. It measures a
 * header image, reserves space at the bottom for the navigation bar and a continue area, and pads
 * the content around them. Two callbacks share the mutable locals. The header's layout callback
 * sets headerHeight and the overview's minimum height. The insets listener records
 * navigationBarHeight, then pads tagged children, option panels and the container.
 * getReservedSpace reads navigationBarHeight when it is called, so its result depends on which
 * callback has already run. A private helper sorts SKU details into weekly, monthly and annual
 * lists.
 */
package com.dorderio.app.activity

import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import com.android.billingclient.api.SkuDetails
import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.app.utilities.SubscriptionIab
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.utilities.isShutterstockEnabled
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.getDimensionPixelSize
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.getThemeColor
import com.dorderio.core.base.getViewColor
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.setOnApplyWindowInsets
import com.dorderio.presentations.R
import kotlin.math.max
import com.dorderio.core.util.setBottomPadding
import com.dorderio.core.util.setTopPadding
import com.dorderio.core.util.withAlpha

class UpgradeActivity : ToolbarActivity(), SubscriptionIab {
    /**
     * Holds each tagged child's original padding or margins, keyed by hashCode. Each inset pass
     * then adds insets to these original values, so repeated passes don't pile up.
     */
    private val viewRects = mutableMapOf<Int, Rect>()

    override fun onCreateFromBundle(savedInstanceState: Bundle?) {
        var headerHeight = 0
        var navigationBarHeight = 0
        val ivHeader = findViewById<ImageView>(R.id.ivHeader)
        val contentContainer = findViewById<LinearLayout>(ViewIds.llContent).parent as View
        // The original paddings are read once, before any insets arrive, so every inset pass
        // starts again from these values.
        val originalUpgradePaddingBottom = findViewById<View>(R.id.llUpgrade)?.paddingBottom ?: 0
        val originalPaddingLeft = contentContainer.paddingLeft
        val originalPaddingTop = contentContainer.paddingTop
        val originalPaddingRight = contentContainer.paddingRight
        val originalPaddingBottom = contentContainer.paddingBottom

        // Space kept free at the bottom for the navigation bar and the continue button
        val getReservedSpace = {
            navigationBarHeight + when {
                // The first matching flow wins. Before layout, llUpgrade's height is 0, so the
                // dimension acts as a floor. Example: retention offer, navigation bar 48,
                // llUpgrade 120, dimension 96 gives 48 + 120, plus 80dp more when the footer term
                // applies.
                isRetentionOffer() -> max(
                    findViewById<View>(R.id.llUpgrade)?.height ?: 0,
                    getDimensionPixelSize(R.dimen.upgrade_retention_continue_height)
                )
                isProPlusFlow() -> max(
                    findViewById<View>(R.id.llUpgrade)?.height ?: 0,
                    getDimensionPixelSize(R.dimen.upgrade_offer_continue_height)
                )
                isUpgradeFlow() -> max(
                    findViewById<View>(R.id.llUpgrade)?.height ?: 0,
                    getDimensionPixelSize(R.dimen.upgrade_continue_height)
                )
                else -> if (isPdfFlavor) 0 else dpToPx(64).toInt()
            } + if (!isPdfFlavor && !isShutterstockEnabled && !isFooterHidden()) dpToPx(80).toInt() else 0
        }

        // Runs once the header has a size, and records its bottom edge. The pro-plus flow keeps
        // its own top padding and overview height.
        ivHeader?.onLaidOut {
            headerHeight = top + height
            if (!isProPlusFlow()) contentView?.let {
                setTopPadding(headerHeight, it)
                // Lets the overview fill the space between the header and the reserved area.
                // Example: content 2000, header 600, reserved 300 gives 1100.
                findViewById<LinearLayout>(ViewIds.llOverview).minimumHeight = it.height - headerHeight - getReservedSpace()
            }
        }

        // navigationBarHeight is stored before getReservedSpace is called, so the reserved space
        // includes the current bottom inset.
        contentContainer.setOnApplyWindowInsets {
            val systemWindowInsetTop = it.systemWindowInsetTop
            val systemWindowInsetLeft = it.systemWindowInsetLeft
            val systemWindowInsetRight = it.systemWindowInsetRight
            navigationBarHeight = it.systemWindowInsetBottom
            var reservedSpace = getReservedSpace()

            if (hasContinueButton()) {
                val llUpgrade = findViewById<View>(R.id.llUpgrade)
                llUpgrade?.setPadding(
                    systemWindowInsetLeft, llUpgrade.paddingTop, systemWindowInsetRight,
                    navigationBarHeight + originalUpgradePaddingBottom
                )
                if (!isPdfFlavor) {
                    // The background is the theme's colorBackground, falling back to
                    // backgroundLight, passed to withAlpha with 230.
                    llUpgrade?.setBackgroundColor(
                        withAlpha(
                            getThemeColor(
                                this@UpgradeActivity, android.R.attr.colorBackground,
                                getViewColor(R.color.backgroundLight, this)
                            ), 230
                        )
                    )
                    // Pads the bottom of llContent by the reserved space, so its last items can
                    // scroll above the continue area.
                    setBottomPadding(reservedSpace, findViewById<LinearLayout>(ViewIds.llContent))
                }
            }

            for (child in findViewById<LinearLayout>(ViewIds.llContent).children) {
                // Matching children get only the left and right insets. Their top and bottom keep
                // the cached original values.
                if (child.tag == getTextResource(R.string.add_navigation_bar_padding)) {
                    // getOrPut stores the original padding only on the first pass. Later passes
                    // reuse it.
                    val rect = viewRects.getOrPut(child.hashCode()) {
                        Rect(child.paddingLeft, child.paddingTop, child.paddingRight, child.paddingBottom)
                    }
                    child.setPadding(
                        rect.left + systemWindowInsetLeft, rect.top, rect.right + systemWindowInsetRight, rect.bottom
                    )
                } else if (child.tag == getTextResource(R.string.add_navigation_bar_margin)) {
                    (child.layoutParams as? ViewGroup.MarginLayoutParams)?.let { params ->
                        val rect = viewRects.getOrPut(child.hashCode()) {
                            // Children whose layout params are not MarginLayoutParams are skipped.
                            Rect(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin)
                        }
                        params.setMargins(
                            rect.left + systemWindowInsetLeft, rect.top, rect.right + systemWindowInsetRight, rect.bottom
                        )
                    }
                }
            }

            // All four paddings are replaced: the sides come from the insets, top is 0 and bottom
            // is the navigation bar height.
            findViewById<RelativeLayout>(ViewIds.rlSeePricing)
                ?.setPadding(systemWindowInsetLeft, 0, systemWindowInsetRight, navigationBarHeight)

            if (!isPdfFlavor) {
                findViewById<ConstraintLayout>(ViewIds.clUpgradeOptions)
                    ?.setPadding(systemWindowInsetLeft, 0, systemWindowInsetRight, navigationBarHeight)
                // Covers insets arriving before the header's layout callback has set headerHeight.
                if (headerHeight == 0 && ivHeader != null)
                    headerHeight = ivHeader.top + ivHeader.height
                val container = contentView ?: findViewById<View>(android.R.id.content)
                this@UpgradeActivity.findViewById<LinearLayout>(ViewIds.llOverview).minimumHeight =
                    container.height - headerHeight - reservedSpace
            } else if (!hasContinueButton()) {
                if (findViewById<ConstraintLayout>(ViewIds.clUpgradeOptions)?.parent != this)
                    findViewById<ConstraintLayout>(ViewIds.clUpgradeOptions)?.let { options ->
                        setBottomPadding(dpToPx(8).toInt() + navigationBarHeight, options)
                    }
            }

            val left = originalPaddingLeft + systemWindowInsetLeft
            // The top inset is added only in the PDF flavor.
            val top = originalPaddingTop + if (!isPdfFlavor) 0 else systemWindowInsetTop
            val right = originalPaddingRight + systemWindowInsetRight
            // && binds tighter than ||. Outside the PDF flavor the reserved space is always
            // dropped here, so the bottom padding falls back to its original value. Example: PDF
            // flavor with a continue button keeps reservedSpace, and the bottom becomes
            // max(original, reserved).
            if (!isPdfFlavor || !hasContinueButton() && findViewById<ConstraintLayout>(ViewIds.clUpgradeOptions)?.parent != this)
                reservedSpace = 0
            // max keeps the bottom padding from ever dropping below its original value.
            setPadding(left, top, right, max(originalPaddingBottom, reservedSpace))
        }
    }

    /**
     * Each list keeps only the details whose SKU is in the matching ID list, ordered by that SKU's
     * position there. A SKU in no list is dropped, and one in several lists appears in each.
     * Example: weeklySkus [b, a] with details a, b gives weekly [b, a].
     */
    private fun setDetails(
        details: List<SkuDetails>,
        weeklySkus: List<String>,
        monthlySkus: List<String>,
        annualSkus: List<String>
    ): Triple<List<SkuDetails>, List<SkuDetails>, List<SkuDetails>> {
        val weekly = details.asSequence()
            .filter { weeklySkus.contains(it.sku) }
            .sortedBy { weeklySkus.indexOf(it.sku) }
            .toList()
        val monthly = details.asSequence()
            .filter { monthlySkus.contains(it.sku) }
            .sortedBy { monthlySkus.indexOf(it.sku) }
            .toList()
        val annual = details.asSequence()
            .filter { annualSkus.contains(it.sku) }
            .sortedBy { annualSkus.indexOf(it.sku) }
            .toList()
        return Triple(weekly, monthly, annual)
    }
}
