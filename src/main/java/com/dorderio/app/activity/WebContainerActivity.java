/*
 * Hosts the web screen under a transparent toolbar with no title and a black icon tint. The app
 * bar gets window-inset padding, or the toolbar does when there is no app bar. The web fragment is
 * created only when there is no saved state. The class is not final, so subclasses inherit all of
 * this setup.
 */
package com.dorderio.app.activity;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.compose.runtime.internal.StabilityInferred;

import com.dorderio.app.Screen;
import com.dorderio.core.activity.ContainerActivity;
import com.dorderio.core.base.EnvironmentKt;
import com.dorderio.core.fragment.ScreenFragment;
import com.dorderio.core.util.Logger2;

@StabilityInferred(parameters = 0)
public class WebContainerActivity extends ContainerActivity {
    @Override
    public final ToolbarMode getToolbarMode() {
        return ToolbarMode.TRANSPARENT_TOOLBAR;
    }

    @Override
    public final int getIconTint() {
        // -16777216 is 0xFF000000, which as an ARGB colour int is opaque black.
        return -16777216;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setTitle((CharSequence) null);
        // This falls back to the toolbar when there is no app bar layout. If both are null, the
        // inset padding is skipped.
        ViewGroup viewGroup = this.appBarLayout;
        if (viewGroup == null) {
            viewGroup = toolbar;
        }
        if (viewGroup != null) {
            EnvironmentKt.setWindowInsetPaddingSimple(viewGroup, true);
        }
        if (bundle == null) {
            ScreenFragment create = Screen.WEB.create();
            Logger2.setTextArgument(create, text);
            ContainerActivity.showFragment(this, create);
        }
    }
}
