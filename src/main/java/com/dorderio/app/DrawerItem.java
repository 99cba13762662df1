/*
 * Defines the entries of the app's navigation drawer. Each entry carries a title string resource,
 * flags for the upgrade carousel, the scroll container and root status, and an optional test key.
 * Static helpers pick the flavor's projects entry and map bottom tabs to entries by constant name.
 * Each entry finds its menu item and pager screen by its own name at call time, so constant names
 * must match the menu id resources and the configured screen names. Intents created for an entry
 * carry its ordinal, so reordering the constants changes the number those intents hold.
 */
package com.dorderio.app;

import android.content.Intent;
import android.view.MenuItem;

import com.dorderio.app.utilities.DrawerChecksKt;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.app.utilities.test.TestKey;
import com.dorderio.app.utilities.test.mainNavigationHeader;
import com.dorderio.core.base.Config;
import com.dorderio.core.util.HelpersKt;
import com.dorderio.presentations.R;
import com.google.android.material.navigation.NavigationView;

import com.dorderio.core.base.ContextUtils;
import com.dorderio.core.base.DrawerItemSpec;
import com.dorderio.core.base.PagerScreen;

import com.dorderio.app.utilities.FacebookKt;

import java.util.NoSuchElementException;
import java.util.Objects;

public enum DrawerItem implements DrawerItemSpec {
    /**
     * PDFS, VIDEOS and PROJECTS each pin their screen to Screen.USER_PROJECTS instead of looking a
     * screen up by name.
     */
    PDFS(R.string.my_pdfs) {
        private final Screen screen = Screen.USER_PROJECTS;

        @Override
        public Screen getScreen() {
            return screen;
        }
    },
    IMPORT_PDF(R.string.plus_pdf),
    CONVERT(R.string.convert),
    VIDEOS(R.string.my_videos) {
        private final Screen screen = Screen.USER_PROJECTS;

        @Override
        public Screen getScreen() {
            return screen;
        }
    },
    /**
     * The carousel flag is computed once, when the enum class is initialized, and the
     * three-argument constructor reuses it as the scroll container flag. An upgrade made later in
     * the same process does not change it.
     */
    PROJECTS(R.string.my_projects, true, DrawerChecksKt.canUpgrade() && !DrawerChecksKt.hasUpgraded()) {
        private final Screen screen = Screen.USER_PROJECTS;

        @Override
        public Screen getScreen() {
            return screen;
        }
    },
    CREATE(R.string.templates),
    IMAGES(R.string.images),
    SCHEDULE(R.string.my_posts),
    BRAND_ASSETS(R.string.my_assets) {
        // The short-title check runs again on every call, unlike the fixed titleId that the other
        // entries return.
        @Override
        public int getTitleId() {
            return DrawerChecksKt.usesShortAssetsTitle() ? R.string.assets : super.getTitleId();
        }
    },
    QUICK_BOOKS(R.string.quick_books),
    MORE(R.string.more),
    /**
     * Entries built with a test key use the two-argument constructor, which makes them non-root
     * with both flags off. Entries built from a title alone are root with both flags off.
     */
    SETTINGS(R.string.settings, mainNavigationHeader.button.settings.INSTANCE),
    REPORT_ISSUE(R.string.report_an_issue, mainNavigationHeader.button.reportIssue.INSTANCE),
    REQUEST_FEATURE(R.string.request_a_feature, mainNavigationHeader.button.requestFeature.INSTANCE),
    RATE(R.string.rate_s, mainNavigationHeader.button.rateApp.INSTANCE),
    TERMS(R.string.terms_of_service, mainNavigationHeader.button.terms.INSTANCE),
    PRIVACY(R.string.privacy_policy, mainNavigationHeader.button.privacy.INSTANCE);

    /** The projects entry of this build's flavor: PDFs, videos, or designs. */
    public static final DrawerItem APP_SPECIFIC_PROJECTS =
            UsageKt.isPdfFlavor() ? PDFS : UsageKt.isVideoFlavor() ? VIDEOS : PROJECTS;

    /**
     * The entry of the main screen's default tab (MainActivity.defaultItem): the entry of
     * BottomTab.pickDefaultTab(), else that of the first displayed tab that has one.
     */
    public static DrawerItem defaultItem() {
        // Tabs and entries are paired by constant name through ofTab, so a default tab with no
        // entry of the same name gives null here and falls through to the scan.
        DrawerItem item = ofTab(BottomTab.Companion.pickDefaultTab());
        if (item != null) return item;
        for (BottomTab tab : BottomTab.values()) {
            // Tabs are tried in declaration order. The first tab whose isDisplayed check returns
            // true and that has a same-named entry wins.
            item = tab.isDisplayed().invoke() ? ofTab(tab) : null;
            if (item != null) return item;
        }
        throw new NoSuchElementException("No displayed tab has a drawer entry.");
    }

    /** The entry named like [tab], or null. */
    public static DrawerItem ofTab(BottomTab tab) {
        // Linear scan over every constant, comparing names exactly. A tab named unlike every entry
        // gives null.
        for (DrawerItem item : values())
            if (item.name().equals(tab.name())) return item;
        return null;
    }

    /** The entry that lists the user's designs. */
    public static DrawerItem designsItem() {
        return APP_SPECIFIC_PROJECTS;
    }

    /** The entry a file opened for viewing lands in: the flavor's projects list. */
    public static DrawerItem viewingItem() {
        return APP_SPECIFIC_PROJECTS;
    }

    /**
     * The entry's list shows ads among its items (Projects' adOffset): the user's projects list of
     * this build's flavor. GUESS: the only entry whose list holds ad rows.
     */
    public boolean hasListAds() {
        // Identity comparison works because enum constants are singletons. Which constant passes
        // depends on the flavor checks made when APP_SPECIFIC_PROJECTS was initialized.
        return this == APP_SPECIFIC_PROJECTS;
    }

    private final int titleId;

    public final boolean getShowUpgradeCarousel() {
        return showUpgradeCarousel;
    }

    public final boolean getShowScrollContainer() {
        return showScrollContainer;
    }

    public final TestKey getTestKey() {
        return testKey;
    }

    @Override
    public boolean isRoot() {
        return isRoot;
    }

    private final boolean showUpgradeCarousel;
    private final boolean showScrollContainer;
    private final boolean isRoot;
    private final TestKey testKey;

    /**
     * Full constructor. The shorter constructors below fill in defaults by chaining to it.
     */
    DrawerItem(int titleId, boolean isRoot, boolean showUpgradeCarousel, boolean showScrollContainer, TestKey testKey) {
        this.titleId = titleId;
        this.isRoot = isRoot;
        this.showUpgradeCarousel = showUpgradeCarousel;
        this.showScrollContainer = showScrollContainer;
        this.testKey = testKey;
    }

    DrawerItem(int titleId, boolean isRoot, boolean showUpgradeCarousel, boolean showScrollContainer) {
        this(titleId, isRoot, showUpgradeCarousel, showScrollContainer, null);
    }

    DrawerItem(int titleId, boolean isRoot, boolean showUpgradeCarousel) {
        this(titleId, isRoot, showUpgradeCarousel, showUpgradeCarousel);
    }

    DrawerItem(int titleId, boolean isRoot) {
        this(titleId, isRoot, false);
    }

    DrawerItem(int titleId, TestKey testKey) {
        this(titleId, false, false, false, testKey);
    }

    DrawerItem(int titleId) {
        this(titleId, true);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public Intent createIntent() {
        // The index is the ordinal, so adding or reordering constants changes the value stored
        // under this extra.
        return new Intent().putExtra("extra_drawer_item", getIndex());
    }

    @Override
    public int getTitleId() {
        return titleId;
    }

    @Override
    public MenuItem findMenuItem(NavigationView drawer) {
        return drawer.getMenu().findItem(getMenuItemId());
    }

    @Override
    public int getMenuItemId() {
        // Converts the constant name through resourceName and looks it up as an id resource on
        // each call. findMenuItem uses the result to locate the drawer's menu item.
        return ContextUtils.resourceId(HelpersKt.resourceName(getName()), "id", null, 2);
    }

    @Override
    public String getName() {
        return name();
    }

    @Override
    public PagerScreen getScreen() {
        // The single configured screen with the same name
        PagerScreen match = null;
        boolean found = false;
        // Scans every configured screen so that duplicates are caught. A second match throws
        // IllegalArgumentException, and no match throws NoSuchElementException.
        for (PagerScreen screen : Config.INSTANCE.getScreens()) {
            if (Objects.equals(screen.getName(), getName())) {
                if (found) {
                    throw new IllegalArgumentException("Array contains more than one matching element.");
                }
                match = screen;
                found = true;
            }
        }
        if (!found) {
            throw new NoSuchElementException("Array contains no element matching the predicate.");
        }
        return match;
    }

    @Override
    public int getIndex() {
        return ordinal();
    }

    @Override
    public String getKey() {
        return FacebookKt.keyOf(this);
    }
}
