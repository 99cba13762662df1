/*
 * Wraps an existing AppCompatDelegate and forwards each method it overrides to that delegate
 * unchanged. The one exception is attachBaseContext2, which puts the app's locale onto the context
 * the wrapped delegate returns. The wrapper keeps no state besides [delegate], so action bar,
 * content view, night mode and lifecycle state all live in the wrapped delegate. The activity's
 * calls reach that delegate in the same order the activity makes them.
 */
package androidx.appcompat.app

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.util.AttributeSet
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.window.OnBackInvokedDispatcher
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.Toolbar
import com.dorderio.core.base.Config

/**
 * The app's own AppCompatDelegate (ToolbarActivity.getDelegate): it hands every call to the
 * activity's default [delegate], and gives the base context the app's locale
 * (Config.localeProvider) when the activity attaches it. It lives in this package because
 * AppCompatDelegate can only be extended from here.
 */
class BaseContextWrappingDelegate(private val delegate: AppCompatDelegate) : AppCompatDelegate() {

    /**
     * The context returned here becomes the activity's base context, so whatever the locale
     * provider returns is the context the activity works with from then on.
     */
    override fun attachBaseContext2(context: Context): Context {
        // The wrapped delegate runs first (AppCompat applies its own configuration overrides, such
        // as night mode, in this call), and the locale is then wrapped around its result, so the
        // locale sits outermost.
        val base = delegate.attachBaseContext2(context)
        // With no locale provider set, the wrapped delegate's context is returned as it is, and
        // the app behaves as if this wrapper were absent.
        return Config.localeProvider?.attachLocale(base) ?: base
    }

    /**
     * Only attachBaseContext2 adds the locale; this older entry point forwards without one.
     */
    override fun attachBaseContext(context: Context) = delegate.attachBaseContext(context)

    override fun getSupportActionBar(): ActionBar? = delegate.supportActionBar

    override fun setSupportActionBar(toolbar: Toolbar?) = delegate.setSupportActionBar(toolbar)

    override fun getMenuInflater(): MenuInflater = delegate.menuInflater

    /**
     * The lifecycle calls below pass straight through, so the wrapped delegate sees onCreate,
     * onStart, onStop and onDestroy in the order the activity calls them.
     */
    override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)

    override fun onPostCreate(savedInstanceState: Bundle?) = delegate.onPostCreate(savedInstanceState)

    override fun onConfigurationChanged(newConfig: Configuration?) = delegate.onConfigurationChanged(newConfig)

    override fun onStart() = delegate.onStart()

    override fun onStop() = delegate.onStop()

    override fun onPostResume() = delegate.onPostResume()

    override fun setTheme(themeResId: Int) = delegate.setTheme(themeResId)

    override fun <T : View?> findViewById(id: Int): T? = delegate.findViewById(id)

    override fun setContentView(v: View?) = delegate.setContentView(v)

    override fun setContentView(resId: Int) = delegate.setContentView(resId)

    override fun setContentView(v: View?, lp: ViewGroup.LayoutParams?) = delegate.setContentView(v, lp)

    override fun addContentView(v: View?, lp: ViewGroup.LayoutParams?) = delegate.addContentView(v, lp)

    override fun setTitle(title: CharSequence?) = delegate.setTitle(title)

    override fun invalidateOptionsMenu() = delegate.invalidateOptionsMenu()

    override fun onDestroy() = delegate.onDestroy()

    override fun getDrawerToggleDelegate(): ActionBarDrawerToggle.Delegate? = delegate.drawerToggleDelegate

    override fun requestWindowFeature(featureId: Int): Boolean = delegate.requestWindowFeature(featureId)

    override fun hasWindowFeature(featureId: Int): Boolean = delegate.hasWindowFeature(featureId)

    override fun startSupportActionMode(callback: ActionMode.Callback): ActionMode? = delegate.startSupportActionMode(callback)

    override fun installViewFactory() = delegate.installViewFactory()

    override fun createView(parent: View?, name: String?, context: Context, attrs: AttributeSet): View? =
        delegate.createView(parent, name, context, attrs)

    override fun setHandleNativeActionModesEnabled(enabled: Boolean) = delegate.setHandleNativeActionModesEnabled(enabled)

    override fun isHandleNativeActionModesEnabled(): Boolean = delegate.isHandleNativeActionModesEnabled

    override fun onSaveInstanceState(outState: Bundle?) = delegate.onSaveInstanceState(outState)

    /**
     * Night mode is applied entirely by the wrapped delegate; the locale wrap from
     * attachBaseContext2 is not redone here.
     */
    override fun applyDayNight(): Boolean = delegate.applyDayNight()

    override fun setOnBackInvokedDispatcher(dispatcher: OnBackInvokedDispatcher?) = delegate.setOnBackInvokedDispatcher(dispatcher)

    override fun getContextForDelegate(): Context? = delegate.contextForDelegate

    override fun setLocalNightMode(mode: Int) = delegate.setLocalNightMode(mode)

    override fun getLocalNightMode(): Int = delegate.localNightMode
}
