/*
 * Private extension that shows fragment progress through showProgress with the processing string.
 */
package com.dorderio.app.utilities

import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.presentations.R

private fun ScreenFragment.showProgressDialog() = showProgress(R.string.processing)
