/*
 * Collects the company's name, website and phone number during the tour and saves them to the
 * user's details. Fields are prefilled from cached details, and the phone field is normalized as
 * the user types. `commit` sends the trimmed values, logs an analytics event for each non-empty
 * field, and then runs the caller's continuation.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.view.View
import androidx.core.view.isVisible
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.addTextChangedListener
import com.dorderio.core.util.trimmedText
import com.dorderio.presentations.R
import kotlinx.android.synthetic.main.fragment_brand_kit_details.view.*

class BrandKitCompanyDetails : ScreenFragment(), TourPage {

    override val screen: Screen = Screen.BRAND_KIT_DETAILS

    override fun getLayoutRes(): Int =
        R.layout.fragment_brand_kit_details

    // The visible progress view blocks repeated commits while a save is pending; only the error
    // path hides it.
    override fun commit(andDo: () -> Unit) {
        if (view?.findViewById<View>(R.id.progressMain)?.isVisible != true) {
            setMainProgressVisibility(View.VISIBLE)

            val name = requireView().etCompanyName.trimmedText
            val website = requireView().etWebsiteUrl.trimmedText
            // A lone "+" counts as empty, because the phone watcher keeps a leading plus in the
            // field.
            val phone = requireView().etPhoneNumber.trimmedText.let { if (it == "+") "" else it }

            activity?.updateUserDetails(
                "company_name" to name,
                "company_website" to website,
                "company_phone_number" to phone,
                onError = { _ ->
                    setMainProgressVisibility(View.GONE)
                    true
                }
            ) {
                if (name.isNotEmpty())
                    Analytics.logEvent("company_name", true, true)

                if (website.isNotEmpty())
                    Analytics.logEvent("company_website", true, true)

                if (phone.isNotEmpty())
                    Analytics.logEvent("company_phone_number", true, true)

                andDo()
            }
        }
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        // Forces a leading plus and strips a zero right after it or right after "+1". For example,
        // "44" becomes "+44", "+07" becomes "+7", and "+107" becomes "+17".
        requireView().etPhoneNumber.addTextChangedListener {
            if (!it.startsWith('+'))
                it.insert(0, "+")
            else if (it.startsWith("+0"))
                it.delete(1, 2)
            else if (it.startsWith("+10") || it.startsWith("+11"))
                it.delete(2, 3)
        }

        Cache.details?.let { d ->
            requireView().etCompanyName.setText(d["company_name"]?.firstOrNull() ?: "")
            // The phone number prefers the `company_phone_number` value and falls back to `phone`.
            requireView().etWebsiteUrl.setText(d["website"]?.firstOrNull() ?: "")
            requireView().etPhoneNumber.setText(
                d["company_phone_number"]?.firstOrNull() ?: d["phone"]?.firstOrNull() ?: ""
            )
        }
    }
}
