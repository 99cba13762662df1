/*
 * Reads the template JSON's "size" object into a Size for andDo. If the JSON, its "size" key or a
 * nonzero dimension is missing, it substitutes 300 by 300 and logs an exception with projectId.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Size
import com.dorderio.core.util.Logger2
import org.json.JSONObject

fun DesignEditorActivity.parseCanvasSize(json: JSONObject?, andDo: (Size) -> Unit) {
    if (json != null && json.has("size")) {
        json.getJSONObject("size").run {
            // Width and height are read as ints, and org.json throws JSONException if either is
            // absent.
            var templateSize = Size(getInt("width").toFloat(), getInt("height").toFloat())
            if (templateSize.width == 0f || templateSize.height == 0f) {
                templateSize = Size(300f, 300f)
                Logger2.logException(Exception("bad tempateJson: $json, projectId: $projectId, nil canvas size from editor's design.get"))
            }

            andDo(templateSize)
        }
    } else {
        andDo(Size(300f, 300f))

        Logger2.logException(Exception("template json is null or does not have size. projectId: $projectId, invalid json from design.get.template"))
    }
}
