/*
 * Captures the Licenseable type as a Gson TypeToken for type-aware conversion.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Licenseable
import com.google.gson.reflect.TypeToken

class LicenseableTypeToken : TypeToken<Licenseable>()
