/*
 * Gson type token used to parse a RestrictedTemplate from JSON.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.RestrictedTemplate
import com.google.gson.reflect.TypeToken

class EditorRestrictedTemplateTypeToken : TypeToken<RestrictedTemplate>()
