// Stands in for the Qonversion SDK's user property keys (com.qonversion.android.sdk.dto.QUserProperty).
package com.qonversion.android.sdk.dto

enum class QUserProperty { CustomUserId }
