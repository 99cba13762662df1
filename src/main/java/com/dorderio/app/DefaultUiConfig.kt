package com.dorderio.app

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.dorderio.app.utilities.SessionListener
import com.dorderio.app.utilities.registerWithEventBus
import com.dorderio.core.base.Config
import com.dorderio.core.fragment.ScreenFragment
import de.greenrobot.event.EventBus

/**
 * The app's fragment listener: a screen fragment that comes into view is reported to the session
 * listener as the current screen (its limited-offer triggers match screen names).
 */
class DefaultUiConfig : Config.FragmentListener {

    private fun onScreenShown(fragment: Fragment) {
        val screen = fragment as? ScreenFragment ?: return
        if (!screen.userVisible) return
        val name = screen.screenName ?: return
        (Config.activityListener as? SessionListener)?.onScreenChanged(fragment.activity, name)
    }

    override fun onFragmentResumed(fragment: Fragment) = onScreenShown(fragment)

    override fun onFragmentVisibilityChanged(fragment: Fragment) = onScreenShown(fragment)

    override fun onFragmentPreCreated(fragment: Fragment) = Unit
    /** A screen fragment hears the app's events (its onEventMainThread handlers) from its creation to its destruction. */
    override fun onFragmentCreated(fragment: Fragment) = fragment.registerWithEventBus()
    override fun onFragmentViewCreated(fragment: Fragment) = Unit
    override fun onFragmentStarted(fragment: Fragment) = Unit
    override fun onFragmentPaused(fragment: Fragment) = Unit
    override fun onFragmentStopped(fragment: Fragment) = Unit
    override fun onFragmentViewDestroyed(fragment: Fragment) = Unit
    override fun onFragmentDestroyed(fragment: Fragment) {
        if (EventBus.getDefault().isRegistered(fragment))
            EventBus.getDefault().unregister(fragment)
    }
    override fun onFragmentAttached(fragment: Fragment) = Unit
    override fun onFragmentDetached(fragment: Fragment) = Unit
    override fun onFragmentActivityCreated(fragment: Fragment, savedInstanceState: Bundle?) = Unit
    override fun onFragmentHidden(fragment: Fragment) = Unit
}
