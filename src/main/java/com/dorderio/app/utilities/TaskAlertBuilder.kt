package com.dorderio.app.utilities

import org.jetbrains.anko.AlertBuilder

/** A [Task] that fills in an alert (its buttons), as the alert builders' init blocks do. */
typealias TaskAlertBuilder = Task<AlertBuilder<*>>
