/*
 * Shows the upgrade-business-as-member screen on a fresh start only. Closing it while the company
 * is expired opens settings first and then finishes.
 */
package com.dorderio.app.activity

import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.SettingsActivity
import com.dorderio.app.utilities.isCompanyExpired
import org.jetbrains.anko.internals.AnkoInternals

class UpgradeBusinessAsMemberActivity : SkippableContainerActivity() {

    override fun finish() {
        if (isCompanyExpired())
            startScreen(AnkoInternals.createIntent(this, SettingsActivity::class.java, arrayOf())) { superFinish() }
        else
            super.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null)
            showScreen(Screen.UPGRADE_BUSINESS_AS_MEMBER)
    }

    /**
     * The callback calls this instead of finish(), because finish() would run the override and
     * redirect again.
     */
    private fun superFinish() = super.finish()
}
