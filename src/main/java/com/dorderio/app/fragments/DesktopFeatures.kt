/*
 * Shows a desktop-features screen with the company's web address, which is copied to the clipboard
 * when tapped. Its two buttons either finish the activity or go back. The seat management section
 * is made visible only when canChangePlan() allows it.
 */
package com.dorderio.app.fragments

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.ServerConfig
import com.dorderio.app.utilities.canChangePlan
import com.dorderio.app.utilities.getActiveCompany
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.presentations.R

class DesktopFeatures : ScreenFragment() {
    override val screen = Screen.DESKTOP_FEATURES
    override fun getLayoutRes() = R.layout.fragment_desktop_features

    // the company's subdomain on the server host
    private val domain by lazy {
        getActiveCompany()?.domain?.let {
            it + '.' + ServerConfig.baseUrl().substringAfter("//").substringBefore("/")
        }.orEmpty()
    }

    override fun onScreenCreated(savedInstanceState: Bundle?) {
        view?.findViewById<TextView>(R.id.bDomain)?.run {
            text = domain
            setOnClickListener {
                val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // The displayed text is used as both the clip label and the clip content.
                clipboard.setPrimaryClip(ClipData.newPlainText(text, text))
            }
        }

        view?.findViewById<View>(R.id.bGotIt)?.setOnClickListener { activity?.finish() }
        view?.findViewById<View>(R.id.bBack)?.setOnClickListener { activity?.onBackPressed() }

        // When canChangePlan() is false, the section keeps whatever visibility the layout gives
        // it.
        if (canChangePlan())
            view?.findViewById<View>(R.id.llManageSeats)?.visibility = View.VISIBLE
    }
}
