package com.dorderio.app.fragments.create

import org.jetbrains.anko.AlertBuilder

/**
 * Builds an alert with only an OK button, which uses the empty handler.
 */
private val checkHasFormatsAlert: AlertBuilder<*>.() -> Unit = { positiveButton(android.R.string.ok, checkHasFormatsOk) }
