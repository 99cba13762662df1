/*
 * Gson TypeToken for ConversionStatus, usable wherever Gson needs a captured Type.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.ConversionStatus
import com.google.gson.reflect.TypeToken

class PdfResultType : TypeToken<ConversionStatus>()
