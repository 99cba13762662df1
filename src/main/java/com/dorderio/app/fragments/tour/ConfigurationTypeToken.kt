/*
 * Gson type token for reading a list of format configurations.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.model.FormatConfig
import com.google.gson.reflect.TypeToken

class ConfigurationTypeToken : TypeToken<List<FormatConfig>>()
