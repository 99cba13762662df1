package com.dorderio.app.utilities

import android.util.Patterns

/** The first web address in the text (a bare "www.…" one too), or null when it has none. */
val String.findUrl: String?
    get() = Patterns.WEB_URL.matcher(this).takeIf { it.find() }?.group()

/** A message cut to its first line and at most 100 characters, for a one-line log entry. */
fun errorSummary(message: String): String =
    message.lineSequence().firstOrNull().orEmpty().let { if (it.length > 100) it.take(100) + "…" else it }
