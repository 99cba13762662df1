package com.dorderio.app.fragments

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.network.Repository
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.launchOnMain
import com.dorderio.presentations.R

/**
 * Shown to a workspace member whose business plan needs upgrading: the member cannot pay, so the
 * screen lets them ask the workspace admin for the upgrade.
 */
class UpgradeBusinessAsMember : ScreenFragment() {

    override val screen = Screen.UPGRADE_BUSINESS_AS_MEMBER

    val repository: Repository = Dorderio.repository

    override fun getLayoutRes() = R.layout.fragment_upgrade_business_as_member

    override fun onScreenCreated(savedInstanceState: Bundle?) {
        view?.findViewById<View>(R.id.bAskAdmin)?.setOnClickListener {
            setMainProgressVisibility(View.VISIBLE)
            lifecycleScope.launchOnMain { handleAskAdminClickResult() }
        }
    }
}
