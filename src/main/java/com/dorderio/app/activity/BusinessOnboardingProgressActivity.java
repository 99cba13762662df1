/*
 * Hosts the business onboarding progress screen in a container with no toolbar. It copies the
 * company id and the customization workspace from the launching intent into the fragment's
 * arguments. The fragment is built only when there is no saved state.
 */
package com.dorderio.app.activity;

import android.os.Bundle;

import androidx.compose.runtime.internal.StabilityInferred;

import com.dorderio.app.Screen;
import com.dorderio.core.activity.ContainerActivity;
import com.dorderio.core.fragment.ScreenFragment;

import kotlin.Pair;
import com.dorderio.core.util.ColorUtils2;

@StabilityInferred(parameters = 0)
public final class BusinessOnboardingProgressActivity extends ContainerActivity {
    public final ToolbarMode toolbarMode = ToolbarMode.NO_TOOLBAR;

    @Override
    public final ToolbarMode getToolbarMode() {
        return this.toolbarMode;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // A missing extra yields -1, which is passed on unchanged, so the screen always gets a
        // company id argument even when none was sent.
        long longExtra = getIntent().getLongExtra("argCompanyId", -1);
        // This is null when the extra is absent, and the null is forwarded as the argument value.
        String workspaceForCustomization = getIntent().getStringExtra("argOnboardingWorkspaceForCustomization");
        // A non-null bundle means the activity is being restored, so no second fragment is added
        // on top of the restored one.
        if (bundle == null) {
            ScreenFragment create = Screen.BUSINESS_ONBOARDING_PROGRESS.create();
            ColorUtils2.setArgs(create, new Pair("argCompanyId", Long.valueOf(longExtra)), new Pair("argOnboardingWorkspaceForCustomization", workspaceForCustomization));
            ContainerActivity.showFragment(this, create);
        }
    }
}
