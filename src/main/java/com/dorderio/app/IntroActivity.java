package com.dorderio.app;

import android.content.Intent;
import android.view.View;
import android.widget.ScrollView;

import androidx.compose.runtime.internal.StabilityInferred;

import org.jetbrains.anko.internals.AnkoInternals;

import com.dorderio.app.activity.AccountSetupActivity;
import com.dorderio.app.utilities.Analytics;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.core.activity.TourActivity;
import com.dorderio.core.base.Pager;
import com.dorderio.core.base.Prefs;

import java.util.LinkedHashMap;

import kotlin.Pair;

@StabilityInferred(parameters = 0)
public final class IntroActivity extends TourActivity {
    @Override
    public final int getLayoutRes() {
        return com.dorderio.presentations.R.layout.activity_intro;
    }

    @Override
    public final int getDoneLabel() {
        return com.dorderio.presentations.R.string.get_started;
    }

    @Override
    public final boolean isSkipDisabled() {
        return UsageKt.isPdfFlavor();
    }

    @Override
    public final boolean getHasExtraLastPage() {
        return UsageKt.isPdfFlavor();
    }

    @Override
    public final void onTourFinished() {
        completed = true;
        Analytics.INSTANCE.logEvent("Completed intro", true, true);
    }

    @Override
    public final void onPagesReset() {
        // i runs from 1 to 4, so four identical TOUR_INTRO pages are added.
        for (int i = 1; i < 5; i++) {
            addPage(Screen.TOUR_INTRO, "", 0, 0, null, -1);
        }
    }

    @Override
    public final void refreshPager(boolean includeEndPages, boolean setAdapter) {
        Pager.DefaultImpls.refreshPager(this, includeEndPages, setAdapter);

        // The view is checked by type because the layout may not hold a ScrollView; when it does,
        // it is scrolled to the bottom after each refresh.
        View scrollView = findViewById(com.dorderio.presentations.R.id.scrollView);
        if(scrollView instanceof ScrollView) {
            ((ScrollView) scrollView).fullScroll(View.FOCUS_DOWN);
        }
    }

    @Override
    public final void finish() {
        // first_run is cleared on every finish, whether or not the tour was completed.
        Prefs.Companion.set(Prefs.Companion.getPrefs(null), "first_run", false, null);

        // completed is set only in onTourFinished, so leaving the intro early logs a dismissal
        // instead.
        if (!completed)
            Analytics.INSTANCE.logEvent("Dismissed intro", true, true);

        // The skip-setup flag is set before setup starts, so this branch runs at most once; any
        // later finish falls through to super.finish.
        if (UsageKt.isPdfFlavor() && !Prefs.Companion.getPrefs(null).getBoolean("prefsKeySkipSetup", false)) {
            Prefs.Companion.set(Prefs.Companion.getPrefs(null), "prefsKeySkipSetup", true, null);
            AnkoInternals.internalStartActivityForResult(this, AccountSetupActivity.class, 1121, new Pair[0]);
        } else {
            super.finish();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1121) {
            // Calls super.finish directly, skipping this class's finish, so setup is not started a
            // second time.
            super.finish();
        }
    }

    @Override
    public final void onPageSelected(int page) {
        super.onPageSelected(page);

        boolean extraLastPage = UsageKt.isPdfFlavor();
        // With the extra page, five pages give introPages 4 and lastIntroPage 3; without it, all
        // pages count as intro pages.
        int introPages = extraLastPage ? getPages().size() - 1 : getPages().size();

        // Pages are logged one-based, so page 0 logs "Viewing intro 1"; the extra last page is
        // never logged.
        if (!extraLastPage || page < introPages)
            Analytics.INSTANCE.logEvent("Viewing intro " + (page + 1), true, true);

        if (!UsageKt.isPdfFlavor())
            return;

        int lastIntroPage = introPages - 1;

        // This method leaves the buttons unchanged on the extra page.
        if (page > lastIntroPage)
            return;

        // In the five-page example, page 3 shows skip and hides next, so the user leaves the intro
        // through skip, while earlier pages show only next. In landscape the hidden button is GONE
        // instead of INVISIBLE, which frees its space.
        if (page == lastIntroPage) {
            View view = getSkipButton();
            if(view != null) view.setVisibility(View.VISIBLE);

            view = getNextButton();
            if(view != null) view.setVisibility(isLandscape() ? View.GONE : View.INVISIBLE);
        } else {
            View view = getSkipButton();
            if(view != null) view.setVisibility(isLandscape() ? View.GONE : View.INVISIBLE);

            view = getNextButton();
            if(view != null) view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Written by onTourFinished and read by finish.
     */
    public boolean completed;
    public final LinkedHashMap viewCache3 = new LinkedHashMap();

    /**
     * Caches found views by id; a missing id is looked up again on every call and returns null.
     */
    @Override
    public final View findViewCached(int id) {
        LinkedHashMap viewCache = this.viewCache3;
        View view = (View) viewCache.get(id);

        if (view == null) {
            view = findViewById(id);

            if (view != null) {
                viewCache.put(id, view);
            } else {
                view = null;
            }
        }

        return view;
    }
}
