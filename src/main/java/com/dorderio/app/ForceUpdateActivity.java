/*
 * Shows a blocking update screen. It fills in a description that names the app's full name and
 * wires an update button, and a back press ends the process instead of returning to earlier
 * screens. Views are fetched through a per-activity cache, so later lookups of the same id skip
 * findViewById.
 */
package com.dorderio.app;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.compose.runtime.internal.StabilityInferred;

import com.dorderio.app.utilities.UsageKt;
import com.dorderio.core.activity.ToolbarActivity;
import com.dorderio.core.base.StringsKt;
import com.dorderio.core.view.Button;
import com.dorderio.core.view.TextView;

import java.util.LinkedHashMap;

@StabilityInferred(parameters = 0)
public final class ForceUpdateActivity extends ToolbarActivity {
    @Override
    public final int getLayoutRes() {
        return com.dorderio.presentations.R.layout.activity_force_update;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The update_text_s format string takes one argument, which is filled with the full app
        // name.
        super.onCreate(savedInstanceState);
        ((TextView) findViewCached(R.id.tvDescription)).setText(StringsKt.getFormattedString(com.dorderio.presentations.R.string.update_text_s, new Object[]{getString(com.dorderio.presentations.R.string.app_name_full)}));

        ((Button) findViewCached(R.id.bUpdate)).setOnClickListener(new ForceUpdateClickListener(this, 2));

        // The PDF and video flavors hide the logo image and show the app name as text instead.
        if (UsageKt.isPdfFlavor() || UsageKt.isVideoFlavor()) {
            ((ImageView) findViewCached(R.id.ivAppLogo)).setVisibility(View.GONE);
            ((TextView) findViewCached(R.id.tvAppName)).setVisibility(View.VISIBLE);
        }
    }

    @Override
    @SuppressLint("MissingSuperCall")
    public final boolean handleBackPress() {
        // System.exit stops the process, so the user cannot back out of this screen into the app;
        // in practice the return below is never reached.
        System.exit(0);
        return true;
    }

    public final LinkedHashMap viewCache = new LinkedHashMap();

    public final View findViewCached(int id) {
        LinkedHashMap map = viewCache;

        View view = (View)map.get(id);

        // Only views that are found get cached; an id with no view is looked up again on every
        // call and yields null.
        if (view == null) {
            view = findViewById(id);
            if (view != null)
                map.put(id, view);
            else
                view = null;
        }

        return view;
    }
}
