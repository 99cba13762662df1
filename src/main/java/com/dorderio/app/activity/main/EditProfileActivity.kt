package com.dorderio.app.activity.main

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import com.dorderio.app.model.BrandKitField
import com.dorderio.app.utilities.AppInfo
import com.dorderio.app.utilities.isValidEmail
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.core.base.Prefs
import com.dorderio.presentations.R
import dagger.hilt.android.AndroidEntryPoint
import org.json.JSONObject

/**
 * The user's profile: name, email address and whether email may be sent to the user (asked for
 * when the user wants to hear of new features). Saving sends what changed to the user's account.
 */
@AndroidEntryPoint
class EditProfileActivity : Hilt_EditProfileActivity() {

    override val layoutRes: Int
        get() = R.layout.activity_edit_profile

    private val nameField: EditText get() = findViewById<EditText>(R.id.etName)!!
    private val emailField: EditText get() = findViewById<EditText>(R.id.etEmail)!!
    private val emailConsentCheckBox: CheckBox get() = findViewById<CheckBox>(R.id.cbEmailNotifications)!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(R.string.edit_profile)

        emailConsentCheckBox.text = getString(R.string.s_can_contact_me_via_email_you_can_always_change_this_later, AppInfo.brandName())

        // A recreated screen keeps what was typed.
        if (savedInstanceState == null) {
            nameField.setText(storedName)
            emailField.setText(storedEmail)
        }

        findViewById<Button>(R.id.bSave)?.setOnClickListener { save() }
    }

    private val storedName: String
        get() = Prefs.getString(Prefs.getPreferences(null), "username")

    private val storedEmail: String
        get() = Prefs.getString(Prefs.getPreferences(null), "user_email")

    private fun save() {
        val name = nameField.text.toString().trim()
        val email = emailField.text.toString().trim()

        if (email != storedEmail && !email.isValidEmail()) {
            emailField.error = getString(R.string.have_your_entered_your_email_correctly_q)
            return
        }

        // Consent is sent only when given here, so saving never withdraws it.
        val joParams = JSONObject()
        if (emailConsentCheckBox.isChecked)
            joParams.put("email_consent", true)

        setProgressVisibility(View.VISIBLE)

        // The name goes as the first and last name details, from which the stored user name is made (Cache.saveUser).
        val names = name.split(' ', limit = 2)
        updateUserDetails(
            if (name.isEmpty() || name == storedName) emptyArray()
            else arrayOf(BrandKitField.FIRST_NAME.key to names[0], BrandKitField.LAST_NAME.key to names.getOrElse(1) { "" }.trim()),
            email = email.takeIf { it != storedEmail },
            joParams = joParams,
            onSuccess = { response ->
                setProgressVisibility(View.GONE)

                if (response.success)
                    finish()

                true
            }
        )
    }
}
