/*
 * Gson TypeToken capturing ConversionStatus, the same type that PdfResultType captures.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.ConversionStatus
import com.google.gson.reflect.TypeToken

class PdfStatusType : TypeToken<ConversionStatus>()
