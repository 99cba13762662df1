package com.dorderio.app.activity

import com.dorderio.app.model.RestrictedTemplate
import com.google.gson.reflect.TypeToken

/**
 * Gson type for parsing template sets.
 */
class TemplateSetTypeToken : TypeToken<RestrictedTemplate>()
