package com.dorderio.core.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.dorderio.core.base.contextOf

/** Tells whether the device can reach the network, for an owner that has a context (context, view, fragment). */
object ConnectionChecker {

    /** Whether the active network offers internet access. */
    fun isAvailable(owner: Any?): Boolean {
        val manager = connectivityManager(owner) ?: return false
        val network = manager.activeNetwork ?: return false
        return manager.getNetworkCapabilities(network)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    /** Whether there is an active network and it is connected. */
    @Suppress("DEPRECATION")
    fun isConnected(owner: Any?): Boolean =
        connectivityManager(owner)?.activeNetworkInfo?.isConnected == true

    private fun connectivityManager(owner: Any?): ConnectivityManager? =
        contextOf(owner)?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
}
