/*
 * Starts background removal on the activity for the image with the captured id.
 */
package com.dorderio.app.activity.main

internal class StartPendingBackRemoval(private val c: DesignEditorActivity, private val id: String): () -> Unit {
  override fun invoke() {
    DesignEditorActivity.startBackRemovalForSingleImage(c, id)
  }
}
