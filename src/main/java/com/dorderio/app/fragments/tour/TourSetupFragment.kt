package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.DialogScreen
import com.dorderio.app.model.Cache
import com.dorderio.app.network.model.UserDetailsResponse
import com.dorderio.app.utilities.showError
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.launchOnMain
import com.dorderio.presentations.R

/**
 * A placeholder set-up step shown as an alert dialog: it fills its form from the user's stored
 * details ([Cache.placeholderDetails]), fetching them first when none are stored, and on a failed
 * fetch shows the refresh button. [onSubmitted] moves on to the next placeholder step.
 *
 * Steps name the hooks one of two ways (refreshButton / getRefreshView, populateFields /
 * setFormData, setupButtons / onBuildDialog, setupViews / onViewCreated, clearViews /
 * clearViewCache, onDialogCreated / onShow); the first of each pair calls the second by default.
 */
abstract class TourSetupFragment : DialogScreenFragment() {
    abstract val screen: DialogScreen

    override val screenName: String get() = screen.name

    override val layoutRes: Int
        get() = when (screen) {
            DialogScreen.SETUP_PLACEHOLDERS_CONTACT -> R.layout.dialog_setup_placeholders_contact
            else -> R.layout.dialog_setup_placeholders_company
        }

    open fun getRefreshView(): View? = null

    /** Shown when the details could not be fetched; a tap fetches again. */
    open val refreshButton: View? get() = getRefreshView()

    open fun getContentLayout(): LinearLayout? = null

    /** The form, shown once the details are there. */
    @Suppress("INAPPLICABLE_JVM_NAME") @get:JvmName("getContentLayoutView")
    open val contentLayout: LinearLayout? get() = getContentLayout()

    open fun setFormData(data: Map<String, Collection<String>>) {}

    /** Fills the form from the details, by detail type. */
    open fun populateFields(direct: Map<String, Collection<String>>) = setFormData(direct)

    open fun onBuildDialog(builder: AlertDialog.Builder) {}

    open fun setupButtons(builder: AlertDialog.Builder) = onBuildDialog(builder)

    open fun onViewCreated(savedInstanceState: Bundle?) {}

    open fun setupViews(bundle: Bundle?) = onViewCreated(bundle)

    open fun clearViewCache() {}

    /** Forgets the views looked up for the layout that is going away. */
    override fun clearViews() = clearViewCache()

    open fun onShow(d: AlertDialog) {}

    open fun onDialogCreated(d: AlertDialog) = onShow(d)

    /** The form was sent: the next placeholder step follows. */
    open fun onSubmitted() = TourSetupNavigation.nextStep(this)

    override fun configureAlert(builder: AlertDialog.Builder) = setupButtons(builder)

    override fun initContent(savedInstanceState: Bundle?) {
        setupViews(savedInstanceState)

        refreshButton?.setOnClickListener { loadDetails() }

        // Stored details fill the form at once; only without them is a request made.
        val details = Cache.placeholderDetails
        if (details != null) {
            populateFields(details)
            contentLayout?.visibility = View.VISIBLE
            refreshButton?.visibility = View.GONE
        } else {
            loadDetails()
        }
    }

    override fun onAlertShown(dialog: AlertDialog) = onDialogCreated(dialog)

    override fun clearCache() {
        super.clearCache()
        clearViews()
    }

    /** Fetches the user's details and fills the form from them; on failure the refresh button shows. */
    fun loadDetails() {
        refreshButton?.visibility = View.GONE
        contentLayout?.visibility = View.GONE
        setProgressVisibility(View.VISIBLE)

        lifecycleScope.launchOnMain {
            val response = Dorderio.userRepository.fetchUserDetails(refresh = true)
            setProgressVisibility(View.GONE)

            val details = Cache.placeholderDetails
            if (response is UserDetailsResponse.Success && details != null) {
                populateFields(details)
                contentLayout?.visibility = View.VISIBLE
            } else {
                showError(this@TourSetupFragment)
                refreshButton?.visibility = View.VISIBLE
            }
        }
    }
}
