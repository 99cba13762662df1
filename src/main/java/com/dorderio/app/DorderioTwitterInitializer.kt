package com.dorderio.app

import com.dorderio.app.utilities.twitterInitialize

class DorderioTwitterInitializer(private val receiver: Dorderio) : suspend () -> Unit {
  override suspend fun invoke() {
    // Runs the Twitter setup on the given Dorderio instance when invoked.
    receiver.twitterInitialize()
  }
}
