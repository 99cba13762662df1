package com.dorderio.app.fragments.tour

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import java.lang.ref.WeakReference
import com.dorderio.app.DialogScreen
import com.dorderio.core.fragment.DialogScreenFragment

/**
 * A set-up step shown as an alert dialog: the step names its layout, adds its buttons to the
 * builder, fills its views once the activity exists and takes over the buttons once the dialog is
 * shown (so a failed check keeps the dialog open).
 */
abstract class TourStepFragment : DialogScreenFragment() {
    abstract val screen: DialogScreen

    /** The step's dialog style number. */
    open val mode: Int get() = 0

    abstract val layoutId: Int

    /** A weak reference to this step, for background work that may outlive it. */
    val ref: WeakReference<TourStepFragment> by lazy { WeakReference(this) }

    override val layoutRes: Int get() = layoutId

    override val screenName: String get() = screen.name

    open fun addButtons(builder: AlertDialog.Builder) {}

    open fun setupViews(savedInstanceState: Bundle?) {}

    /** Forgets the views looked up for the layout that is going away. */
    override fun clearViews() {}

    open fun onDialogCreated(d: AlertDialog) {}

    override fun configureAlert(builder: AlertDialog.Builder) = addButtons(builder)

    override fun initContent(savedInstanceState: Bundle?) = setupViews(savedInstanceState)

    override fun onAlertShown(dialog: AlertDialog) = onDialogCreated(dialog)

    override fun clearCache() {
        super.clearCache()
        clearViews()
    }
}
