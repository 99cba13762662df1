package com.dorderio.core.util

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.fragment.app.Fragment
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ---- connectivity ----

/** Whether the device has a network that reaches the internet. */
fun Context.isOnline(): Boolean {
    val manager = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        ?: return false
    return try {
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    } catch (e: SecurityException) {
        // Without the network state permission the connection is assumed to be there.
        logException(5, e)
        true
    }
}

@JvmName("isOnlineOf")
fun isOnline(context: Context?): Boolean = context?.isOnline() == true

fun Context.isNetworkAvailable(): Boolean = isOnline()

fun Context.checkConnection(): Boolean = isOnline()

/** The connectivity state, read off the main thread. */
suspend fun Context.awaitConnectivity(): Boolean = withContext(ioDispatcher) { isOnline() }

/** Checks the connection in the fragment's scope and passes the result to the callback on the main thread. */
fun Fragment.checkConnection(callback: (Boolean) -> Unit) {
    val context = context?.applicationContext ?: return
    lifecycleScopeOf(this).launch(mainDispatcher.immediate) {
        val online = context.awaitConnectivity()
        if (isAlive) callback(online)
    }
}

fun checkConnectivity(fragment: Fragment, callback: (Boolean) -> Unit) = fragment.checkConnection(callback)

fun Fragment.checkIfOnline(callback: (Boolean) -> Unit) = checkConnection(callback)

fun checkInternetConnection(activity: Activity?, scope: CoroutineScope? = null, callback: (Boolean) -> Unit) {
    val context = activity?.applicationContext ?: return
    (scope ?: lifecycleScopeOf(activity)).launch(mainDispatcher.immediate) {
        val online = context.awaitConnectivity()
        if (!activity.isFinishing && !activity.isDestroyed) callback(online)
    }
}

// ---- HTTP connections ----

fun HttpURLConnection.disconnectSafely() {
    try {
        disconnect()
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        logException(3, t)
    }
}

/** Closes the response stream and disconnects, off the main thread. */
suspend fun HttpURLConnection.closeConnection() = withContext(ioDispatcher) {
    try {
        (errorStream ?: inputStream)?.close()
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        logException(3, t)
    }
    disconnectSafely()
}

/** Reads what is left of the response, so the connection can be reused, then closes it. */
suspend fun HttpURLConnection.drainConnection() = withContext(ioDispatcher) {
    try {
        (errorStream ?: inputStream)?.use { stream ->
            val buffer = ByteArray(8192)
            while (stream.read(buffer) >= 0) Unit
        }
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        logException(3, t)
    }
    disconnectSafely()
}

suspend fun HttpURLConnection.manageConnection() = closeConnection()

/**
 * Runs [block] on the main thread once the device is online: at once when it already is, else when
 * a network becomes available (then it stops listening).
 */
fun onConnectionAvailable(context: Context, block: () -> Unit) {
    if (context.isOnline()) {
        block()
        return
    }

    val manager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? android.net.ConnectivityManager
        ?: return
    val handler = android.os.Handler(android.os.Looper.getMainLooper())

    manager.registerDefaultNetworkCallback(object : android.net.ConnectivityManager.NetworkCallback() {
        private var done = false

        override fun onAvailable(network: android.net.Network) {
            handler.post {
                if (!done) {
                    done = true
                    try {
                        manager.unregisterNetworkCallback(this)
                    } catch (e: IllegalArgumentException) {
                        logException(3, e)
                    }
                    block()
                }
            }
        }
    })
}

/** Whether the device is online (see isOnline). */
val Fragment.isConnected: Boolean get() = isOnline(context)

/** Tells the user to check the connection; true when it could be told (there is a context). */
fun showConnectionError(context: Context?): Boolean {
    context ?: return false
    context.toast(com.dorderio.core.R.string.please_check_your_connection)
    return true
}
