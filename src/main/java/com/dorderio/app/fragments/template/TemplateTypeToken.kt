/*
 * Gson type token for RestrictedTemplate, the same type that ItemTypeToken captures.
 */
package com.dorderio.app.fragments.template

import com.dorderio.app.model.RestrictedTemplate
import com.google.gson.reflect.TypeToken

@Suppress("FunctionMaxLength")
class TemplateTypeToken : TypeToken<RestrictedTemplate>()
