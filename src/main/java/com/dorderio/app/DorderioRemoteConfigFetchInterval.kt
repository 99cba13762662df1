/*
 * Sets Firebase Remote Config's minimum fetch interval from ServerConfig.minimumFetchInterval,
 * converting milliseconds to seconds.
 */
package com.dorderio.app

import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import java.util.concurrent.TimeUnit

object DorderioRemoteConfigFetchInterval : (FirebaseRemoteConfigSettings.Builder) -> Unit {
  override fun invoke(p1: FirebaseRemoteConfigSettings.Builder) {
    // toSeconds truncates: for example, 3,600,000 ms becomes 3600 s, and 1,500 ms becomes 1 s.
    p1.setMinimumFetchIntervalInSeconds(TimeUnit.MILLISECONDS.toSeconds(ServerConfig.minimumFetchInterval))
  }
}
