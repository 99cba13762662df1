/*
 * Holds one shared reference that reads a placeholder section's entries property.
 */
package com.dorderio.app.activity

import com.dorderio.app.model.TemplatePlaceholderSection

internal object PendingResizeSectionEntries {
  val instance = TemplatePlaceholderSection::entries
}
