/*
 * Matches element actions whose type is RemoveBackground, for use as a filter predicate.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ElementAction
import com.dorderio.app.model.ElementActionType

internal object RemoveBackgroundActionFilter : (ElementAction) -> Boolean {
  override fun invoke(`it`: ElementAction) =
      it.type == ElementActionType.RemoveBackground
}
