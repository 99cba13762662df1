/*
 * Gson type token that keeps the List<Licenseable> element type, which erasure would drop.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.Licenseable
import com.google.gson.reflect.TypeToken

class LicenseablesListToken : TypeToken<List<Licenseable>>()
