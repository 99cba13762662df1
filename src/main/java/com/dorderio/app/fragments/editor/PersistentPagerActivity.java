/*
 * Keeps the last chosen tab of each pager across visits by saving its index in the user's
 * preferences under "prefsKeyLastTabFor_" plus getPagerName(). onPageSelected logs a switch,
 * passes the page on to the default pager handling and then saves the index. getInitialPage reads
 * that key back when the pager opens. Subclasses must supply getPagerName() and may override
 * getDefaultTab().
 */
package com.dorderio.app.fragments.editor;

import android.view.View;

import androidx.compose.runtime.internal.StabilityInferred;

import com.dorderio.app.utilities.Analytics;
import com.dorderio.app.utilities.CurrentUserKt;
import com.dorderio.core.activity.PagerActivity;
import com.dorderio.core.base.Pager;
import com.dorderio.core.base.Prefs;
import com.dorderio.core.util.HelpersKt;

import java.util.LinkedHashMap;

@StabilityInferred(parameters = 0)
public abstract class PersistentPagerActivity extends PagerActivity {
    /**
     * Maps view ids to views for findViewCached; a lookup that finds nothing is not stored, so it
     * is tried again on the next call.
     */
    public final LinkedHashMap viewCache5 = new LinkedHashMap<>();

    // Local state
    public int savedTab = getSelectedTab();

    /**
     * Tab to open by default
     */
    public int getDefaultTab() {
        return 0;
    }

    @Override
    public View findViewCached(int id) {
        LinkedHashMap viewCache = this.viewCache5;
        View view = (View) viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            if (view != null) {
                viewCache.put(id, view);
            }
        }
        return view;
    }

    @Override
    public int getInitialPage() {
        // With no saved index, savedTab 2 and a default of 0, page 2 opens.
        return CurrentUserKt.getUserPreferences().getInt("prefsKeyLastTabFor_" + this.getPagerName(), Math.max(savedTab, getDefaultTab()));
    }

    @Override
    public void scrollToPage(int i) {
        this.savedTab = i;
    }

    @Override
    public void onPageSelected(int i) {
        // The event is logged only when i differs from getSelectedPage() as read before
        // onPageChanged runs.
        if (i != this.getSelectedPage())
            Analytics.INSTANCE.logEventWithData("Switched " + this.getPagerName() + " tab", java.util.Collections.singletonMap("tab", HelpersKt.toLowerCaseUS(this.getScreens().get(i).getName())), true, true);
        Pager.DefaultImpls.onPageChanged(this, i);
        Prefs.putInt(CurrentUserKt.getUserPreferences(), "prefsKeyLastTabFor_" + this.getPagerName(), i);
    }

    public abstract String getPagerName();
}
