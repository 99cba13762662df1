/*
 * Gives Gson the List<Licenseable> type when onItemsChanged serializes licenseables.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Licenseable
import com.google.gson.reflect.TypeToken

class LicenseablesListSerializationToken : TypeToken<List<Licenseable>>()
