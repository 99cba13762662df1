package com.dorderio.app.fragments.tour

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.DialogScreen
import com.dorderio.core.fragment.DialogScreenFragment

/**
 * A set-up step shown as an alert dialog: the step adds its buttons to the builder, sets up its
 * views once the activity exists and takes over the buttons once the dialog is shown. A step that
 * tracks a running request reports it in [isBusy]; [resetBusy] clears it when the dialog closes.
 */
abstract class SetupDialogBase : DialogScreenFragment() {
    abstract fun dialogScreen(): DialogScreen

    abstract fun layoutId(): Int

    open fun isBusy(): Boolean = false

    open fun resetBusy() {}

    override val layoutRes: Int get() = layoutId()

    override val screenName: String get() = dialogScreen().name

    open fun onCreateButtons(b: AlertDialog.Builder) {}

    open fun onViewsReady(savedInstanceState: Bundle?) {}

    open fun onShowDialog(d: AlertDialog) {}

    /** Forgets the views looked up for the layout that is going away. */
    open fun clearFindViewByIdCache() {}

    override fun configureAlert(builder: AlertDialog.Builder) = onCreateButtons(builder)

    override fun initContent(savedInstanceState: Bundle?) = onViewsReady(savedInstanceState)

    override fun onAlertShown(dialog: AlertDialog) = onShowDialog(dialog)

    override fun clearCache() {
        super.clearCache()
        clearFindViewByIdCache()
    }

    override fun onDismissed() {
        super.onDismissed()
        resetBusy()
    }
}
