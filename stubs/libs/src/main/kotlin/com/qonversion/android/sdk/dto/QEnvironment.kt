// Stands in for the Qonversion SDK's environment choice (com.qonversion.android.sdk.dto.QEnvironment).
package com.qonversion.android.sdk.dto

enum class QEnvironment { Production }
