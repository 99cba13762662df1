/*
 * Runs the tour step that collects business details and sends them to the server as user detail
 * parameters. The form takes one of two shapes, chosen by the cached user type. Clients pick a
 * setup (agency or freelancer), an optional team size and the services they use. Every other type
 * picks a business age, industry, employee count and role, with the role preset for business
 * users. setupViews fills the form from saved instance state first and otherwise from
 * Cache.details; the show* methods hold the chosen values in fields and highlight them; submit
 * validates, posts, tracks analytics and moves on to the lead or formats screen, while every view
 * lookup goes through the v cache that clearViews empties.
 */
package com.dorderio.app.fragments.tour

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.DialogScreen
import com.dorderio.app.model.BusinessAge
import com.dorderio.app.model.BusinessCategory
import com.dorderio.app.model.BusinessEmployees
import com.dorderio.app.model.BusinessRole
import com.dorderio.app.model.BusinessService
import com.dorderio.app.model.BusinessSetup
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.UserType
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.loadBusinessCategoriesIfNeeded
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.app.utilities.showContactErrorDialog
import com.dorderio.app.utilities.userPreferences
import com.dorderio.core.base.get
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.getExtra
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchAsync
import com.dorderio.core.util.logException
import com.dorderio.core.util.logMessage
import com.dorderio.core.util.nameLowercase
import com.dorderio.core.util.putJson
import com.dorderio.core.util.setOnImeAction
import com.dorderio.core.util.showViewToastRes
import com.dorderio.core.util.stackTraceString
import com.dorderio.core.util.toUpperCaseUS
import com.dorderio.core.util.trimmedText
import com.dorderio.core.util.uiThread
import com.dorderio.core.view.TextInputEditText
import com.dorderio.core.view.TextView
import com.dorderio.presentations.R
import kotlin.coroutines.cancellation.CancellationException
import com.dorderio.core.util.setTextColorKeepingState

class SetupBusiness : TourStepFragment() {
    override val screen = DialogScreen.SETUP_BUSINESS
    override val mode = 1

    override val layoutId = R.layout.dialog_setup_business

    /**
     * Read from Cache.details in onCreate; while it is null, setupViews builds nothing and
     * onActivityCreated sends the user back to the user type screen.
     */
    private var userType: UserType? = null
    /**
     * These selections are what submit and onSaveInstanceState read; each stays null until the
     * user picks an option or a prefill succeeds.
     */
    private var category: BusinessCategory? = null
    private var businessAge: BusinessAge? = null
    private var businessSetup: BusinessSetup? = null


    /**
     * Prefill industry form field.
     */
    private fun showCategory(category: BusinessCategory) {
        category.ensureLoaded()
        this.category = category

        // The spinner gets a one-item adapter holding only the chosen name, or the error text when
        // the name is null, so it just displays the selection while the choosing happens in the
        // category picker.
        v<Spinner>(R.id.sIndustry)?.run {
            // Because run is inline, this return leaves showCategory itself, so with no activity
            // the field is set but the spinner keeps its old content.
            val activity = activity ?: return
            val industries = arrayOf(category.name ?: getTextResource(R.string.error))
            adapter = ArrayAdapter<String>(activity, R.layout.item_spinner, industries).apply {
                setDropDownViewResource(R.layout.item_spinner_dropdown)
            }
        }
    }

    /**
     * Prefill business age form field.
     */
    private fun showBusinessAge(age: BusinessAge) {
        businessAge = age

        // The matching option gets the gray2 background and gray7 text, the others lose their
        // background (resource 0) and get gray5 text, so only the chosen age looks selected.
        v<FrameLayout>(R.id.flNotLaunched)!!.setBackgroundResource(if (age == BusinessAge.NOT_LAUNCHED) R.color.gray2 else 0)
        v<TextView>(R.id.bNotLaunched)!!.setTextColorKeepingState(if (age == BusinessAge.NOT_LAUNCHED) R.color.gray7 else R.color.gray5)

        v<FrameLayout>(R.id.flNew)!!.setBackgroundResource(if (age == BusinessAge.NEW) R.color.gray2 else 0)
        v<TextView>(R.id.bNew)!!.setTextColorKeepingState(if (age == BusinessAge.NEW) R.color.gray7 else R.color.gray5)

        v<FrameLayout>(R.id.flEstablished)!!.setBackgroundResource(if (age == BusinessAge.ESTABLISHED) R.color.gray2 else 0)
        v<TextView>(R.id.bEstablished)!!.setTextColorKeepingState(if (age == BusinessAge.ESTABLISHED) R.color.gray7 else R.color.gray5)
    }

    /**
     * Prefill business setup form field.
     */
    private fun showBusinessSetup(setup: BusinessSetup) {
        businessSetup = setup

        // The employee-count spinner applies only to agencies; submit also ignores its value
        // unless the setup is AGENCY.
        v<Spinner>(com.dorderio.app.R.id.sEmployees)!!.visibility = if (setup == BusinessSetup.AGENCY) View.VISIBLE else View.GONE

        v<FrameLayout>(R.id.flAgency)!!.setBackgroundResource(if (setup == BusinessSetup.AGENCY) R.color.gray2 else 0)
        v<TextView>(R.id.bAgency)!!.setTextColorKeepingState(if (setup == BusinessSetup.AGENCY) R.color.gray7 else R.color.gray5)

        v<FrameLayout>(R.id.flFreelancer)!!.setBackgroundResource(if (setup == BusinessSetup.FREELANCER) R.color.gray2 else 0)
        v<TextView>(R.id.bFreelancer)!!.setTextColorKeepingState(if (setup == BusinessSetup.FREELANCER) R.color.gray7 else R.color.gray5)
    }

    /**
     * Send form data to the server.
     */
    private fun submit() {
        // For clients, each checked child of llServices maps by its index into
        // BusinessService.values(), so the children must be CheckBoxes in enum order; with
        // children 0 and 2 checked the list is values()[0] and values()[2]. Other user types send
        // no services.
        val selectedServices = if (userType != UserType.CLIENTS) listOf()
        else
            (0 until v<LinearLayout>(R.id.llServices)!!.childCount).mapNotNull { i ->
                if ((v<LinearLayout>(R.id.llServices)!!.getChildAt(i) as CheckBox).isChecked)
                    BusinessService.values()[i]
                else null
            }

        when {
            // Clients are checked in this order: a setup must be chosen, then at least one
            // service; the first failure shows a toast on the offending view and stops.
            userType == UserType.CLIENTS && businessSetup == null -> {
                v<View>(R.id.cvBusinessSetup)!!.showViewToastRes(R.string.select_an_option)
                return
            }
            userType == UserType.CLIENTS && selectedServices.isEmpty() -> {
                v<View>(R.id.llServices)!!.showViewToastRes(R.string.please_select_at_least_one_option)
                return
            }
            userType == UserType.CLIENTS -> {
                // A visible progress indicator means a request is already running, so further taps
                // do nothing until onError hides it or the screen changes.
                if (v<View>(R.id.progressMain)?.visibility != View.VISIBLE) {
                    setProgressVisibility(View.VISIBLE)

                    // Spinner position 0 is a placeholder, so position p maps to
                    // BusinessEmployees.values()[p - 1]; position 3 gives values()[2]. Size is
                    // null for freelancers or when no count is picked.
                    val size = if (businessSetup != BusinessSetup.AGENCY || v<Spinner>(com.dorderio.app.R.id.sEmployees)!!.selectedItemPosition <= 0) null
                            else BusinessEmployees.values()[v<Spinner>(com.dorderio.app.R.id.sEmployees)!!.selectedItemPosition - 1]

                    // Each service is sent by its lowercase name; for the other service with
                    // non-empty free text, a space and that trimmed text are appended, the form
                    // that setupViews splits apart again when prefilling.
                    val specificUse = selectedServices.map { service ->
                        "${service.nameLowercase}${if (service != BusinessService.OTHER_SERVICE || v<TextInputEditText>(R.id.etOther)!!.trimmedText.isEmpty()) "" else " ${v<TextInputEditText>(R.id.etOther)!!.trimmedText}"}"
                    }

                    // The spread adds one dorderio_specific_use pair per selected service, so that
                    // key repeats; company_size drops the first character of the enum name and is
                    // empty when size is null.
                    activity?.let { context ->
                        val parameters = arrayOf(
                            "company_status" to businessSetup!!.nameLowercase,
                            "company_size" to (size?.nameLowercase?.substring(1) ?: ""),
                            *specificUse.map { "dorderio_specific_use" to it }.toTypedArray()
                        )

                        // On error the progress is hidden so the user can retry; on success
                        // analytics mirrors the sent values, and a size whose minAmount exceeds 9
                        // leads to the lead screen while every other case, including no size, goes
                        // to formats.
                        context.updateUserDetails(*parameters, onError = { _ ->
                            setProgressVisibility(View.GONE)
                            true
                        }, onSuccess = {
                            Analytics.track("company_status", mapOf("value" to businessSetup!!.nameLowercase))
                            if (size != null) Analytics.track("company_size", mapOf("value" to size.nameLowercase.substring(1)))
                            specificUse.forEach { Analytics.track("dorderio_specific_use", mapOf("value" to it)) }

                            showScreen(
                                    if (size != null && size.minAmount > 9)
                                        DialogScreen.SETUP_LEAD
                                    else
                                        DialogScreen.SETUP_FORMATS, false)
                        })
                    }
                }
            }
            // Other user types need a business age, an employee count and a role, checked in that
            // order; position 0 of either spinner means nothing was chosen.
            businessAge == null -> {
                v<View>(R.id.cvBusinessAge)!!.showViewToastRes(R.string.select_an_option)
                return
            }
            v<Spinner>(com.dorderio.app.R.id.sEmployees)!!.selectedItemPosition == 0 -> {
                v<Spinner>(com.dorderio.app.R.id.sEmployees)!!.showViewToastRes(R.string.select_an_option)
                return
            }
            v<Spinner>(R.id.sRole)!!.selectedItemPosition == 0 -> {
                v<Spinner>(R.id.sRole)!!.showViewToastRes(R.string.select_an_option)
                return
            }
            else -> {
                if (v<View>(R.id.progressMain)?.visibility != View.VISIBLE) {
                    setProgressVisibility(View.VISIBLE)

                    // The industry is optional: without a category an empty alias is sent but not
                    // tracked.
                    val industry = category?.alias ?: ""
                    // Both spinners carry the placeholder at 0, so the selected position minus 1
                    // is the enum index; the checks above guarantee a position of at least 1.
                    val size = BusinessEmployees.values()[v<Spinner>(com.dorderio.app.R.id.sEmployees)!!.selectedItemPosition - 1]
                    val role = BusinessRole.values()[v<Spinner>(R.id.sRole)!!.selectedItemPosition - 1]

                    activity?.let { context ->
                        val parameters = arrayOf(
                            "company_status" to businessAge!!.nameLowercase,
                            "company_industry" to industry,
                            "company_size" to size.nameLowercase.substring(1),
                            "role" to role.nameLowercase
                        )

                        // Same flow as the client branch: hide the progress on error, or on
                        // success track each value and go to the lead screen when the size's
                        // minAmount exceeds 9, otherwise to formats.
                        context.updateUserDetails(*parameters, onError = { _ ->
                            setProgressVisibility(View.GONE)
                            true
                        }, onSuccess = {
                            Analytics.track("company_status", mapOf("value" to businessAge!!.nameLowercase))
                            if (industry.isNotEmpty()) Analytics.track("company_industry", mapOf("value" to industry))
                            Analytics.track("company_size", mapOf("value" to size.nameLowercase.substring(1)))
                            Analytics.track("role", mapOf("value" to role.nameLowercase))

                            showScreen(if (size.minAmount > 9) DialogScreen.SETUP_LEAD else DialogScreen.SETUP_FORMATS, false)
                        })
                    }
                }
            }
        }
    }

    override fun addButtons(builder: AlertDialog.Builder) {
        // The null listener is replaced in onDialogCreated, because the default button handler
        // dismisses the dialog, which would close it even when submit fails validation.
        builder.setPositiveButton(R.string.next, null)
        // Back returns to the user type step.
        builder.setNegativeButton(R.string.back) { _, _ -> showScreen(DialogScreen.SETUP_USER_TYPE, false) }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun setupViews(savedInstanceState: Bundle?) {
        super.setupViews(savedInstanceState)

        // Without a user type no listener or prefill is set up; onActivityCreated redirects
        // instead.
        if (userType == null)
            return

        // Title and message wording depend on the user type, with a general fallback for types not
        // listed.
        v<TextView>(R.id.tvTitle)!!.setText(
                when (userType) {
                    UserType.EMPLOYER -> R.string.great_now_lets_learn_about_the_business_you_work_for
                    UserType.NONPROFIT -> R.string.great_now_lets_learn_about_the_your_not_for_profit
                    else -> R.string.great_now_lets_learn_about_your_business
                }
        )

        v<TextView>(R.id.tvMessage)!!.setText(
                when (userType) {
                    UserType.NONPROFIT -> R.string.how_new_is_the_organization_q
                    UserType.CLIENTS -> R.string.i_am_set_up_as
                    else -> R.string.how_new_is_the_business_q
                }
        )

        if (userType == UserType.CLIENTS) {
            v<TextView>(R.id.bAgency)!!.setOnClickListener { showBusinessSetup(BusinessSetup.AGENCY) }
            v<TextView>(R.id.bFreelancer)!!.setOnClickListener { showBusinessSetup(BusinessSetup.FREELANCER) }
            v<com.dorderio.core.view.CheckBox>(R.id.cbOther)!!.setOnCheckedChangeListener { _, isChecked ->
                // The free text of the "other" service is asked for only while it is checked
                v<View>(R.id.etOther)?.visibility = if (isChecked) View.VISIBLE else View.GONE
            }
            // The IME action on the free text field submits directly, the same as the positive
            // button.
            v<TextInputEditText>(R.id.etOther)!!.setOnImeAction {
                submit()
            }

            // Clients see the setup card and services list while the age card and all three
            // spinners are hidden; the employees spinner returns only when AGENCY is chosen.
            v<CardView>(R.id.cvBusinessAge)!!.visibility = View.GONE
            v<CardView>(R.id.cvBusinessSetup)!!.visibility = View.VISIBLE

            v<Spinner>(R.id.sIndustry)!!.visibility = View.GONE
            v<Spinner>(com.dorderio.app.R.id.sEmployees)!!.visibility = View.GONE
            v<Spinner>(R.id.sRole)!!.visibility = View.GONE
            v<LinearLayout>(R.id.llServices)!!.visibility = View.VISIBLE

            // A saved ordinal from onSaveInstanceState wins over the cached profile; the cached
            // company_status is uppercased and matched to a BusinessSetup name, and a value that
            // matches none is logged and leaves nothing selected.
            if (savedInstanceState?.containsKey("setup") == true) {
                showBusinessSetup(BusinessSetup.values()[savedInstanceState.getInt("setup")])
            } else {
                Cache.details!!.get("company_status")?.firstOrNull()?.let {
                    try {
                        showBusinessSetup(BusinessSetup.valueOf(it.toUpperCaseUS()))
                    } catch (e: Throwable) {
                        if (e is CancellationException) throw e
                        logMessage(2, stackTraceString(e))
                    }
                }
            }

            // Each cached service value is first tried as a BusinessService name, checking the
            // llServices child at that enum's ordinal; a lookup or cast failure is logged and kept
            // for the check below.
            Cache.details!!.get("dorderio_specific_use")?.forEach { details ->
                val failure = try {
                    val checkBox = (v<LinearLayout>(R.id.llServices)!!.getChildAt(BusinessService.valueOf(details.toUpperCaseUS()).ordinal) as CheckBox)
                    checkBox.isChecked = true
                    null
                } catch (e: Throwable) {
                    if (e is CancellationException) throw e
                    logMessage(2, stackTraceString(e))
                    e
                }

                // Values that are not a plain service name carry the free text of the "other" option
                if (failure != null && details.startsWith(BusinessService.OTHER_SERVICE.nameLowercase)) {
                    v<TextInputEditText>(R.id.etOther)!!.setText(details.removePrefix(BusinessService.OTHER_SERVICE.nameLowercase).trim())
                    v<com.dorderio.core.view.CheckBox>(R.id.cbOther)!!.isChecked = true
                }
            }
        } else {
            v<TextView>(R.id.bNotLaunched)!!.setOnClickListener { showBusinessAge(BusinessAge.NOT_LAUNCHED) }
            v<TextView>(R.id.bNew)!!.setOnClickListener { showBusinessAge(BusinessAge.NEW) }
            v<TextView>(R.id.bEstablished)!!.setOnClickListener { showBusinessAge(BusinessAge.ESTABLISHED) }
            v<Spinner>(R.id.sIndustry)!!.setOnTouchListener { touched, event ->
                // The touch is consumed so the spinner's own dropdown never opens: the category
                // picker opens instead and its choice comes back as cmdCategorySelected.
                if (event.action == MotionEvent.ACTION_DOWN && touched.hasWindowFocus())
                    (activity as? com.dorderio.core.activity.ToolbarActivity)?.showDialog(DialogScreen.BUSINESS_CATEGORY_PICKER)
                true
            }

            // Same precedence as for the setup: the saved ordinal first, then the cached
            // company_status matched against BusinessAge names.
            if (savedInstanceState?.containsKey("age") == true) {
                showBusinessAge(BusinessAge.values()[savedInstanceState.getInt("age")])
            } else {
                Cache.details!!.get("company_status")?.firstOrNull()?.let {
                    try {
                        showBusinessAge(BusinessAge.valueOf(it.toUpperCaseUS()))
                    } catch (e: Throwable) {
                        if (e is CancellationException) throw e
                        logMessage(2, stackTraceString(e))
                    }
                }
            }

            // A saved category is read back from JSON through BusinessCategoryTypeToken.
            if (savedInstanceState?.containsKey("category") == true) {
                showCategory(savedInstanceState?.getExtra("category", BusinessCategoryTypeToken())!!)
            } else
                Cache.details!!.get("company_industry")?.firstOrNull()?.let { prefill ->
                    setProgressVisibility(View.VISIBLE)
                    // Matching the cached industry alias needs the category list, which may first
                    // be loaded off the main thread; the progress stays until the result is back
                    // on the UI thread, and an alias found neither in the flat list nor in
                    // BusinessCategory.extra leaves the industry empty.
                    launchAsync(lifecycleScope, ioDispatcher) {
                        ref.get()?.activity?.let { loadBusinessCategoriesIfNeeded(it) }

                        val prefilledCategory = (Cache.flatBusinessCategories + BusinessCategory.extra).find { it.alias == prefill }

                        uiThread {
                            setProgressVisibility(View.GONE)
                            if (prefilledCategory != null)
                                showCategory(prefilledCategory)
                        }
                    }
                }

            // Business users are not asked for a role: the spinner is hidden but set to
            // FOUNDER_CEO at ordinal + 1, past the placeholder, so the role check in submit
            // passes.
            if (userType == UserType.BUSINESS) {
                v<Spinner>(R.id.sRole)!!.visibility = View.GONE
                v<Spinner>(R.id.sRole)!!.setSelection(BusinessRole.FOUNDER_CEO.ordinal + 1)
            } else
                Cache.details!!.get("role")?.firstOrNull()?.let { prefill ->
                    try {
                        // Other types get the cached role at ordinal + 1; an unknown value is
                        // logged and the placeholder stays.
                        v<Spinner>(R.id.sRole)!!.setSelection(BusinessRole.valueOf(prefill.toUpperCaseUS()).ordinal + 1)
                    } catch (e: Throwable) {
                        if (e is CancellationException) throw e
                        logMessage(2, stackTraceString(e))
                    }
                }
        }

        // Runs for both shapes. Cached sizes lack the leading N of the enum name, because submit
        // drops it with substring(1), so it is added back before valueOf, and the position is
        // ordinal + 1 to skip the placeholder.
        Cache.details!!.get("company_size")?.firstOrNull()?.let {
            try {
                v<Spinner>(com.dorderio.app.R.id.sEmployees)!!.setSelection(BusinessEmployees.valueOf("N${it.toUpperCaseUS()}").ordinal + 1)
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                logMessage(2, stackTraceString(e))
            }
        }
    }

    override fun clearViews() {
        // The cached views belong to the current view hierarchy; emptying the map makes v look
        // them up again rather than return views from a discarded layout.
        viewCache.clear()
    }

    override fun onDialogCreated(d: AlertDialog) {
        super.onDialogCreated(d)

        // Setting the listener on the created button keeps the dialog open after a tap, so submit
        // alone decides when the screen changes.
        d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener { submit() }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // With no user type, the stored details preference becomes the message of the logged
        // exception, the user sees the contact error dialog and is sent back to the user type
        // step.
        if (userType == null) {
            val e = IllegalStateException(userPreferences.get("prefsKeyDetails"))
            logException(e)

            activity?.showContactErrorDialog(t = e)

            showScreen(DialogScreen.SETUP_USER_TYPE, false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The first cached dorderio_general_use value, uppercased, is taken as the UserType name;
        // no value leaves userType null.
        userType = Cache.details?.get("dorderio_general_use")?.firstOrNull()?.let { UserType.valueOf(it.toUpperCaseUS()) }
    }

    /**
     * Only cmdCategorySelected is handled, its payload cast to BusinessCategory and shown in the
     * industry spinner; other commands are ignored.
     */
    fun onEventMainThread(event: Event) {
        when(event.command) {
            "cmdCategorySelected" -> showCategory(event.payload as BusinessCategory)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Enum choices are stored as ordinals and the category as JSON; setupViews restores them
        // with values()[ordinal] and getExtra, so reordering an enum changes what a saved state
        // restores to.
        businessAge?.let { outState.putInt("age", it.ordinal) }
        businessSetup?.let { outState.putInt("setup", it.ordinal) }
        category?.let { outState.putJson("category", it) }
    }

    companion object {
        private const val BUTTON_ID_NOT_LAUNCHED = 2
        private const val BUTTON_ID_NEW = 3
        private const val BUTTON_ID_ESTABLISHED = 4
        private const val BUTTON_ID_SUBMIT = 5

        private const val SPINNER_ID_INDUSTRY = 2

        private const val BUTTON_ID_AGENCY = 0
        private const val BUTTON_ID_FREELANCER = 1

        private const val SWITCH_ID_OTHER = 1

        const val INITIAL_SELECTION = 0
    }

    /**
     * Holds found views by id; ids that are not found are not stored and are looked up again on
     * the next call.
     */
    private val viewCache = mutableMapOf<Int, View?>()

    @Suppress("UNCHECKED_CAST")
    fun <T : View> v(id: Int): T? {
        var found = viewCache[id]
        if (found == null) {
            found = view?.findViewById<View>(id) ?: return null
            viewCache[id] = found
        }
        return found as T
    }
}
