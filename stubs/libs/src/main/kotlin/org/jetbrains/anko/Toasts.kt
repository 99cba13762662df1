// Stands in for Anko's Context.toast (org.jetbrains.anko.toast): shows a short toast.
package org.jetbrains.anko

import android.content.Context
import android.widget.Toast

fun Context.toast(message: Int): Toast = Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }
