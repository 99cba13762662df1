package com.dorderio.app

import android.content.Context
import com.onesignal.n2_2

class DorderioNotificationOpenedRunner(private val result: n2_2) : (Context) -> Unit {
  override fun invoke(p1: Context) {
    // Forwards the opened notification's data with 0 as the third argument.
    Dorderio.onNotificationOpened(p1, result.i, 0)
  }
}
