/*
 * This TypeToken subclass hands Gson the RectF type to use when it deserializes.
 */
package com.dorderio.app.network

import android.graphics.RectF

import com.google.gson.reflect.TypeToken

class RectFTypeToken : TypeToken<RectF>()
