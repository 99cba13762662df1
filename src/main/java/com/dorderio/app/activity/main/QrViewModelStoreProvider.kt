/*
 * Supplies the activity's own ViewModelStore, read again each time it is invoked.
 */
package com.dorderio.app.activity.main

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

internal class QrViewModelStoreProvider(private val c: ComponentActivity): () -> ViewModelStore {
  override fun invoke(): ViewModelStore =
      c.viewModelStore
}
