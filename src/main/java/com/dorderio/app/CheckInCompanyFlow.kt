/*
 * Returns the current isInCompanyFlow value from the utilities package, unchanged.
 */
package com.dorderio.app

import com.dorderio.app.utilities.isInCompanyFlow

internal fun checkInCompanyFlow() = isInCompanyFlow
