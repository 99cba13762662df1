/*
 * Shows a screen that offers an upgrade for post scheduling. It sets the title, then changes the
 * badge, description and button text to match the company flow, Pinterest availability and annual
 * trial length. The button opens the upgrade flow. A result for request code 1122 is passed back
 * to the caller and closes this screen.
 */
package com.dorderio.app.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.app.model.Item
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.getAnnualFreeTrialDays
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.utilities.openUpgradeToPromotions
import com.dorderio.app.utilities.test.myPosts
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.view.Button
import com.dorderio.core.view.TextView
import com.dorderio.presentations.R

class UnlockSchedulerActivity : ToolbarActivity() {
  private val viewCache = mutableMapOf<Int, View>()

  /**
   * Looks up views once and caches them by id. A missing view returns null and is not stored, so a
   * later call searches again.
   */
  private fun findCachedView(id: Int): View? = viewCache.getOrPut(id) { findViewById(id) ?: return null }

  override val layoutRes = R.layout.activity_unlock_scheduler

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setTitle(R.string.schedule_post)
  }

  override fun onCreateFromBundle(savedInstanceState: Bundle?) {
    myPosts.button.startAFreeTrial.set(findCachedView(ViewIds.bUpgrade) as Button?)

    if (isInCompanyFlow)
      (findCachedView(ViewIds.tvOfferBadge) as TextView).setText(R.string.business)

    if (App.PINTEREST.isAvailable)
      (findCachedView(ViewIds.tvDescription) as TextView).setText(R.string.schedule_your_designs_to_appear_on_facebook_pinterest_etc)

    // When no annual trial days are offered, the button reads upgrade now instead of its layout
    // text.
    if (getAnnualFreeTrialDays(false) == 0)
      (findCachedView(ViewIds.bUpgrade) as Button).setText(R.string.upgrade_now)

    (findCachedView(ViewIds.bUpgrade) as Button).setOnClickListener { openUpgradeToPromotions(false, Item.UPGRADE_TO_BUSINESS) }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Any other request code leaves the screen open and sets no result.
    if (requestCode == 1122) {
      setResult(resultCode)
      finish()
    }
  }
}
