/*
 * Starts background removal for the first image element parsed from a JSON array of elements, and
 * does nothing when none of them is an image.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ElementType

import org.json.JSONArray

internal class DesignEditorActivityStartBackRemovalForSingleImage3(private val c: DesignEditorActivity): (String) -> Unit {
  override fun invoke(jsonString: String) {
    c.getElementsFromJson(JSONArray(jsonString), true).firstOrNull {
      it.type == ElementType.image
    }?.let {
      DesignEditorActivity.startBackRemovalForSingleImage(
          activity = c,
          id = it.id
      )
    }
  }
}
