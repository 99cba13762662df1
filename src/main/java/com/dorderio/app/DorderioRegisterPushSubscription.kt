package com.dorderio.app

import com.dorderio.app.utilities.firebaseToken
import com.dorderio.app.utilities.oneSignalUserId

/**
 * Registers this device's push ids for the signed-in user on the server: the Firebase [token]
 * (the stored one when none is given) and the OneSignal [playerId]. A missing id is waited for
 * (see SubscriptionObserver.PushRegistrar).
 */
fun Dorderio.registerPushSubscription(token: String? = null, playerId: String? = oneSignalUserId) {
    SubscriptionObserver.PushRegistrar.register(this, token ?: firebaseToken, playerId)
}
