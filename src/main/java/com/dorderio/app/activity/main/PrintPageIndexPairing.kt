/*
 * Pairs an index with its value, as a mapIndexed transform.
 */
package com.dorderio.app.activity.main

internal object PrintPageIndexPairing : (Int, Int) -> Pair<Int, Int> {
  override fun invoke(p1: Int, p2: Int) =
      Pair(p1, p2)
}
