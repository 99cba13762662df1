/*
 * Gson type token for parsing the stored convert ConversionStatus.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.model.ConversionStatus
import com.google.gson.reflect.TypeToken

internal class ConvertStatusTypeToken : TypeToken<ConversionStatus?>()
