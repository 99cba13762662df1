/*
 * Gson type token for parsing a JSON list of RestrictedTemplate objects.
 */
package com.dorderio.app.fragments.template

import com.dorderio.app.model.RestrictedTemplate
import com.google.gson.reflect.TypeToken

class BrandingTemplateListTypeToken : TypeToken<List<RestrictedTemplate>>()
