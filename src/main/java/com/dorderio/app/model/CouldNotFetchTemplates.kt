/*
 * Shows a toast saying that templates could not be fetched.
 */
package com.dorderio.app.model

import com.dorderio.app.utilities.toast
import com.dorderio.presentations.R

internal fun FormatsRepository.showCouldNotFetchTemplates() {
    toast(R.string.could_not_fetch_templates, ctx)
}
