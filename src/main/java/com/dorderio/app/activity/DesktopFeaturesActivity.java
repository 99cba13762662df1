/*
 * Logs an analytics event recording why the desktop features screen was opened, then shows that
 * screen inside a skippable container.
 */
package com.dorderio.app.activity;

import android.os.Bundle;

import androidx.compose.runtime.internal.StabilityInferred;

import com.dorderio.app.Screen;
import com.dorderio.app.utilities.Analytics;
import com.dorderio.core.activity.ContainerActivity;

@StabilityInferred(parameters = 0)
public final class DesktopFeaturesActivity extends SkippableContainerActivity {
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Both steps run only on first creation, so a configuration change neither logs the event
        // again nor stacks a second screen.
        if (bundle == null) {
            Analytics analytics = Analytics.INSTANCE;
            String stringExtra = getIntent().getStringExtra("argReason");
            // A missing reason extra is logged as "unknown", so the event always carries a reason
            // value.
            if (stringExtra == null) {
                stringExtra = "unknown";
            }
            // Tracks why the desktop features screen was opened
            analytics.logEventWithData("Access desktop feature", java.util.Collections.singletonMap("reason", stringExtra), true, true);
            ContainerActivity.showScreen(this, Screen.DESKTOP_FEATURES);
        }
    }
}
