/*
 * Collects language, country and consent choices from a user who arrives holding a Google account
 * or a Facebook token, then finishes sign-up through that provider. onCreate copies the account,
 * token, email, names and custom-email flag from the launching intent into fields.
 * restoreSignInState attaches click listeners, shows the provider logo and hands the views behind
 * the Registration properties to `register`. signUp receives the chosen codes, saves them and
 * passes the stored credentials to the matching sign-in call. Events and saved state are forwarded
 * to both Registration and SignInActivity.
 */
package com.dorderio.app.activity.main

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.dorderio.app.SignInActivity
import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.isOfflineMode
import com.dorderio.app.utilities.provideUserConsent
import com.dorderio.app.utilities.test.register
import com.dorderio.core.view.Button
import com.dorderio.core.view.CheckBox
import com.dorderio.core.view.TextInputEditText
import com.dorderio.core.view.TextView
import com.dorderio.presentations.R
import com.facebook.AccessToken
import com.google.android.gms.auth.api.signin.GoogleSignInAccount

/**
 * Used to get consent from a user when registering with Google or Facebook, allowing them to set a language and country,
 * view terms and privacy policy or opt-out of email notifications
 */
class SocialRegisterActivity : SignInActivity(), Registration {

    /**
     * These fields are filled only from intent extras in onCreate; a missing extra leaves its
     * field null, or false for enteredCustomEmail.
     */
    var googleAccount: GoogleSignInAccount? = null
    var facebookToken: AccessToken? = null
    var email: String? = null
    var firstName: String? = null
    var lastName: String? = null
    var enteredCustomEmail = false

    override val layoutRes get() = R.layout.activity_social_register

    override val activity: SignInActivity get() = this

    /**
     * Each view property calls findViewById on every access, so it returns nothing usable until
     * the layout has been set.
     */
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
        // The extras are read before super.onCreate, so the fields are already filled while the
        // superclass creates the screen.
        googleAccount = intent.getParcelableExtra("GOOGLE_ACCOUNT")
        facebookToken = intent.getParcelableExtra("FACEBOOK_TOKEN")
        email = intent.getStringExtra("EMAIL")
        enteredCustomEmail = intent.getBooleanExtra("ENTERED_CUSTOM_EMAIL", false)
        firstName = intent.getStringExtra("FIRST_NAME")
        lastName = intent.getStringExtra("LAST_NAME")

        super.onCreate(savedInstanceState)

        setTitle(R.string.register)
    }

    override fun restoreSignInState(savedInstanceState: Bundle?) {
        setupClickListeners()

        onCreateView(savedInstanceState)
        // Google takes priority when both credentials are present; with neither, resource 0 is
        // passed and no logo image is set.
        findViewById<ImageView>(ViewIds.ivAppLogo).setImageResource(when {
            googleAccount != null -> R.drawable.source_google
            facebookToken != null -> R.drawable.source_facebook
            else -> 0
        })
        register.button.signInGoogle.set(findGoogleButton())
        register.button.signInFacebook.set(findFacebookButton())
        register.button.register.set(signUpButton)
        register.checkBox.emailNotifications.set(emailConsentCheckBox)
        register.checkBox.terms.set(termsCheckBox)
        register.checkBox.privacy.set(privacyCheckBox)
        register.textField.language.set(languageInput)
        register.textField.country.set(countryInput)

        signUpButton.setText(R.string.create_account)
    }

    override fun onEventMainThread(event: Event) {
        // Registration handles the event before SignInActivity does, and the same order applies to
        // saving state below.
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
            // Only when no fragment is stacked does back leave this screen. The progress indicator
            // is hidden, and outside offline mode the consent is withdrawn (the landing screen asks
            // for it again).
            if (supportFragmentManager.backStackEntryCount <= 0) {
                setMainProgressVisibility(View.GONE)
                if (!isOfflineMode)
                    provideUserConsent(consent = false)
            }

            false
        }

    override fun signUp(languageCode: String, countryCode: String, emailNotifications: Boolean) {
        // The flag is raised before branching, so it is also set on the path that only finishes
        // the activity.
        loginInProgress = true
        when {
            // Each branch dereferences the credential it checked, so it relies on the field not
            // changing between the check and the call. Language and country are saved before the
            // provider call is made.
            googleAccount != null -> {
                saveLanguageAndCountry(languageCode, countryCode)
                signInWithGoogleAccount(googleAccount!!, false, languageCode, countryCode, emailNotifications)
            }
            facebookToken != null -> {
                saveLanguageAndCountry(languageCode, countryCode)
                // The Facebook path also passes on the intent's email, names and custom-email
                // flag, any of which may be null or false.
                requestFacebookSignIn(
                    facebookToken!!, email, firstName, lastName, enteredCustomEmail, false,
                    languageCode, countryCode, emailNotifications)
            }
            else ->
                finish()
        }
    }

    companion object
}
