/*
 * Shows the help center screen under a transparent toolbar, using its own layout. It puts the app
 * logo into the branding view when that view holds an ImageView with the logo id. The fragment is
 * created and attached only when there is no saved state.
 */
package com.dorderio.app.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.compose.runtime.internal.StabilityInferred;

import com.dorderio.app.Screen;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.core.activity.ContainerActivity;
import com.dorderio.core.fragment.ScreenFragment;
import com.dorderio.core.util.Logger2;
import com.dorderio.presentations.R;

@StabilityInferred(parameters = 0)
public final class HelpCenterActivity extends ContainerActivity {
    @Override
    public final ToolbarMode getToolbarMode() {
        return ToolbarMode.TRANSPARENT_TOOLBAR;
    }

    @Override
    public final int getLayoutRes() {
        return R.layout.activity_help_center;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // brandingView can be null, and the whole logo step is then skipped.
        View view = this.brandingView;
        if (view != null) {
            View findViewById = view.findViewById(R.id.ivAppLogo);
            // A view with that id that is not an ImageView is treated like a missing one, so the
            // cast below cannot fail and no logo is set.
            if (!(findViewById instanceof ImageView)) {
                findViewById = null;
            }
            ImageView imageView = (ImageView) findViewById;
            if (imageView != null) {
                UsageKt.showCompanyLogo(imageView, true, null, R.drawable.app_logo, null);
            }
        }
        // On recreation the restored fragment is kept and no second one is added.
        if (bundle == null) {
            ScreenFragment create = Screen.HELP_CENTER.create();
            Logger2.setTextArgument(create, text);
            ContainerActivity.showFragment(this, create);
        }
    }
}
