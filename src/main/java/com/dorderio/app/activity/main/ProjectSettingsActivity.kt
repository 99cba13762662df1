/*
 * Edits a project's name, description and privacy, and saves them only when the user leaves the
 * screen. onCreate loads the project from the intent and copies its privacy flags into isPublic
 * and isTeamShared. The privacy controls change only those local flags, and updatePrivacyViews
 * redraws the buttons from them. handleBackOnScreen compares the inputs and flags with the stored
 * project, sends one PATCH request when anything differs, and finishes the activity in the request
 * callback. The companion helper wires privacy dialog options to test keys and redraws the views
 * when one is picked.
 */
package com.dorderio.app.activity.main

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.ServerConfig
import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.app.model.Project
import com.dorderio.app.model.updateProject
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.getActiveCompanyIdString
import com.dorderio.app.utilities.getProjectFromIntentOrNull
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.utilities.showErrorMessage
import com.dorderio.app.utilities.showUnknownError
import com.dorderio.app.utilities.test.TestKey
import com.dorderio.app.utilities.test.projectSettings
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.addAfterTextListener
import com.dorderio.core.util.trimmedText
import com.dorderio.core.view.Button
import com.dorderio.core.view.Switch
import com.dorderio.core.view.TextInputEditText
import com.dorderio.presentations.R
import com.google.android.material.textfield.TextInputLayout
import org.json.JSONObject

class ProjectSettingsActivity : ToolbarActivity() {

    /**
     * Assigned in onCreate even when the activity finishes at once, so handleBackOnScreen can read
     * it without an uninitialized-property error.
     */
    lateinit var project: Project
    /**
     * Pending privacy state, changed by the controls and compared with the project's own flags on
     * back. Wherever both flags are read, isPublic wins over isTeamShared.
     */
    var isPublic = false
    var isTeamShared = false

    override val layoutRes: Int
        get() = R.layout.activity_project_settings

    /**
     * The copy-link label offers a private link only when the project is not public and not in
     * company flow. The button icon is set only while the switch is hidden, because in switch mode
     * the button's icon tint is transparent. For example, isPublic false and isTeamShared true
     * give the team text and the share icon.
     */
    fun updatePrivacyViews() {
        findViewById<Button>(ViewIds.bCopyLink)!!.setText(if (isPublic || isInCompanyFlow) R.string.copy_project_link else R.string.get_private_link)
        findViewById<Button>(ViewIds.bPrivacy)!!.let {
            it.setText(if (isPublic) R.string.anyone else if (isTeamShared) R.string.team else R.string.onlyme)

            with(findViewById<Switch>(ViewIds.sPublic)!!) {
                if (visibility != View.VISIBLE) {
                    it.setIconResource(
                        if (isPublic) R.drawable.ic_public_24dp
                        else if (isTeamShared) R.drawable.ic_share_24dp
                        else R.drawable.ic_lock_24dp
                    )
                }
            }
        }
    }

    /**
     * The checks run in order. A back press the base class handled returns true. A fragment on the
     * back stack returns false so it is popped. Unchanged inputs return false to leave normally. A
     * name longer than the limit returns true, which keeps the user on the screen without saving.
     * Anything else starts a save.
     */
    override fun handleBackOnScreen(): Boolean {
        val result = super.handleBackOnScreen()

        return when {
            result -> true
            supportFragmentManager.backStackEntryCount > 0 -> false
            // Both texts are compared trimmed, so an edit that only adds surrounding whitespace
            // counts as unchanged and sends nothing.
            project.title == findViewById<TextInputEditText>(ViewIds.etProjectName)!!.trimmedText
                    && project.description == findViewById<TextInputEditText>(ViewIds.etProjectDescription)!!.trimmedText
                    && project.isPublic == isPublic
                    && project.isTeamShared == isTeamShared -> false
            // This uses the untrimmed length against the 255 limit set in onCreate, so 256
            // characters block leaving the screen.
            findViewById<TextInputEditText>(ViewIds.etProjectName)!!.length() > findViewById<TextInputLayout>(ViewIds.tilName)!!.counterMaxLength -> true
            else -> {
                showProgressDialog(R.string.updating)

                val newTitle = findViewById<TextInputEditText>(ViewIds.etProjectName)!!.trimmedText
                val newDescription = findViewById<TextInputEditText>(ViewIds.etProjectDescription)!!.trimmedText
                // These values are captured before the request, so the callback writes and
                // compares exactly what was sent.
                val newIsPublic = isPublic
                val newIsTeamShared = isTeamShared

                val joProject = JSONObject()
                    .put("name", newTitle)
                    .put("description", newDescription)
                    .put("is_public", newIsPublic)
                    .put("is_team_shared", newIsTeamShared)

                // The path fills the active company id and the project's encoded id into the
                // positional placeholders %1$s and %2$s. It is sent as a PATCH request with the
                // four fields as a JSON body.
                FirestarterK<Any>(
                    url = "brand/companies/%1\$s/designs/%2\$s".format(getActiveCompanyIdString(), project.encodedId),
                    body = joProject.toRequestBody(),
                    server = ServerConfig.baseUrl,
                    method = MethodType.PATCH
                ) { response ->
                    if (response.statusCode == 200) {
                        project.name = newTitle
                        project.description = newDescription
                        project.isPublic = newIsPublic
                        project.isTeamShared = newIsTeamShared
                    } else if (project.isPublic == newIsPublic && project.isTeamShared == newIsTeamShared)
                        showUnknownError()
                    else
                        showErrorMessage(R.string.could_not_change_privacy, this@ProjectSettingsActivity)

                    // This runs after success and failure alike, and the activity then finishes
                    // either way. On failure the unsaved edits are dropped.
                    updateProject(project)

                    dismissProgressDialog()
                    finish()
                }

                // Consumes the back press while the request is running; the callback closes the
                // screen.
                true
            }
        }
    }

    override fun onCreateFromBundle(savedInstanceState: Bundle?) {
        super.onCreateFromBundle(savedInstanceState)
        // Registers the views with the projectSettings test keys. This relies on the base class
        // having already set the layout.
        projectSettings.textField.projectName.set(findViewById<TextInputEditText>(ViewIds.etProjectName)!!)
        projectSettings.textField.description.set(findViewById<TextInputEditText>(ViewIds.etProjectDescription)!!)
        projectSettings.switch.`public`.set(findViewById<Switch>(ViewIds.sPublic)!!)
        projectSettings.button.privacy.set(findViewById<Button>(ViewIds.bPrivacy)!!)
        projectSettings.button.copyProjectLink.set(findViewById<Button>(ViewIds.bCopyLink)!!)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(R.string.project_settings)

        // Falls back to an empty Project so the field is always set. The check below then closes
        // the screen when there is no encoded id or no pages, skipping all view setup.
        project = intent.getProjectFromIntentOrNull() ?: Project()

        if (project.encodedId.isNullOrEmpty() || project.pages.isEmpty())
            finish()
        else {
            with(findViewById<TextInputLayout>(ViewIds.tilName)!!) {
                // This one limit drives both the counter display and the length check in
                // handleBackOnScreen.
                counterMaxLength = 255
            }

            with(findViewById<TextInputEditText>(ViewIds.etProjectName)!!) {
                addAfterTextListener { s: CharSequence?, _: Int, _: Int, _: Int ->
                    with(this@ProjectSettingsActivity.findViewById<TextInputLayout>(ViewIds.tilName)!!) {
                        // The counter appears only once the length reaches the limit: hidden at
                        // 254 characters, shown at 255.
                        isCounterEnabled = (s?.length ?: 0) >= counterMaxLength
                    }
                }

                setText(project.title)
            }

            findViewById<TextInputEditText>(ViewIds.etProjectDescription)!!.setText(project.description)

            isPublic = project.isPublic
            isTeamShared = project.isTeamShared

            if (project.canShareOnline() || isInCompanyFlow) {
                findViewById<Button>(ViewIds.bPrivacy)!!.setOnClickListener {
                    // Cycles through only me, team and anyone
                    when {
                        // Each tap moves one step: only me (both false), then team (isTeamShared
                        // true), then anyone (both true), then back to only me with both flags
                        // cleared.
                        isPublic -> {
                            isPublic = false
                            isTeamShared = false
                        }
                        // After this step both flags are true, which reads as anyone because
                        // isPublic is checked first everywhere.
                        isTeamShared -> isPublic = true
                        else -> isTeamShared = true
                    }
                    updatePrivacyViews()
                }
            } else {
                // The owner gets the single public switch; the team option is never offered in
                // this mode. Non-owners see no privacy controls, so their flags stay as loaded.
                if (project.isOwnedByCurrentUser()) {
                    with(findViewById<Switch>(ViewIds.sPublic)!!) {
                        visibility = View.VISIBLE
                        isChecked = isPublic

                        setOnCheckedChangeListener { _, isChecked ->
                            isPublic = isChecked
                            updatePrivacyViews()
                        }
                    }

                    with(findViewById<Button>(ViewIds.bPrivacy)!!) {
                        // The switch is visible here, so updatePrivacyViews never sets an icon and
                        // the tint hides whatever icon the button has.
                        iconTint = ColorStateList.valueOf(Color.TRANSPARENT)

                        setOnClickListener {
                            // Toggling the switch fires its listener, so tapping the button
                            // updates isPublic and redraws just as a tap on the switch would.
                            this@ProjectSettingsActivity.findViewById<Switch>(ViewIds.sPublic)!!.toggle()
                        }
                    }
                } else {
                    findViewById<View>(ViewIds.tvPrivacy)!!.visibility = View.GONE
                    findViewById<View>(ViewIds.llPrivacy)!!.visibility = View.GONE
                }
            }

            findViewById<Button>(ViewIds.bCopyLink)!!.setOnClickListener {
                // A private link is offered by making the project public locally, which is saved
                // on back. Otherwise this listener does nothing.
                if (!isPublic && !isInCompanyFlow) {
                    isPublic = true
                    updatePrivacyViews()
                }
            }

            // The first draw runs after the flags are loaded and the switch visibility is settled,
            // because the icon choice depends on that visibility.
            updatePrivacyViews()
        }
    }

    companion object {
        /** Binds one option of the privacy dialog to its test key and closes the dialog when it is picked. */
        @JvmStatic
        fun bindPrivacyOption(id: Int, view: View, dialog: AlertDialog, activity: ProjectSettingsActivity, key: TestKey) {
            val option: View = view.findViewById(id)
            key.set(option)
            // The listener changes no privacy flag itself. It only closes the dialog and redraws
            // from the current flags.
            option.setOnClickListener {
                dialog.dismiss()
                activity.updatePrivacyViews()
            }
        }
    }
}
