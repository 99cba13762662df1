// Stands in for the Qonversion SDK's set-up (com.qonversion.android.sdk.QonversionConfig and its Builder).
package com.qonversion.android.sdk

import android.content.Context
import com.qonversion.android.sdk.dto.QEnvironment
import com.qonversion.android.sdk.dto.QLaunchMode

class QonversionConfig private constructor(
    val context: Context,
    val projectKey: String,
    val launchMode: QLaunchMode,
    val environment: QEnvironment
) {
    /**
     * This stub's Builder can set only the environment, while the SDK's Builder also offers
     * further options such as a proxy URL and an entitlements cache lifetime.
     */
    class Builder(private val context: Context, private val projectKey: String, private val launchMode: QLaunchMode) {
        private var environment = QEnvironment.Production

        fun setEnvironment(environment: QEnvironment): Builder {
            this.environment = environment
            return this
        }

        fun build() = QonversionConfig(context.applicationContext ?: context, projectKey, launchMode, environment)
    }
}
