/*
 * Tracks which networks the editor can reach and shows snackbars when connectivity is fully lost
 * or comes back. On construction, a background coroutine fills networkIds with networks that are
 * both connected and validated. If none are found, it reports a loss on the main dispatcher. Only
 * then does it register this object for network callbacks. onAvailable and onLost change the set
 * under a lock on this object, and only a change between empty and non-empty shows a message.
 * lostConnectionTime lets a reconnect that arrives within 100 ms cancel a loss warning that was
 * just shown.
 */
package com.dorderio.app.activity.main

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.base.getColorRes
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.util.mainDispatcher
import com.dorderio.presentations.R
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.dorderio.core.base.ContextUtils as ServiceUtils
import java.lang.ref.WeakReference

class EditorNetworkCallback(private val activity: DesignEditorActivity) : ConnectivityManager.NetworkCallback() {

    /**
     * Holds the Network.toString() keys of networks counted as connected; empty means the editor
     * treats itself as offline, and a repeated onAvailable adds nothing.
     */
    val networkIds = mutableSetOf<String>()

    /**
     * Wall-clock millis of the latest reportConnectionLost call, or 0 before any loss.
     */
    private var lostConnectionTime = 0L

    init {
        activity.lifecycleScope.launch(defaultDispatcher) {
            val connectivityManager = ServiceUtils.connectivityManager(activity.applicationContext)
            val connectedNetworks = connectivityManager.allNetworks.filter {
                connectivityManager.getNetworkInfo(it)?.isConnected == true
                        && connectivityManager.getNetworkCapabilities(it)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
            }
            networkIds += connectedNetworks.map { it.toString() }

            if (networkIds.isNotEmpty())
                Logger2.d("Connected networks ${networkIds.joinToString()}")
            else
                withContext(mainDispatcher) { reportConnectionLost() }

            // Registering only after the set is seeded means callbacks adjust an initialised set
            // rather than racing the initial scan.
            connectivityManager.registerNetworkCallback(NetworkRequest.Builder().build(), this@EditorNetworkCallback)
        }
    }

    /**
     * Stamps the loss time, then shows an indefinite error-coloured snackbar with an OK action.
     */
    fun reportConnectionLost() {
        Logger2.log("User completely lost connection in editor")
        lostConnectionTime = System.currentTimeMillis()
        activity.showSnackbarRes(
            R.string.you_have_lost_your_internet_connection,
            Snackbar.LENGTH_INDEFINITE,
            getColorRes(R.color.error, activity),
            android.R.string.ok
        )
    }

    override fun onAvailable(network: Network) {
        with(activity) {
            synchronized(this@EditorNetworkCallback) {
                Logger2.d("Connection to network $network restored")
                val wasEmpty = this@EditorNetworkCallback.networkIds.isEmpty()
                this@EditorNetworkCallback.networkIds += network.toString()

                // Example: a loss is reported at t=1000 and this network arrives at t=1050 with
                // the set empty, so 50 < 100 and the loss snackbar is dismissed instead of showing
                // a restore message.
                if (System.currentTimeMillis() - lostConnectionTime < 100 && wasEmpty && this@EditorNetworkCallback.networkIds.isNotEmpty()) {
                    Logger2.d("User hasn't really lost connection in editor, ignore the above lost connection warning")
                    lastSnackbar?.get()?.dismiss()
                } else if (wasEmpty && this@EditorNetworkCallback.networkIds.isNotEmpty()) {
                    Logger2.log("User restored connection in editor")

                    // A shared project showing a history version (index above -1) gets a short
                    // snackbar with no refresh action.
                    val previewMode = isShared && currentHistoryVersion > -1

                    val snack = showSnackbarRes(
                        R.string.connection_restored,
                        if (previewMode) Snackbar.LENGTH_LONG else Snackbar.LENGTH_INDEFINITE,
                        getColorRes(R.color.green, this),
                        if (previewMode) null else R.string.refresh
                    ) {
                        // Reloads only outside history preview; the URL is null when a project id
                        // exists, otherwise the launching intent's argUrlString extra.
                        if (!isShared || currentHistoryVersion < 0) {
                            Analytics.logEvent("Reloading editor reconnect", true, true)
                            loadProject(
                                if (hasProjectId && projectId != null) null else intent.getStringExtra("argUrlString"),
                                true
                            )
                        }
                    }

                    // Only the indefinite refresh snackbar is kept in saveSnackbar;
                    // SnackbarDismissCallback clears that reference when it is dismissed.
                    if (!previewMode && snack != null) {
                        snack.addCallback(SnackbarDismissCallback(this@EditorNetworkCallback.activity))
                        saveSnackbar = WeakReference(snack)
                    }
                }

                Logger2.d("Connected networks ${this@EditorNetworkCallback.networkIds.joinToString()}")
            }
        }
    }

    override fun onLost(network: Network) {
        synchronized(this) {
            Logger2.d("Connection to network $network lost")

            // True only if this network was tracked and was the last one, so losing an unknown
            // network or one of several shows no warning.
            val noLongerConnected = this@EditorNetworkCallback.networkIds.remove(network.toString()) && this@EditorNetworkCallback.networkIds.isEmpty()

            if (noLongerConnected) {
                reportConnectionLost()
            }

            if (this@EditorNetworkCallback.networkIds.isNotEmpty())
                Logger2.d("Connected networks ${this@EditorNetworkCallback.networkIds.joinToString()}")
        }
    }
}
