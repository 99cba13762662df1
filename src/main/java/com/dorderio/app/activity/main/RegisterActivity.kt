package com.dorderio.app.activity.main

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import com.dorderio.app.SignInActivity
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.isOfflineMode
import com.dorderio.app.utilities.provideUserConsent
import com.dorderio.app.utilities.test.register
import com.dorderio.core.view.Button
import com.dorderio.core.view.CheckBox
import com.dorderio.core.view.TextInputEditText
import com.dorderio.core.view.TextView
import com.dorderio.presentations.R
import com.dorderio.presentations.R.id as ViewIds

/**
 * Sign-up with an email address that has no account yet (item): the user picks a language and
 * country and gives consent, then the account is created with that email, as the sign-up with
 * Google or Facebook does in [SocialRegisterActivity].
 */
class RegisterActivity : SignInActivity(), Registration {

    /** The email address to sign up with, as entered on the landing screen. */
    var email: String? = null

    override val layoutRes get() = R.layout.activity_social_register

    override val activity: SignInActivity get() = this

    override val privacyPolicyText: TextView get() = findViewById(ViewIds.tvPrivacy)
    override val termsOfServiceText: TextView get() = findViewById(ViewIds.tvTerms)
    override val socialSignInLayout: LinearLayout get() = findViewById(ViewIds.llSocialSignIn)
    override val signInLayout: LinearLayout get() = findViewById(ViewIds.llSignIn)
    override val emailConsentCheckBox: CheckBox get() = findViewById(ViewIds.cbEmailNotifications)
    override val termsCheckBox: CheckBox get() = findViewById(ViewIds.cbTerms)
    override val privacyCheckBox: CheckBox get() = findViewById(ViewIds.cbPrivacy)
    override val languageInput: TextInputEditText get() = findViewById(ViewIds.etLanguage)
    override val countryInput: TextInputEditText get() = findViewById(ViewIds.etCountry)
    override val signUpButton: Button get() = findViewById(ViewIds.bRegister)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before super.onCreate, whose setup restores the sign-in state with it.
        email = intent.getStringExtra("item")

        super.onCreate(savedInstanceState)

        setTitle(R.string.register)
    }

    override fun restoreSignInState(savedInstanceState: Bundle?) {
        setupClickListeners()

        onCreateView(savedInstanceState)

        register.button.register.set(signUpButton)
        register.checkBox.emailNotifications.set(emailConsentCheckBox)
        register.checkBox.terms.set(termsCheckBox)
        register.checkBox.privacy.set(privacyCheckBox)
        register.textField.language.set(languageInput)
        register.textField.country.set(countryInput)

        signUpButton.setText(R.string.create_account)
    }

    override fun onEventMainThread(event: Event) {
        super<Registration>.onEventMainThread(event)
        super<SignInActivity>.onEventMainThread(event)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super<Registration>.onSaveInstanceState(outState)
        super<SignInActivity>.onSaveInstanceState(outState)
    }

    override fun handleBackOnScreen() =
        if (super.handleBackOnScreen()) {
            true
        } else {
            // Leaving the screen goes back to the landing screen, which asks for consent again.
            if (supportFragmentManager.backStackEntryCount <= 0) {
                setMainProgressVisibility(View.GONE)
                if (!isOfflineMode)
                    provideUserConsent(consent = false)
            }

            false
        }

    override fun signUp(languageCode: String, countryCode: String, emailNotifications: Boolean) {
        val email = email ?: return finish()

        loginInProgress = true
        saveLanguageAndCountry(languageCode, countryCode)

        // As the social sign-up does: the email sign-in carries language, country and consent, which
        // makes it a sign-up for an email that has no account yet.
        requestSignIn(email = email, iv = languageCode, hash = countryCode, emailNew = emailNotifications) { body ->
            requestSignInWith(body, email, null, null, false, null, null, onWrongCredentials = { failedEmail ->
                loginInProgress = false
                onSignInError("email", "sign_up_failed", failedEmail, signUp = true)
            }) {
                onSignedIn("email", true, intent.getStringExtra("argCompanyDomain"), intent.data)
            }
        }
    }

    companion object
}
