// Stands in for Anko's alert(...) builders on a Context (org.jetbrains.anko.alert): they make a builder
// through the given factory, fill in message and title, run the caller's init and return the builder
// (the caller shows it).
package org.jetbrains.anko

import android.content.Context
import android.content.DialogInterface

fun <D : DialogInterface> Context.alert(
    factory: AlertBuilderFactory<D>,
    init: (AlertBuilder<D>.() -> Unit)? = null
): AlertBuilder<D> = factory(this).apply {
    if (init != null) init()
}

fun <D : DialogInterface> Context.alert(
    factory: AlertBuilderFactory<D>,
    message: String,
    title: String? = null,
    init: (AlertBuilder<D>.() -> Unit)? = null
): AlertBuilder<D> = factory(this).apply {
    if (title != null) this.title = title
    this.message = message
    if (init != null) init()
}

fun <D : DialogInterface> Context.alert(
    factory: AlertBuilderFactory<D>,
    messageResource: Int,
    titleResource: Int? = null,
    init: (AlertBuilder<D>.() -> Unit)? = null
): AlertBuilder<D> = factory(this).apply {
    if (titleResource != null) this.titleResource = titleResource
    this.messageResource = messageResource
    if (init != null) init()
}
