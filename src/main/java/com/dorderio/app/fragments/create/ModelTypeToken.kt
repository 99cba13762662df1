/*
 * Gson TypeToken subclass that captures the generic RestrictedTemplate type so it can be used for
 * reflective parsing.
 */
package com.dorderio.app.fragments.create

import com.dorderio.app.model.RestrictedTemplate
import com.google.gson.reflect.TypeToken

class ModelTypeToken : TypeToken<RestrictedTemplate>()
