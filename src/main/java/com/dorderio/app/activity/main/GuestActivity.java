/*
 * Opens the create screen in a search-capable container with its own guest layout and reports that
 * the main screen is not shown. App bar inset padding is applied in onCreateFromBundle, and the
 * create screen is shown only on a fresh start.
 */
package com.dorderio.app.activity.main;

import android.os.Bundle;

import androidx.compose.runtime.internal.StabilityInferred;

import com.dorderio.app.Screen;
import com.dorderio.core.activity.ContainerActivity;
import com.dorderio.core.activity.SearchContainerActivity;
import com.dorderio.core.base.EnvironmentKt;
import com.dorderio.presentations.R;
import com.google.android.material.appbar.AppBarLayout;

@StabilityInferred(parameters = 0)
public final class GuestActivity extends SearchContainerActivity {
    @Override
    public final int getLayoutRes() {
        return R.layout.activity_guest;
    }

    @Override
    public final boolean isMainScreenShown() {
        return false;
    }

    @Override
    public final void onCreateFromBundle(Bundle bundle) {
        // When the layout has no app bar, no inset padding is applied.
        AppBarLayout appBarLayout = this.appBarLayout;
        if (appBarLayout != null) {
            EnvironmentKt.setWindowInsetPaddingSimple(appBarLayout, false);
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Only a fresh start adds the screen, and a restored activity keeps its existing one.
        if (bundle == null) {
            ContainerActivity.showScreen(this, Screen.CREATE);
        }
    }
}
