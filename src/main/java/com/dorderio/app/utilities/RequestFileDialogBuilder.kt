/*
 * Passes R.string.proceed to d with an action calling fragment.requestFile with the given intent
 * and request code, skipping connection checks, and passes android.R.string.cancel to b with an
 * empty action.
 */
package com.dorderio.app.utilities

import android.content.Intent
import androidx.fragment.app.Fragment
import com.dorderio.presentations.R
import org.jetbrains.anko.AlertBuilder

class RequestFileDialogBuilder(
    private val fragment: Fragment,
    private val intent: Intent,
    private val requestCode: Int
) : (AlertBuilder<*>) -> Unit {

    override fun invoke(alertCompat: AlertBuilder<*>) {
        alertCompat.run {
            d(R.string.proceed) { fragment.requestFile(intent, requestCode, skipConnectionChecks = true) }
            b(android.R.string.cancel) { }
        }
    }
}
