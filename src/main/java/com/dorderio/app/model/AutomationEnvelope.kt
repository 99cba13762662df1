package com.dorderio.app.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * One message of the pending-designs socket (Gson): the channel it came on ([name], with its
 * automation or campaign prefix) and the automation progress it reports ([automation]).
 */
@Keep
class AutomationEnvelope {
    @SerializedName("channel")
    var name: String = ""

    @SerializedName("message")
    var automation: AutomationMessage? = null
}
