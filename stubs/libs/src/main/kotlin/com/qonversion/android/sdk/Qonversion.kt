// Stands in for the Qonversion SDK entry point (com.qonversion.android.sdk.Qonversion). The app runs it in
// analytics mode only: it is told the user and purchases, and never grants anything. This stand-in keeps
// what it is told on the device and sends nothing; it knows of no purchases, so no one is a paying user.
package com.qonversion.android.sdk

import com.qonversion.android.sdk.dto.QUserProperty

interface Qonversion {

    /** Sends the purchase history made before the SDK was set up. */
    fun syncHistoricalData()

    /** Sends the store's current purchases. */
    fun syncPurchases()

    /** Ties this install to the app's own user id. */
    fun identify(userID: String)

    fun setProperty(key: QUserProperty, value: String)

    /** Forgets the identified user. */
    fun logout()

    companion object {
        @Volatile
        private var instance: Qonversion? = null

        /** Sets the SDK up with [config]; later calls replace the earlier set-up. */
        @JvmStatic
        fun initialize(config: QonversionConfig): Qonversion = LocalQonversion(config).also { instance = it }

        /** The set-up SDK; throws before [initialize]. */
        @JvmStatic
        val shared: Qonversion
            get() = instance ?: throw IllegalStateException("Qonversion has not been initialized")

        /** The same as [shared]. */
        @JvmStatic
        val sharedInstance: Qonversion
            get() = shared
    }
}

/** Keeps the user id and properties it is given; it has no server and no purchases to report. */
internal class LocalQonversion(val config: QonversionConfig) : Qonversion {
    @Volatile
    var userId: String? = null
        private set

    private val properties = HashMap<QUserProperty, String>()

    @Volatile
    var historySynced = false
        private set

    @Volatile
    var purchasesSynced = false
        private set

    override fun syncHistoricalData() {
        historySynced = true
    }

    override fun syncPurchases() {
        purchasesSynced = true
    }

    override fun identify(userID: String) {
        userId = userID
    }

    override fun setProperty(key: QUserProperty, value: String) {
        synchronized(properties) { properties[key] = value }
    }

    override fun logout() {
        userId = null
        synchronized(properties) { properties.clear() }
    }
}
