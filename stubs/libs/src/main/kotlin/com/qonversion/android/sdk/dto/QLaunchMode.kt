// Stands in for the Qonversion SDK's launch mode (com.qonversion.android.sdk.dto.QLaunchMode).
package com.qonversion.android.sdk.dto

/** How the SDK is used: Analytics = it only observes purchases made through the app's own billing. */
enum class QLaunchMode { Analytics }
