package com.dorderio.app.fragments.tour

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.DialogScreen
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.activity.ToolbarActivity

/**
 * A set-up step shown as an alert dialog that also takes part in the account set-up
 * ([AccountSetupBase]): when the dialog goes away the step continues the flow in [onContinue].
 */
abstract class SetupDialogFragment : DialogScreenFragment(), AccountSetupBase {
    abstract val screen: DialogScreen

    /** The step's dialog theme number. */
    @Suppress("INAPPLICABLE_JVM_NAME") @get:JvmName("getStepTheme")
    open val theme: Int get() = 0

    abstract val layoutResId: Int

    override val layoutRes: Int get() = layoutResId

    override val screenName: String get() = screen.name

    open fun setupButtons(builder: AlertDialog.Builder) {}

    open fun setupViews(bundle: Bundle?) {}

    /** Forgets the views looked up for the layout that is going away. */
    override fun clearViews() {}

    open fun onDialogCreated(d: AlertDialog) {}

    /** Runs once the dialog has been closed, to go on with the set-up. */
    open fun onContinue() {}

    override fun configureAlert(builder: AlertDialog.Builder) = setupButtons(builder)

    override fun initContent(savedInstanceState: Bundle?) = setupViews(savedInstanceState)

    override fun onAlertShown(dialog: AlertDialog) = onDialogCreated(dialog)

    override fun clearCache() {
        super.clearCache()
        clearViews()
    }

    override fun onDismissed() {
        super.onDismissed()
        onContinue()
    }

    private var setupPending = true

    override val isSetupPending: Boolean get() = setupPending

    override fun markSetupDone() {
        setupPending = false
    }

    override fun onSetupComplete() {}

    @Suppress("INAPPLICABLE_JVM_NAME") @JvmName("getSetupToolbarActivity")
    override fun getToolbarActivity() = activity as? ToolbarActivity

    override fun getReason() = readReason()

    @Suppress("INAPPLICABLE_JVM_NAME") @JvmName("getSetupFragment")
    override fun getFragment() = this

    /** Opens [screen] as the next set-up page. */
    fun openScreen(screen: com.dorderio.app.Screen, forward: Boolean) = show(screen, forward)
}
