package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.app.FacebookAuthenticateAction
import com.dorderio.app.SignIn
import com.facebook.CallbackManager

/**
 * The Facebook button of the sign-in screen: Facebook's log-in asks for the e-mail address and the
 * public profile (GUESS: the fields the sign-in reads are e-mail and names), and its result goes to
 * the sign-in's Facebook handler (FacebookAuthenticateAction: the Graph "me" request, then the
 * sign-in). A failed log-in was already told to the user by the log-in listener.
 */
fun SignIn.logInWithFacebook(activity: Activity, callbacks: CallbackManager) =
    activity.performWithFbReadPermissions(callbacks, setOf("email", "public_profile"), FacebookAuthenticateAction(this))
