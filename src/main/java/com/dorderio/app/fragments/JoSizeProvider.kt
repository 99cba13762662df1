/*
 * Builds a JSON object with width, height and unit from the fragment's current format, reading it
 * at each call; format must be non-null or the call throws.
 */
package com.dorderio.app.fragments

import com.dorderio.app.fragments.template.Templates

import org.json.JSONObject

class JoSizeProvider(private val outer: Templates) : () -> JSONObject {
    override fun invoke(): JSONObject =
        JSONObject()
        .put("width", outer.format!!.width)
        .put("height", outer.format!!.height)
        .put("unit", outer.format!!.unit)
}
