/*
 * Wraps two Toolbar action-view hooks so a Throwable from the base implementation is logged
 * through Logger2 and followed by a menu rebuild on the hosting activity, rather than propagating;
 * CancellationException still passes through unchanged.
 */
package androidx.appcompat.widget

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.R

import com.dorderio.core.base.getActivity
import com.dorderio.core.util.Logger2

import java.util.concurrent.CancellationException

/**
 * JvmOverloads emits the constructors layout inflation needs, and defStyleAttr defaults to
 * toolbarStyle so styling matches a plain Toolbar.
 */
open class FixedToolbar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.toolbarStyle
) : Toolbar(context, attrs, defStyleAttr) {
    override fun addChildrenForExpandedActionView() {
        try {
            super.addChildrenForExpandedActionView()
        } catch (e: CancellationException) {
            // Rethrown so the catch-all below never swallows a cancellation signal.
            throw e
        } catch (t: Throwable) {
            // Report the framework crash and rebuild the menu instead of crashing
            Logger2.logException(Exception("Prevented crash inside addChildrenForExpandedActionView", t))
            // If the context yields no activity, the failure is only logged and no menu is
            // rebuilt.
            context?.getActivity()?.invalidateOptionsMenu()
        }
    }

    override fun collapseActionView() {
        try {
            super.collapseActionView()
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            // Report the framework crash and rebuild the menu instead of crashing
            Logger2.logException(Exception("Prevented crash inside collapseActionView", t))
            context?.getActivity()?.invalidateOptionsMenu()
        }
    }
}
