/*
 * Counts down the shared ping counter on each successful image ping and submits once it reaches
 * zero; on the first failure it hides progress and shows a loading error.
 */
package com.dorderio.app.activity

import android.view.View
import com.dorderio.app.utilities.showLoadingError
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class ImagePingResultHandler (
    private val error: Ref.BooleanRef,
    private val allImageUrls: List<String>,
    private val imagePingCounter: Ref.IntRef,
    private val screen: TemplateAutomationActivity,
    private val joParams: JSONObject
) {
    operator fun invoke(activity: TemplateAutomationActivity, success: Boolean) {
        activity.run {
            if (success) {
                // The decrement locks on the shared URL list, so concurrent callbacks each take
                // one step; e.g. three pings end at 0 on the third success.
                val pongCount = synchronized(allImageUrls) {
                    --imagePingCounter.element
                }


                if (pongCount <= 0)
                    screen.submit(null, joParams)
            } else if (!error.element) {
                error.element = true
                setProgressVisibility(View.GONE)
                showLoadingError(this)
            }
        }
    }

}
