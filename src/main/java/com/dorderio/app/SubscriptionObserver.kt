/*
 * Posts this device's push identifiers, the OneSignal id and the Firebase token, to the server's
 * login endpoint along with whatever sign-in data is stored in preferences. PushRegistrar.register
 * takes a SubscriptionObserver and does one of three things: fetches a missing Firebase token,
 * subscribes the observer with OneSignal to wait for an id, or sends the request. The
 * prefsKeyPushRegistered flag gates all of this, and it is set true once a request carrying both
 * identifiers succeeds.
 */
package com.dorderio.app

import com.dorderio.app.model.Event
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.NetworkErrors
import com.dorderio.app.utilities.hashedPassword
import com.dorderio.app.utilities.oneSignalUserId
import com.dorderio.app.utilities.platformJson
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.app.utilities.userId
import com.dorderio.core.base.getBoolean
import com.dorderio.core.base.getString
import com.dorderio.core.base.prefs
import com.dorderio.core.base.put
import com.dorderio.core.util.Logger2
import com.google.firebase.messaging.FirebaseMessaging
import com.onesignal.OSSubscriptionObserver
import com.onesignal.OSSubscriptionStateChanges
import com.onesignal.OneSignal
import java.net.HttpURLConnection

interface SubscriptionObserver : OSSubscriptionObserver {

  /**
   * Set by register to the current user id; the response callback compares it with the current id
   * and drops replies that arrive after a logout or user change.
   */
  var userId: String

  override fun onOSSubscriptionChanged(changes: OSSubscriptionStateChanges)

  object PushRegistrar {
    /**
     * Registers the push tokens on the server once, signing in with the stored credentials.
     */
    fun register(observer: SubscriptionObserver, firebaseToken: String? = com.dorderio.app.utilities.firebaseToken, oneSignalId: String? = oneSignalUserId) {
      // Nothing is sent when the flag is missing or already true. The observer is only handed to
      // OneSignal.removeSubscriptionObserver.
      if (!prefs(null).contains("prefsKeyPushRegistered") || prefs(null).getBoolean("prefsKeyPushRegistered")) {
        OneSignal.removeSubscriptionObserver(observer)
      } else {
        // Only a null token triggers a fetch, with the completion handed to TokenListener along
        // with the same observer; an empty token goes to the branch below instead.
        if (firebaseToken == null) {
          Logger2.debug("Fetch Firebase token and register on server")

          FirebaseMessaging.getInstance().token.addOnCompleteListener(TokenListener(observer))
        } else {
          Logger2.debug("Wait for push subscription and register on server")

          observer.userId = userId

          if (observer.userId != userId) {
            Logger2.debug("Logged out or user changed, cancelling push subscription")
          } else if (NetworkErrors.isSilentSignInInProgress()) {
            Logger2.debug("Silent sign in in progress, cancelling push subscription")

            OneSignal.removeSubscriptionObserver(observer)
          } else {
            // With neither identifier there is nothing to send, so the observer is only subscribed
            // so that OneSignal can report the subscription to it.
            if (oneSignalId == null && firebaseToken.isEmpty()) {
              Logger2.debug("Waiting for push subscription")

              OneSignal.addSubscriptionObserver(observer)
            } else {
              Logger2.debug("Registering push subscription")

              val googleToken = prefs(null).getString("userProfileKeyGoogleToken")
              val facebookToken = prefs(null).getString("userProfileKeyFacebookToken")
              val authID = prefs(null).getString("auth_id")
              val userEmail = prefs(null).getString("user_email")
              val password = hashedPassword

              // Each identifier is added only when present, so with oneSignalId "abc" and an empty
              // Firebase token the body carries onesignal but no push_token.
              platformJson.also {
                if (oneSignalId != null)
                  it.put("onesignal", oneSignalId)

                if (firebaseToken.isNotEmpty())
                  it.put("push_token", firebaseToken)
              }.run {
                // Credentials are tried in a fixed order: Google token, then Facebook token, then
                // hashed password. auth_id and email are added only for the token types and only
                // when non-empty, while the password branch always sends email.
                when {
                  googleToken.isNotEmpty() ->
                    put("auth_type", "google").put("auth_token", googleToken).apply {
                      if (authID.isNotEmpty()) put("auth_id", authID)
                      if (userEmail.isNotEmpty()) put("email", userEmail)
                    }
                  facebookToken.isNotEmpty() ->
                    put("auth_type", "facebook").put("auth_token", facebookToken).apply {
                      if (authID.isNotEmpty()) put("auth_id", authID)
                      if (userEmail.isNotEmpty()) put("email", userEmail)
                    }
                  password.isNotEmpty() -> put("email", userEmail).put("password", password)
                  else -> {
                    Logger2.exception(Exception("User has no authentication data"))

                    // This leaves only the run block, so no request is sent, but the OneSignal
                    // wait below still happens when the id is missing.
                    return@run
                  }
                }

                FirestarterK<Any>(endpoint = "business/users/login", params = toRequestBody(), env = ServerConfig.baseUrl, doNotAppendCredentials = true, ignore403 = true) { response ->
                  if (observer.userId != userId) {
                    Logger2.debug("Logged out or user changed, cancelling push subscription")
                  } else {
                    // A failure leaves the flag false, so a later register call sends again.
                    if (response.result == null || response.status != HttpURLConnection.HTTP_OK) {
                      Logger2.warn("Failed to register push subscription, ${response.status}")
                    } else {
                      // The device is marked registered only when both identifiers were sent, and
                      // every later register call then just removes the observer. If either
                      // identifier is missing, the flag stays false so the other can be sent
                      // later.
                      if (oneSignalId != null && firebaseToken.isNotEmpty()) {
                        Logger2.debug("Successfully registered push subscription!")

                        prefs(null).put("prefsKeyPushRegistered", true)
                      } else if (oneSignalId == null) {
                        Logger2.warn("Successfully registered push subscription! But OneSignal token still missing")
                      } else {
                        Logger2.warn("Successfully registered push subscription! But Firebase token still missing")
                      }
                    }
                  }
                }
              }

              // Even after a request with only the Firebase token, the observer is still passed to
              // OneSignal.addSubscriptionObserver so the missing id can arrive and be sent.
              if (oneSignalId == null) {
                Logger2.debug("Waiting for push subscription")

                OneSignal.addSubscriptionObserver(observer)
              }
            }
          }
        }
      }
    }
  }

  fun onEventMainThread(event: Event)
}
