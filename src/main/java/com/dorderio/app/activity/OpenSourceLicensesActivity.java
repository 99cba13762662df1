/*
 * Shows the open source licenses screen, titled from the intent's title extra, and hands it all of
 * the intent's extras as its fragment arguments.
 */
package com.dorderio.app.activity;

import android.os.Bundle;

import androidx.compose.runtime.internal.StabilityInferred;

import com.dorderio.app.Screen;
import com.dorderio.core.activity.ContainerActivity;
import com.dorderio.core.fragment.ScreenFragment;

@StabilityInferred(parameters = 0)
public final class OpenSourceLicensesActivity extends ContainerActivity {
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setTitle(getIntent().getStringExtra("ABOUT_LIBRARIES_TITLE"));
        // There is no saved-state check here, so a new fragment is created and shown on every
        // onCreate, including after recreation.
        ScreenFragment create = Screen.OPEN_SOURCE_LICENSES.create();
        create.setArguments(getIntent().getExtras());
        ContainerActivity.showFragment(this, create);
    }
}
