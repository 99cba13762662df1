/*
 * Shows the update workspace screen in a container without a toolbar. The screen is added only on
 * a fresh start, so recreation does not show it twice.
 */
package com.dorderio.app.activity;

import android.os.Bundle;

import androidx.compose.runtime.internal.StabilityInferred;

import com.dorderio.app.Screen;
import com.dorderio.core.activity.ContainerActivity;

@StabilityInferred(parameters = 0)
public final class UpdateWorkspaceActivity extends ContainerActivity {
    public final ToolbarMode toolbarMode = ToolbarMode.NO_TOOLBAR;

    @Override
    public final ToolbarMode getToolbarMode() {
        return this.toolbarMode;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // A non-null bundle means the activity is being restored, and the existing screen is
        // reused.
        if (bundle == null) {
            ContainerActivity.showScreen(this, Screen.UPDATE_WORKSPACE);
        }
    }
}
