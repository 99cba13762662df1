/*
 * Calls callback at once with a Country holding the upper-cased code; the name lookup uses the
 * code as given.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Country
import com.dorderio.core.util.toUpperCaseUS

fun fetchCountryByCode(code: String, callback: (Country) -> Unit) =
    callback(Country(code.toUpperCaseUS(), Country.getNameForCode(code)))
