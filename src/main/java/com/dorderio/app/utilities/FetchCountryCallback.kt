/*
 * Forwards country to callback, taking its arguments in callback-first order.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Country

fun fetchCountryCallback(callback: (Country) -> Unit, country: Country) = callback(country)
