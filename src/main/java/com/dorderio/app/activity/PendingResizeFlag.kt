package com.dorderio.app.activity

import com.dorderio.app.model.TemplatePlaceholder

/**
 * Property reference to the pending-resize flag, usable as a predicate or mapper.
 */
internal object PendingResizeFlag {
  val instance = TemplatePlaceholder::pendingResize
}
