package com.dorderio.app.network

import android.content.Context
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.processLoginInfo
import org.json.JSONObject

/**
 * Stores the answer of a sign-in made again with the stored credentials (the same user: nothing
 * of the previous user is cleared, no full fetch) through processLoginInfo; with
 * [retrievePushTokenFlag] the device's push subscription is registered again afterwards.
 */
fun Context.login(joResponse: JSONObject, retrievePushTokenFlag: Boolean) {
    processLoginInfo(joResponse, fullFetch = false, clearPreviousUserData = false)
    if (retrievePushTokenFlag)
        Event("cmdRegisterPushSubscription").send(0L)
}
