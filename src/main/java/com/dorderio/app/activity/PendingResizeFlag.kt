/*
 * Holds one shared reference that reads a placeholder's pendingResize property.
 */
package com.dorderio.app.activity

import com.dorderio.app.model.Placeholder

internal object PendingResizeFlag {
  val instance = Placeholder::pendingResize
}
