package com.dorderio.app.activity

import com.dorderio.app.model.Template
import com.google.gson.reflect.TypeToken

/**
 * Gson type for parsing single templates.
 */
class TemplateTypeToken : TypeToken<Template>()
