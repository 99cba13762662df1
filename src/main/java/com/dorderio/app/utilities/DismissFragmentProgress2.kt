/*
 * Private extension adding a no-argument dismissProgressDialog call to ScreenFragment.
 */
package com.dorderio.app.utilities

import com.dorderio.core.fragment.ScreenFragment

private fun ScreenFragment.dismissProgressDialog() = dismissProgressDialog()
