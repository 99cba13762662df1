/*
 * Formats a page index with its page id, for example "3 (null)" when that page is missing.
 */
package com.dorderio.app.activity.main

internal class PrintPageIndexWithId(private val c: DesignEditorActivity): (Int) -> String {
  override fun invoke(it: Int) =
      "$it (${c.project?.pages?.getOrNull(it)?.id})"
}
