/*
 * Shows progress through showProgress, passing the this_may_take_a_while and processing string
 * resources.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.presentations.R

fun VideoParts.showHeavyProcessingProgress() =
    showProgress(R.string.this_may_take_a_while, R.string.processing)
