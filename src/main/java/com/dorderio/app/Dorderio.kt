package com.dorderio.app

import android.app.Application
import com.dorderio.app.model.ConversionStatus
import com.google.gson.reflect.TypeToken

/**
 * Application subclass; its companion holds the type token used to deserialize conversion status
 * JSON.
 */
class Dorderio : Application() {
    companion object {
        // Gson type token for ConversionStatus
        class CompanionTypeToken : TypeToken<ConversionStatus>()
    }
}
