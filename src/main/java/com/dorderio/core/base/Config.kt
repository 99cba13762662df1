package com.dorderio.core.base

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.util.BusEvent
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

object Config {
    const val version = 204

    interface ActivityListener {
        fun onEvent(event: BusEvent, activity: Activity)
        fun onSessionStart(activity: Activity, fromBackground: Boolean = false, shortSessionDone: Boolean = false)
        fun onSessionStop(context: Context, activityHash: Int, inBackground: Boolean)
        fun onScreenChanged(activity: Activity?, name: String)
    }

    /**
     * Stays null until the app assigns it; every call site uses ?. so nothing is reported before
     * then.
     */
    var activityListener: ActivityListener? = null

    /**
     * Starts a session for a screen entered with "argStartSession" (a sign-in or redirect landing), as
     * MainActivity does: through the activity listener; null while none is set.
     */
    val sessionHandler: SessionHandler? get() = activityListener?.let { SessionHandler(it) }

    class SessionHandler(private val listener: ActivityListener) {
        /** [autoEnter] ("argAutoEnter") is accepted as the screens pass it; the session start itself is the same. */
        fun startSession(activity: Activity, autoEnter: Boolean = false) = listener.onSessionStart(activity)
    }

    interface FragmentListener {
        fun onFragmentPreCreated(fragment: Fragment)
        fun onFragmentCreated(fragment: Fragment)
        fun onFragmentViewCreated(fragment: Fragment)
        fun onFragmentStarted(fragment: Fragment)
        fun onFragmentResumed(fragment: Fragment)
        fun onFragmentPaused(fragment: Fragment)
        fun onFragmentStopped(fragment: Fragment)
        fun onFragmentViewDestroyed(fragment: Fragment)
        fun onFragmentDestroyed(fragment: Fragment)
        fun onFragmentAttached(fragment: Fragment)
        fun onFragmentDetached(fragment: Fragment)
        fun onFragmentActivityCreated(fragment: Fragment, savedInstanceState: Bundle?)
        fun onFragmentVisibilityChanged(fragment: Fragment)
        fun onFragmentHidden(fragment: Fragment)

        // Steps only ScreenFragment reports; a listener that does not follow them keeps these.
        fun onFragmentInitScreen(fragment: Fragment) = Unit
        fun onFragmentViewStateRestored(fragment: Fragment) = Unit
        fun onFragmentSaveInstanceState(fragment: Fragment, outState: Bundle) = Unit
    }

    var fragmentListener: FragmentListener? = null

    /** Told when a list screen becomes visible to the user. */
    interface RecyclerCallbacks {
        fun onRecyclerVisible(recycler: Recycler<*>)
    }

    var recyclerCallbacks: RecyclerCallbacks? = null
    /**
     * Default empty array, so code that iterates it does nothing until it is assigned.
     */
    var screens: Array<PagerScreen> = emptyArray()

    interface LocaleProvider {
        val locale: Locale
        fun attachLocale(context: Context): Context
        fun applyLocale(context: Context)
        fun refreshLocale(context: Context)
        fun overrideContext(context: Context): Context
    }

    var localeProvider: LocaleProvider? = null

    interface PreferenceTracker {
        fun recordTime(time: Long, key: String)
        fun getTimestamp(key: String): Long
        fun onRecyclerAttached(recycler: Recycler<*>)
        fun onRecyclerDetached(recycler: Recycler<*>)
        fun getDuration(prefsKey: String): Long
    }

    var preferenceTracker: PreferenceTracker? = null

    /** The tracker ([preferenceTracker]) whose load times and durations tell when the generated templates' cache is stale. */
    val generatedTemplatesCacheTracker: PreferenceTracker? get() = preferenceTracker

    /** Numbers kept under a list's data key across launches (the templates API version a list was loaded from). */
    interface Storage {
        fun putLong(value: Long, key: String)
        fun getLong(key: String): Long
    }

    /** The app's preferences file, unless the app assigns another store. */
    var storage: Storage? = object : Storage {
        override fun putLong(value: Long, key: String) {
            getPrefs(null).putLong(key, value)
        }

        override fun getLong(key: String): Long = getPrefs(null).getLong(key, 0L)
    }

    interface ViewListener {
        fun setViewVisible(view: View, visible: Boolean)
    }

    var viewListener: ViewListener? = null
    var drawerItems: Array<DrawerItemSpec> = emptyArray()

    var iconTintColorAttr: Int? = null
    var progressDrawableRes = 0
    private var currentCustomAccentColor: Int? = null
    /** The custom accent colour in effect (see setCustomAccentColor). */
    val customAccentColor: Int? get() = currentCustomAccentColor
    /** The custom accent colour in effect, null for none: the value customColorAdjusted adjusts (set with setCustomAccentColor). */
    val whitelabelAccent: Int? get() = currentCustomAccentColor
    var quaternaryColorAttr = 0
    /**
     * Returns an empty string until the app assigns a provider, so callers should not rely on the
     * default.
     */
    var showcasePrefsProvider: () -> String = { "" }

    /**
     * Clears customColorAdjustedCache so that values cached under the previous custom accent colour are read again.
     */
    fun setCustomAccentColor(color: Int?) {
        currentCustomAccentColor = color
        customColorAdjustedCache.clear()
    }

    /**
     * Shared across threads, so it uses a concurrent map; it is emptied whenever the custom accent colour
     * changes.
     */
    val customColorAdjustedCache = ConcurrentHashMap<Int, Int>()
}
