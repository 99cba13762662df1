package com.dorderio.app.fragments.tour

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.DialogScreen
import com.dorderio.core.fragment.DialogScreenFragment

/**
 * A set-up step shown as an alert dialog: the step adds its buttons to the builder, sets up its
 * views once the activity exists and takes over the buttons once the dialog is shown.
 */
abstract class TourDialogFragment : DialogScreenFragment() {
    abstract fun getScreen(): DialogScreen

    /** The step's dialog style number. */
    open fun getStyle(): Int = 0

    abstract val layoutId: Int

    override val layoutRes: Int get() = layoutId

    override val screenName: String get() = getScreen().name

    open fun addButtons(builder: AlertDialog.Builder) {}

    open fun initViews(savedInstanceState: Bundle?) {}

    /** Forgets the views looked up for the layout that is going away. */
    override fun clearViews() {}

    open fun setupDialog(d: AlertDialog) {}

    override fun configureAlert(builder: AlertDialog.Builder) = addButtons(builder)

    override fun initContent(savedInstanceState: Bundle?) = initViews(savedInstanceState)

    override fun onAlertShown(dialog: AlertDialog) = setupDialog(dialog)

    override fun clearCache() {
        super.clearCache()
        clearViews()
    }
}
