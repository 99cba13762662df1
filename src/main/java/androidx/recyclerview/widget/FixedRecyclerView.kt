/*
 * Swaps RecyclerView's internal flinger, through reflection at construction, for one whose run
 * catches failures, reports them and stops the fling. The companion getter looks the field up
 * lazily and caches it. After one failed lookup it stops retrying and returns null, so the stock
 * flinger stays in place.
 */
package androidx.recyclerview.widget

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.R
import com.dorderio.core.util.Logger2
import java.lang.reflect.Field
import java.util.concurrent.CancellationException
import androidx.core.view.children

/**
 * A RecyclerView that...
 * 1. can report no pending layout request via [forceIsLayoutRequestedFalse]
 * 2. catches a crash inside ViewFlinger.run via [FixedViewFlinger]
 */
open class FixedRecyclerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = R.attr.recyclerViewStyle
) : RecyclerView(context, attrs, defStyle) {

    init {
        // Qualified: unqualified, the name is RecyclerView's own (package-private) flinger field.
        FixedRecyclerView.mViewFlinger?.set(this, FixedViewFlinger())
    }

    private inner class FixedViewFlinger : ViewFlinger() {
        override fun run() {
            try {
                super.run()
            } catch (e: Throwable) {
                // Cancellation is rethrown, not swallowed, so it still reaches the caller. Every
                // other throwable ends here.
                if (e is CancellationException)
                    throw e

                Logger2.reportException(Exception("Prevented crash inside ViewFlinger.run", e))

                try {
                    // Stops the fling after the failure. An exception thrown by stop itself is
                    // only logged and never rethrown.
                    stop()
                } catch (e: Throwable) {
                    if (e is CancellationException)
                        throw e

                    Logger2.log(6, e)
                }
            }
        }
    }

    companion object {
        /**
         * Set once the reflective lookup fails, so later reads return null at once instead of
         * retrying.
         */
        private var mViewFlingerInaccessible = false
        private var mViewFlinger: Field? = null
            get() {
                if (field == null && !mViewFlingerInaccessible) {
                    try {
                        field = RecyclerView::class.java.getDeclaredField("mViewFlinger").apply {
                            isAccessible = true
                        }
                    } catch (e: Throwable) {
                        if (e is CancellationException)
                            throw e

                        Logger2.log(6, e)
                        mViewFlingerInaccessible = true
                    }
                }

                return field
            }
    }

    var forceIsLayoutRequestedFalse = false

    /**
     * While the flag is set this returns false whatever RecyclerView's own state is. Otherwise it
     * defers to super.
     */
    override fun isLayoutRequested() = !forceIsLayoutRequestedFalse && super.isLayoutRequested()

    /**
     * Returns true only when a direct child already has focus. It moves focus to no view.
     */
    override fun restoreDefaultFocus() = children.any { it.isFocused }
}
