/*
 * Retries the print flow by saving with the PRINT action.
 */
package com.dorderio.app.activity.main

internal class PrintFlowRetrySave(private val c: DesignEditorActivity): () -> Unit {
  override fun invoke() {
    c.performSaveAction(DesignEditorActivity.ActionOnSave.PRINT, false)
  }
}
