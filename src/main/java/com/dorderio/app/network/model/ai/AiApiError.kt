package com.dorderio.app.network.model.ai

import androidx.annotation.Keep

@Keep
data class AiApiError(
    val code: Int,
    val message: String,
    val retryable: Boolean
) {

    /**
     * Read from code on each access (Gson builds the class without running its constructor); true
     * only for the mental-health-concern error code.
     */
    val isMentalError: Boolean get() = (code == ApiErrorCode.MENTAL_HEALTH_CONCERN.code)
}
