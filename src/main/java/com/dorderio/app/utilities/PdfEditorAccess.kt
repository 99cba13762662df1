package com.dorderio.app.utilities

import android.content.Context

/** The user holds the PDF editor's subscription (as far as this device knows it, see [App.hasActiveSubscription]). */
fun Context.hasPdfEditor(): Boolean = App.PDF_EDITOR.hasActiveSubscription(this)
