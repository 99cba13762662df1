/*
 * Shows a dialog fragment on the activity's fragment manager. When multiple instances are allowed
 * it is shown with a null tag and the stored tag is ignored. IllegalArgumentException and
 * IllegalStateException are logged at level 6; cancellation and other exceptions are rethrown.
 */
package com.dorderio.core.activity

import androidx.fragment.app.DialogFragment
import com.dorderio.core.util.Logger2
import java.util.concurrent.CancellationException

internal class ShowDialogFragment(
    private val dialog: DialogFragment,
    private val allowMultipleInstances: Boolean,
    private val tag: String
) : (ToolbarActivity) -> Unit {
    override operator fun invoke(activity: ToolbarActivity) {
        try {
            dialog.show(activity.supportFragmentManager, if (allowMultipleInstances) null else tag)
        } catch (e: Exception) {
            when (e) {
                is CancellationException -> throw e
                is IllegalArgumentException -> Logger2.log(6, e)
                is IllegalStateException -> Logger2.log(6, e)
                else -> throw e
            }
        }
    }
}
