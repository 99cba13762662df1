/*
 * Lists the bottom navigation tabs in declaration order, which is also their display order. Each
 * tab has an icon, a test key and lambdas for visibility and deep-link support. The lambdas are
 * evaluated on every call against the current flavor and account flags, so results can change at
 * runtime. The companion builds the displayed list, picks the default tab and binds test keys to
 * the navigation's views by position. displayedIndex maps a tab back to that position.
 */
package com.dorderio.app

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.dorderio.app.utilities.MicroApp
import com.dorderio.app.utilities.hasAnyMicroAppAvailable
import com.dorderio.app.utilities.hasMicroAppFlavor
import com.dorderio.app.utilities.isBackgroundRemoverFlavor
import com.dorderio.app.utilities.isDorderioFlavor
import com.dorderio.app.utilities.isOfflineMode
import com.dorderio.app.utilities.isPdfAllowedForCompany
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.utilities.isPresentationsApp
import com.dorderio.app.utilities.isPresentationsUnlocked
import com.dorderio.app.utilities.isLibraryUnlocked
import com.dorderio.app.utilities.isVideoFlavor
import com.dorderio.app.utilities.microApp
import com.dorderio.app.utilities.test.TestKey
import com.dorderio.app.utilities.test.mainTabBar
import com.dorderio.presentations.R

/**
 * supportDeepLink defaults to the isDisplayed lambda itself, so a tab without its own rule accepts
 * deep links exactly when it is shown.
 */
enum class BottomTab(
    val iconId: Int,
    val testKey: TestKey,
    val colorId: Int = 0,
    val isDisplayed: () -> Boolean = { true },
    val supportDeepLink: () -> Boolean = isDisplayed
) {
    // In MORE's condition && binds tighter than ||, so MORE is shown in every video flavor
    // regardless of micro-app state.
    HOME(
        R.drawable.tab_home,
        mainTabBar.button.home,
        isDisplayed = { isDorderioFlavor && !hasMicroAppFlavor }
    ),
    PDFS( // PDF apps
        R.drawable.tab_projects,
        mainTabBar.button.myProjects,
        isDisplayed = { isPdfFlavor },
        supportDeepLink = { isPresentationsUnlocked }
    ),
    VIDEOS( // Video app only
        R.drawable.tab_videos,
        mainTabBar.button.myProjects,
        isDisplayed = { isVideoFlavor }
    ),
    PROJECTS( // All apps except PDF and Video apps
        R.drawable.tab_projects,
        mainTabBar.button.myProjects,
        isDisplayed = { !isPdfFlavor && !isVideoFlavor },
        supportDeepLink = { true }
    ),
    CONVERT(
        R.drawable.ic_sync_24dp,
        mainTabBar.button.convert,
        isDisplayed = { isPdfFlavor },
        supportDeepLink = { isPresentationsApp }
    ),
    CREATE( // Shown where HOME isn't, except in the video app
        R.drawable.tab_templates,
        mainTabBar.button.create,
        isDisplayed = { (!isDorderioFlavor || hasMicroAppFlavor) && !isVideoFlavor },
        supportDeepLink = { !isVideoFlavor }
    ),
    IMAGES( // Not in PDF apps
        R.drawable.tab_images,
        mainTabBar.button.images,
        isDisplayed = { !isPdfFlavor && isPdfAllowedForCompany() },
        supportDeepLink = { isPdfAllowedForCompany() }
    ),
    SCHEDULE(
        R.drawable.tab_posts,
        mainTabBar.button.schedulePost,
        isDisplayed = { hasAnyMicroAppAvailable() }
    ),
    BRAND_ASSETS( // All apps
        R.drawable.tab_assets,
        mainTabBar.button.brandKit
    ),
    QUICK_BOOKS( // Phbk app only
        R.drawable.ic_access_time_24dp,
        mainTabBar.button.quickBooks,
        isDisplayed = { microApp == MicroApp.PHBK }
    ),
    MORE( // Specific micro app or video app
        R.drawable.ic_more_horiz_24dp,
        mainTabBar.button.more,
        isDisplayed = { hasMicroAppFlavor && !hasAnyMicroAppAvailable() || isVideoFlavor }
    );

    companion object {
        /**
         * Refilled on each read of displayed with the tabs whose isDisplayed holds, in tab order;
         * displayedIndex is -1 for a tab not displayed.
         */
        private val DISPLAYED = ArrayList<BottomTab>()

        /**
         * Each read clears and refills one shared list and returns it. A list obtained earlier
         * therefore changes on the next read and reflects only the latest flags.
         */
        val displayed: List<BottomTab>
            get() = DISPLAYED.apply { clear(); values().filterTo(this) { it.isDisplayed() } }

        /**
         * The flavor checks come first and skip isDisplayed, so the background-remover flavor gets
         * IMAGES even when IMAGES is hidden. Otherwise the choice is HOME if shown, else CREATE,
         * else the first shown tab. first throws NoSuchElementException when no tab is shown.
         */
        fun pickDefaultTab()=
            if (isBackgroundRemoverFlavor) IMAGES else if (isVideoFlavor) VIDEOS else if (isPdfFlavor) PDFS else
                HOME.takeIf { it.isDisplayed() } ?: CREATE.takeIf { it.isDisplayed() } ?: values().first { it.isDisplayed() }

        fun applyTestKeys(bottomNavigation: AHBottomNavigation) {
            // index is the tab's position among displayed tabs, and the same number is used as the
            // view position in bottomNavigation.
            displayed.forEachIndexed { index, it ->
                val button = if (it == BRAND_ASSETS && !isLibraryUnlocked) {
                    when {
                        // Show a "sign in" button when in offline mode
                        isOfflineMode -> mainTabBar.button.signIn
                        // Otherwise show an "upgrade" button while the library is locked
                        else -> mainTabBar.button.upgrade
                    }
                } else
                    it.testKey

                button.set(bottomNavigation.getViewAtPosition(index))
            }
        }
    }

    val displayedIndex: Int
        get() = displayed.indexOf(this)
}
