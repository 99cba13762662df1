package com.dorderio.app.activity

import com.dorderio.app.model.TemplateAssetType
import com.dorderio.app.model.TemplatePlaceholder

/**
 * Keeps only placeholders whose asset is not a section.
 */
internal object NonSectionPlaceholderFilter {
  val instance: (TemplatePlaceholder) -> Boolean = { it.asset.type != TemplateAssetType.SECTION }
}
