/*
 * Exposes normalizeDecimal as a String-to-String function object, identical to
 * NormalizeDecimalText.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.normalizeDecimal

object NormalizeDecimalText2 : (String) -> String {

    override fun invoke(s: String) = normalizeDecimal(s)

}
