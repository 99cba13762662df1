package com.dorderio.app.activity

import android.view.View

/**
 * The buttons of [UpgradeBusinessActivity] by index: 0 buys the monthly business plan, 1 the
 * annual one (the store product the screen loaded for that period, else the default id), 2 skips
 * the offer and closes the screen.
 */
class EditorAnalytics(private val activity: UpgradeBusinessActivity, private val button: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (button) {
            0 -> activity.buy(skuFor("com.dorderio.business.monthly.1"))
            1 -> activity.buy(skuFor("com.dorderio.business.yearly.1"))
            2 -> activity.finish()
        }
    }

    private fun skuFor(defaultSku: String): String = activity.getSkuDetails(defaultSku)?.sku ?: defaultSku
}
