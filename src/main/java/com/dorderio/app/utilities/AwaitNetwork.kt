/*
 * Lets any Context suspend on awaitConnectivity and returns whatever that call yields.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.core.util.awaitConnectivity

suspend fun Context.checkConnection() = awaitConnectivity()
