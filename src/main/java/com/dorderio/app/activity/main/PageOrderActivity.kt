/*
 * Hosts the page-order screen full screen with no toolbar. onCreate reads the project from the
 * launching intent to set the title, then, on a fresh start only, creates the PAGE_ORDER screen
 * fragment and hands it the intent's extras unchanged. onCreateOptionsMenu registers the
 * fullscreen menu item with the pageOrder test key once the base menu handling has run.
 */
package com.dorderio.app.activity.main

import android.os.Bundle
import android.view.Menu
import com.dorderio.app.Screen
import com.dorderio.app.utilities.getProjectFromIntent
import com.dorderio.app.utilities.test.pageOrder
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.base.setWindowInsetPaddingSimple
import com.dorderio.core.util.log
import com.dorderio.presentations.R
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class PageOrderActivity : Hilt_PageOrderActivity() {
    override val menuRes get() = R.menu.fullscreen
    override val toolbarMode get() = ToolbarMode.NO_TOOLBAR

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        log("PageOrder onCreate")

        val intent = intent
        val project = intent.getProjectFromIntent()
        setTitle(project?.title)

        appBarLayout?.setWindowInsetPaddingSimple(true)

        // On recreation the fragment manager restores the fragment that was already shown, so
        // adding one here again would put a second copy on top.
        if (savedInstanceState == null) {
            showFragment(Screen.PAGE_ORDER.create().apply {
                arguments = intent.extras
            })
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return super.onCreateOptionsMenu(menu).also {
            pageOrder.button.fullscreen.set(menu.findItem(R.id.fullscreen))
        }
    }
}
