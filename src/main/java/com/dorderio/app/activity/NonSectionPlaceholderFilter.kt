/*
 * Holds one shared predicate that keeps placeholders whose asset type is not section.
 */
package com.dorderio.app.activity

import com.dorderio.app.model.TemplateAssetType
import com.dorderio.app.model.Placeholder

internal object NonSectionPlaceholderFilter {
  val instance: (Placeholder) -> Boolean = { it.config.assetType != TemplateAssetType.SECTION }
}
