package com.dorderio.app

import com.dorderio.app.utilities.setFirebaseToken
import com.dorderio.core.util.Logger2
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

/**
 * Continues the push registration of [SubscriptionObserver.PushRegistrar] once Firebase hands over
 * its token: the token is stored and the registration runs again with it. No token ends the flow.
 */
class TokenListener(private val observer: SubscriptionObserver) : OnCompleteListener<String> {

  override fun onComplete(task: Task<String>) {
    val token = if (task.isSuccessful) task.result else null
    if (token.isNullOrEmpty()) {
      Logger2.warn("Failed to fetch Firebase token, push subscription not registered")
      return
    }
    setFirebaseToken(token)
    SubscriptionObserver.PushRegistrar.register(observer, token)
  }
}
