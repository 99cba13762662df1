/*
 * Supplies view model creation extras: the producer's result when it exists and is non-null,
 * otherwise the activity's defaults.
 */
package com.dorderio.app.activity.main

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

internal class QrViewModelExtrasProvider(private val extrasProducer: (() -> CreationExtras?)?, private val c: ComponentActivity): () -> CreationExtras {
  override fun invoke(): CreationExtras =
      extrasProducer?.invoke() ?: c.defaultViewModelCreationExtras
}
