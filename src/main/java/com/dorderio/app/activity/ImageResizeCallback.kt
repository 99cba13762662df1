/*
 * Handles the reply to one image resize request in a batch. Every callback in the batch shares a
 * countdown and a failure flag. The first failure stops the batch and reports an error. The last
 * success submits the sections.
 */
package com.dorderio.app.activity

import android.view.View
import com.dorderio.app.model.TemplatePlaceholderSection
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.utilities.ensureOnline
import com.dorderio.app.utilities.showGenericError
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class ImageResizeCallback(
  private val placeholderSections: List<TemplatePlaceholderSection>,
  private val error: Ref.BooleanRef,
  private val activity: TemplateAutomationActivity,
  private val imageResizeCounter: Ref.IntRef
) : (Boolean, ApiResponse<JSONObject>?) -> Unit {
  override fun invoke(success: Boolean, result: ApiResponse<JSONObject>?) {
    // The count drops before the error check, so every reply counts. For example, with the counter
    // at 3, the third reply reads 0.
    val remaining = synchronized(placeholderSections) {
      --imageResizeCounter.element
    }

    if (error.element)
      return
    else if (!success) {
      // Setting the flag here makes later replies return at the check above, so only one error is
      // shown.
      error.element = true

      if (result == null) {
        activity.setProgressVisibility(View.GONE)
        showGenericError(activity)
      } else {
        // The progress bar is hidden while offline (the user was told to go online), and the failure
        // handler runs when online.
        ensureOnline(activity) { offline ->
          if (offline)
            activity.setProgressVisibility(View.GONE)
          else
            activity.onSubmitFail(result, null, null, null)
        }
      }
    } else if (remaining <= 0)
      activity.submitWhenAllImagesAccessible(placeholderSections)
  }
}
