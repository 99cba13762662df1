/*
 * Gives Gson the MutableList<Licenseable> type for reading the argLicenseables intent extra.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Licenseable
import com.google.gson.reflect.TypeToken

class LicenseablesListDeserializationToken : TypeToken<MutableList<Licenseable>>()
