/*
 * Shows other apps as a swipeable tour, one page per entry of the cached saved searches. Upgrade
 * entries and entries for this app are left out. With nothing cached, it fetches the list and
 * refreshes the pager. fillPager stores the entries in apps before adding pages, so insertPage can
 * attach each entry as JSON to the page at the same index. finish clears the stored ads list for
 * the Dorderio flavor without a micro app.
 */
package com.dorderio.app.activity

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import com.dorderio.app.Screen
import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.app.model.Ad
import com.dorderio.app.model.Cache
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.fetchAds
import com.dorderio.app.utilities.hasMicroAppFlavor
import com.dorderio.app.utilities.isDorderioFlavor
import com.dorderio.app.utilities.showError
import com.dorderio.core.activity.TourActivity
import com.dorderio.core.base.PagerScreen
import com.dorderio.core.base.delete
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.prefs
import com.dorderio.core.base.setOnApplyWindowInsets
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.toJson
import com.dorderio.presentations.R
import com.dorderio.core.util.args
import com.dorderio.core.util.setPageMargin

class MoreAppsActivity : TourActivity() {
    /**
     * Stays empty on the single-page and fetch paths, so those pages get no item argument.
     */
    private var apps: List<Ad> = emptyList()

    override fun fillPager() {
        // Becomes null when nothing is cached, which sends the flow into the fetch branch.
        val savedSearches = Cache.savedSearches?.filter { it.type != "upgrade" && it.app != App.THIS }

        // The multi-page path runs when the flavor is Dorderio without a micro app, when nothing
        // is cached, or when the filtered list has entries. Otherwise a single page is shown.
        if (isDorderioFlavor && !hasMicroAppFlavor || savedSearches == null || !savedSearches.isEmpty()) {
            // An empty list reaches the else branch only in the Dorderio-without-micro-app case,
            // which fetches as well.
            if (!savedSearches.isNullOrEmpty()) {
                // Phones in landscape get a 16dp bottom margin under the pager.
                if (isLandscape && !isTablet) {
                    val lp = findViewById<ViewPager>(ViewIds.vp).layoutParams
                    (lp as ViewGroup.MarginLayoutParams).bottomMargin = dpToPx(16).toInt()
                }
                setPageMargin(dpToPx(24).toInt(), findViewById<ViewPager>(ViewIds.vp))
                apps = savedSearches
                // One page is added per entry, so page positions match indexes in apps.
                for (app in savedSearches)
                    addPageRes(Screen.TOUR_MORE_APPS, 0)
            } else {
                mainProgressVisibility = View.VISIBLE
                // With no cached list, it is fetched and the pager rebuilt. An empty result closes
                // the screen only for Dorderio without a micro app; a null result shows an error.
                fetchAds(this, true) {
                    mainProgressVisibility = View.GONE
                    // An empty result on other flavors still refreshes the pager rather than
                    // closing it.
                    if (it?.isEmpty() == true && isDorderioFlavor && !hasMicroAppFlavor) {
                        showError()
                        finish()
                    } else if (it != null) {
                        refreshPager(true)
                    } else {
                        showError()
                    }
                }
            }
        } else {
            // The single-page layout hides the footer, drops the bottom margin on landscape phones
            // and uses a tighter 8dp page margin.
            footerView?.setVisibility(View.GONE)
            findViewById<ViewPager>(ViewIds.vp).layoutParams.apply { (this as ViewGroup.MarginLayoutParams).bottomMargin = if (isLandscape && !isTablet) 0 else dpToPx(16).toInt() }
            setPageMargin(dpToPx(8).toInt(), findViewById<ViewPager>(ViewIds.vp))
            addPageRes(Screen.TOUR_MORE_APPS, 0)
        }
    }

    override val layoutRes = R.layout.activity_more_apps

    override fun onCreateFromBundle(savedInstanceState: Bundle?) {
        super.onCreateFromBundle(savedInstanceState)

        findViewById<ViewPager>(ViewIds.vp).setOnApplyWindowInsets {
            // The top margin tracks the top system window inset; requestLayout applies the new
            // margin.
            layoutParams.apply { (this as ViewGroup.MarginLayoutParams).topMargin = it.systemWindowInsetTop }
            requestLayout()
        }
    }

    override fun finish() {
        if (isDorderioFlavor && !hasMicroAppFlavor) {
            // These two keys are removed before closing, including when an empty fetch result
            // calls finish.
            prefs(null).delete("prefsKeyAdsList")
            prefs(null).delete("prefsKeyLastAdsListUpdate")
        }
        super.finish()
    }

    override fun onPageSelected(position: Int) {
        // selectedPage is read before super runs, so re-selecting the current page sends nothing.
        // The page number is one-based: position 2 sends "3".
        if (position != selectedPage)
            Analytics.sendEvent("Swiped more apps", mapOf("page" to (position + 1).toString()))
        super.onPageSelected(position)
    }

    override fun insertPage(position: Int, screen: PagerScreen, pageFragment: ScreenFragment) {
        // Positions beyond apps, as on the single-page path, get no item argument.
        apps.getOrNull(position)?.let {
            pageFragment.args(
                "item" to it.toJson()
            )
        }
    }
}
