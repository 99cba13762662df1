package com.dorderio.app.network.model.ai

import androidx.annotation.Keep

@Keep
data class AiApiError(
    val code: Int,
    val message: String,
    val retryable: Boolean
) {

    /**
     * Computed once at construction from code; true only for the mental-health-concern error code.
     */
    val isMentalError: Boolean = (code == ApiErrorCode.MENTAL_HEALTH_CONCERN.code)
}
