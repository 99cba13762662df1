/*
 * Unregisters the given network callback through the connectivity manager taken from the
 * application context rather than the activity.
 */
package com.dorderio.app.activity.main

import android.net.ConnectivityManager
import com.dorderio.core.base.connectivityManager

fun DesignEditorActivity.unregisterNetworkCallback(networkCallback: ConnectivityManager.NetworkCallback) =
    applicationContext.connectivityManager.unregisterNetworkCallback(networkCallback)
