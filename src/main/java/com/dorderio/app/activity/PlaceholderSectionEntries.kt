/*
 * Holds one shared reference to the entries property of a placeholder section.
 */
package com.dorderio.app.activity

import com.dorderio.app.model.TemplatePlaceholderSection

internal object PlaceholderSectionEntries {
  val instance = TemplatePlaceholderSection::entries
}
