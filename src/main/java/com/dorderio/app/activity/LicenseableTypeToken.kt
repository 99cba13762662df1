/*
 * Gson type token capturing Licenseable, for deserializing it by type.
 */
package com.dorderio.app.activity

import com.dorderio.app.model.Licenseable
import com.google.gson.reflect.TypeToken

class LicenseableTypeToken : TypeToken<Licenseable>()
