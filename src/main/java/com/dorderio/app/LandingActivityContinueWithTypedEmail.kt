/*
 * Continues sign-in with the trimmed typed email and any autofilled password, and wires handlers
 * for the empty, unknown and wrong-password outcomes. Runs only while isSignInHidden is true.
 */
package com.dorderio.app

import com.dorderio.core.util.getTrimmedText
import kotlinx.android.synthetic.main.activity_landing.*
import kotlin.jvm.internal.Ref

suspend fun LandingActivity.continueWithTypedEmail(autoFillPassword: Ref.ObjectRef<String?>) {
    if (isSignInHidden) {
        val email = etEmail.getTrimmedText()
        val password = autoFillPassword.element

        continueWithEmailDefaults(
            email,
            password,
            emailEmpty = LandingActivityOnEmailEmpty(this),
            emailNotFound = LandingActivityOnEmailNotFound(this, autoFillPassword),
            passwordIncorrect = LandingActivityOnPasswordIncorrect(this)
        )
    }
}
