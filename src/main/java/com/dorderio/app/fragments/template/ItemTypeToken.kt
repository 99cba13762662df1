/*
 * Gson type token that captures the RestrictedTemplate type for deserialization.
 */
package com.dorderio.app.fragments.template

import com.dorderio.app.model.RestrictedTemplate
import com.google.gson.reflect.TypeToken

@Suppress("FunctionMaxLength") class ItemTypeToken : TypeToken<RestrictedTemplate>()
