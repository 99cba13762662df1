package com.dorderio.app.network.model.ai;

/**
 * Special errors mapped to our API errors.
 */
public enum ApiErrorCode {
    /**
     * Each constant carries the numeric code the API sends for that error, read back through
     * getCode().
     */
    OPEN_AI_TIMEOUT(1008),
    UNKNOWN_OPEN_AI_ERROR(1009),
    MENTAL_HEALTH_CONCERN(1010);
    ;

    private final int code;

    ApiErrorCode(int code) {
        this.code = code;
    }

    public final int getCode() {
        return code;
    }
}
