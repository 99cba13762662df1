/*
 * Hosts one ScreenFragment at a time in the container view and picks its layout from toolbarMode.
 * screenFragment tracks the current screen: it is set by showScreen, recomputed on back stack
 * changes, and read back from the fragment manager when the activity is recreated. On first
 * creation, the intent's "extra_screen" index selects from Config.screens, and an optional "item"
 * bundle becomes the fragment's arguments. The companion extensions open later screens with the
 * OPEN transition on the back stack, but show the first screen plainly.
 */
package com.dorderio.core.activity

import android.annotation.SuppressLint
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.dorderio.app.Screen
import com.dorderio.core.base.Config
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.getLastScreen
import com.dorderio.core.util.isActive
import com.dorderio.core.R.id as Id
import com.dorderio.core.R.layout as Layout

@SuppressLint("Registered")
open class ContainerActivity : ToolbarActivity() {

    enum class ToolbarMode {
        NO_TOOLBAR,
        TOOLBAR,
        TRANSPARENT_TOOLBAR,
        SCROLLING_TOOLBAR
    }

    /**
     * Subclasses override this to choose a layout; the default is TOOLBAR.
     */
    open val toolbarMode
        get() = ToolbarMode.TOOLBAR

    final override val currentScreen: ScreenFragment?
        get() = screenFragment

    /**
     * The when must cover every mode, so adding a mode needs a layout branch here.
     */
    override val layoutRes: Int
        get() = when(toolbarMode) {
            ToolbarMode.NO_TOOLBAR -> Layout.activity_container_no_toolbar
            ToolbarMode.TOOLBAR -> Layout.activity_container_toolbar
            ToolbarMode.TRANSPARENT_TOOLBAR -> Layout.activity_container_transparent_toolbar
            ToolbarMode.SCROLLING_TOOLBAR -> Layout.activity_container_scrolling_toolbar
        }

    private var screenFragment: ScreenFragment? = null

    final override fun showScreen(transition: Transition?, wasShowing: Boolean, screen: ScreenFragment, addToBackStack: Boolean, upIcon: Int, fadeIn: Boolean) {
        // Set before delegating, so currentScreen already reports the new screen during the super
        // call.
        screenFragment = screen
        super.showScreen(transition, wasShowing, screen, addToBackStack, upIcon, fadeIn)
    }

    override fun onBackStackChanged() {
        // Recomputed from the fragment manager's active screens, so currentScreen follows pops
        // from Back.
        screenFragment = supportFragmentManager.getLastScreen(Fragment::isActive)
        super.onBackStackChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        text?.takeIf { it.isNotEmpty() }?.let(::setTitle)

        when {
            // After recreation the fragment manager restores the fragments itself, so only the
            // field is restored and nothing is shown again.
            savedInstanceState != null -> screenFragment = supportFragmentManager.getLastScreen()
            else -> {
                val screenFragment = getIntent().run {
                    // A missing extra gives -1, and getOrNull then yields null, so no screen is
                    // shown; an index past the end behaves the same.
                    Config.screens.getOrNull(getIntExtra("extra_screen", -1))?.create()?.apply {
                        if (hasExtra("item"))
                            arguments = getBundleExtra("item")
                    }
                }

                // The local shadows the field, which is still null here, so showFragment shows
                // this first screen without animation or back stack.
                if (screenFragment != null)
                    showFragment(screenFragment)
            }
        }
    }

    companion object {
        @JvmStatic
        fun ContainerActivity.showScreen(screen: Screen) {
            val screen2 = screen.create()
            // For the first screen, anim is null and addToBackStack is false; once a screen is
            // showing, it uses OPEN and true.
            showScreen(screen2, Id.container, anim = if (screenFragment == null) null else Transition.OPEN, addToBackStack = screenFragment != null)
        }

        @JvmStatic
        fun ContainerActivity.showFragment(screen: ScreenFragment) {
            showScreen(screen, Id.container, anim = if (screenFragment == null) null else Transition.OPEN, addToBackStack = screenFragment != null)
        }
    }
}
