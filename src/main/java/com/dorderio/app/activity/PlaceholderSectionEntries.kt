package com.dorderio.app.activity

import com.dorderio.app.model.TemplateSection2

/**
 * Same getter reference as for pending resizes, kept as its own shared value.
 */
internal object PlaceholderSectionEntries {
  val instance = TemplateSection2::entries
}
