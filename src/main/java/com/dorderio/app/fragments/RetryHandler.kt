/*
 * Retry button callback: shows progress, then checks the connection and hands the result to
 * RetryConnectionHandler.
 */
package com.dorderio.app.fragments

import android.content.DialogInterface
import android.view.View
import com.dorderio.app.utilities.checkConnection

class RetryHandler(val outer: CreateProjectFailureDialog) : (DialogInterface) -> Unit {

    override fun invoke(it: DialogInterface) {
        outer.outer.templates.setProgressState(View.VISIBLE)
        // With no activity attached nothing runs, so progress stays visible.
        outer.outer.templates.lifecycleActivity?.checkConnection(callback = RetryConnectionHandler(this))
    }
}
