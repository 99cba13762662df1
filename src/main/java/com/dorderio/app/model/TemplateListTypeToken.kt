/*
 * Gives Gson the generic type of a nullable RestrictedTemplate list.
 */
package com.dorderio.app.model

import com.google.gson.reflect.TypeToken

class TemplateListTypeToken : TypeToken<List<RestrictedTemplate>?>()
