/*
 * Gives Gson the full generic type Map<Long, SvgData>, which type erasure would otherwise lose.
 */
package com.dorderio.app.network

import com.dorderio.app.model.SvgData
import com.google.gson.reflect.TypeToken

class SvgDataForPageTypeToken : TypeToken<Map<Long, SvgData>>()
