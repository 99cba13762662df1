/*
 * Gson type token for parsing one RestrictedTemplate from JSON.
 */
package com.dorderio.app.fragments.template

import com.dorderio.app.model.RestrictedTemplate
import com.google.gson.reflect.TypeToken

class BrandingTemplateTypeToken : TypeToken<RestrictedTemplate>()
