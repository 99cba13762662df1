/*
 * Shows one tour page that is either a generic page for sharing or downloading this app, or an ad
 * for another app or feature described by an Ad taken from the fragment arguments. getLayoutRes
 * and onCreateView both read ad, which onCreate must set first, because reading a lateinit
 * property earlier throws. The ad page fills its texts and images, may add a plan note to the
 * description based on subscription state, and wires buttons that open the advertised app when it
 * is installed or its link otherwise. Each time the page becomes visible, an analytics event is
 * logged.
 */
package com.dorderio.app.fragments.tour

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.FormatProjectEntry
import com.dorderio.app.model.Ad
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.hasCompaniesOrBusinessRole
import com.dorderio.app.utilities.isSubscriptionActive
import com.dorderio.app.utilities.openApp
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.getTextResource
import com.dorderio.core.fragment.TourPage
import com.dorderio.core.util.getExtra
import com.dorderio.core.util.getToolbarActivity
import com.dorderio.core.util.into
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.loadAsap
import com.dorderio.core.util.toUri
import com.dorderio.presentations.R
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.fragment_tour_more_apps_ad.*
import java.util.Locale

class MoreAppsTour : TourPage(), FormatProjectEntry {
    /**
     * Gives getExtra the concrete Ad type so the "item" argument can be parsed into it.
     */
    class ItemToken : TypeToken<Ad>()

    override val screen = Screen.TOUR_MORE_APPS
    override val screenName = "More Apps"
    override fun getFallbackLayout(): Int = R.layout.fragment_fallback

    /**
     * Example: an Ad with feature "ai_write" and no url gets the ad layout, and one with both null
     * gets the plain layout.
     */
    override fun getLayoutRes(): Int =
        if (ad.feature != null || ad.url != null)
            R.layout.fragment_tour_more_apps_ad
        else
            R.layout.fragment_tour_more_apps

    override var projectCreated = false

    override val hostActivity: ToolbarActivity?
        get() = getToolbarActivity()

    private lateinit var ad: Ad

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A default Ad is used when there are no arguments or no parsable item, so ad is set once
        // onCreate has run.
        ad = arguments?.getExtra("item", ItemToken()) ?: Ad()
    }

    @SuppressLint("SetTextI18n")
    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        // This test matches getLayoutRes, so each branch only touches views that exist in the
        // layout that was inflated.
        if ((ad.feature ?: ad.url) == null) {
            // Generic page without an advertised app
            bShare.setOnClickListener {
                // The shared link is this app's own store page, built from its package name.
                val link = "https://play.google.com/store/apps/details?id=${requireContext().packageName}"
                startActivity(
                    Intent.createChooser(
                        Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link),
                        null
                    )
                )
            }
            bDownload.setOnClickListener {
                val link = "https://play.google.com/store/apps/details?id=${requireContext().packageName}"
                startActivity(Intent(Intent.ACTION_VIEW, link.toUri()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        } else {
            val app = ad.app

            tvTitle.text = ad.title
            tvDescription.text = ad.description

            if (app == App.COMMUNICATOR_AI) {
                // The note is added only when the launch data's pricing flag ai_in_pro_plus is
                // true and a subscription is active.
                if (Dorderio.launchData?.optJSONObject("pricing")?.optBoolean("ai_in_pro_plus") == true && isSubscriptionActive()) {
                    // The string is formatted with an empty argument, which leaves a double space
                    // that is collapsed into one.
                    tvDescription.text = tvDescription.text.toString() + "\n" + com.dorderio.core.base.getString(R.string.included_with_your_s_pro_plus_subscription, "").replace("  ", " ")
                }
            } else if (app != null && app.isIncludedInPlan && app != App.WE_BRAND || ad.feature == "ai_write") {
                if (isSubscriptionActive()) {
                    tvDescription.text = tvDescription.text.toString() + "\n" + com.dorderio.core.base.getString(R.string.included_with_your_s_pro_plus_subscription, "").replace("  ", " ")
                } else if (hasCompaniesOrBusinessRole) {
                    // An active subscription takes precedence, and without one a company or
                    // business role shows the upper-cased plan label instead.
                    tvDescription.text = tvDescription.text.toString() + "\n" + getTextResource(R.string.included_in_plan).toUpperCase(Locale.getDefault())
                }
            }

            tvAppName.text = ad.appName
            tvCaption.text = ad.caption

            val buttonText = ad.buttonText
            if (buttonText != null) {
                bDownload.text = buttonText
            } else {
                // The install check runs in a coroutine, and bDownload is read with a safe call
                // because the view may be gone when it finishes.
                lifecycleScope.launchOnMain {
                    if (app != null && app.isInstalled(this@MoreAppsTour))
                        bDownload?.setText(R.string.open)
                }
            }

            loadAsap(ad.image, Picasso.Priority.HIGH).fit().centerCrop().into(ivImage)

            // ivAppLogo is filled only after the icon loads successfully, and it is null-checked.
            loadAsap(ad.logo, Picasso.Priority.HIGH).fit().centerInside().into(ivIcon, this) { loaded ->
                if (loaded)
                    ivAppLogo?.let { loadAsap(ad.logo, Picasso.Priority.HIGH).into(it) }
            }

            // With neither a package name nor a url there is nothing to share, so the share
            // control is hidden.
            if (app?.packageName == null && ad.url == null) {
                flShare.visibility = View.GONE
            } else {
                bShare.setOnClickListener {
                    // The store link built from the package name is preferred over ad.url.
                    val link = app?.packageName?.let { "https://play.google.com/store/apps/details?id=$it" } ?: ad.url
                    startActivity(
                        Intent.createChooser(
                            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link),
                            null
                        )
                    )
                }
            }

            bDownload.setOnClickListener {
                // ad.url takes precedence over the store page link.
                val url = ad.url ?: "https://play.google.com/store/apps/details?id=${app?.packageName}"
                lifecycleScope.launchOnMain {
                    // Open the app when it is installed, otherwise its page
                    if (app != null && app.isInstalled(this@MoreAppsTour)) {
                        // activity is null once the fragment is detached, and then nothing is
                        // opened.
                        activity?.let { openApp(it, app) }
                    } else {
                        startActivity(Intent(Intent.ACTION_VIEW, url.toUri()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                }
            }
        }
    }

    /**
     * The event id is the feature when it is set and the url otherwise, and no event is logged
     * when both are null.
     */
    override fun onUserVisibilityChanged(visible: Boolean) {
        if (visible) {
            (ad.feature ?: ad.url)?.let { localytics ->
                Analytics.logEvent("App ad view", mapOf("id" to localytics))
            }
        }
    }
}
