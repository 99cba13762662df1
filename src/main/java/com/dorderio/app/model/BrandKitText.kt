package com.dorderio.app.model

import android.graphics.Color
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.core.base.formatColorHex
import com.dorderio.core.base.parseColorOrNull
import org.json.JSONException
import org.json.JSONObject

/**
 * A brand kit text: its words, an optional title and the look it is added to designs with. Its
 * "data" holds "name", "title", "text", "color" ("#RRGGBB"), "smart_type" (the kind of smart
 * text, e.g. a company field, if any) and "font" (family, style, size, flags and spacings).
 */
open class BrandKitText : BrandKitAsset {

    var text: String? = null

    var title: String? = null

    var color: Int = Color.BLACK

    var colorHex: String = formatColorHex(Color.BLACK)

    /** Kind of smart text this is, null for plain text */
    var smartAssetType: String? = null

    /** Style a text sticker made from this text is tagged with: its smart-text kind */
    val textStyle: String? get() = smartAssetType

    var textSettings: TextSettings = defaultTextSettings()

    /** The text as the server sends and takes it, with its id */
    val payload: JSONObject get() = toJsonWithId()

    constructor(text: String? = null) : super(0L, BrandKitAssetType.TEXT.toString(), 0, 0L) {
        this.text = text
    }

    constructor(joItem: JSONObject) : super(joItem) {
        val data = joItem.getJSONObject("data")
        text = data.optString("text").takeIf { data.has("text") }
        title = data.optString("title").takeIf { it.isNotEmpty() }
        smartAssetType = data.optString("smart_type").takeIf { it.isNotEmpty() }
        data.optString("color").takeIf { it.isNotEmpty() }?.parseColorOrNull()?.let {
            color = it
            colorHex = formatColorHex(it)
        }
        data.optJSONObject("font")?.let { textSettings = readTextSettings(it) }
    }

    override fun clone() = BrandKitText(toJsonWithId())

    override fun toJson(jo: JSONObject) = jo.apply {
        put("text", text)
        put("title", title)
        put("color", colorHex)
        put("smart_type", smartAssetType)
        put("font", writeTextSettings(textSettings))
    }

    companion object {
        private fun defaultTextSettings() = TextSettings(FontSelection(FontFamily.fromName("Nunito"), "Regular"), 22f)

        private fun readTextSettings(jo: JSONObject): TextSettings {
            val family = FontFamily.fromName(jo.optString("family", "Nunito"))
            val style = jo.optString("style", "Regular")
            return TextSettings(FontSelection(family, style), jo.optDouble("size", 22.0).toFloat()).apply {
                bold = jo.optBoolean("bold")
                italic = jo.optBoolean("italic")
                underline = jo.optBoolean("underline")
                uppercase = jo.optBoolean("uppercase")
                letterSpacing = jo.optDouble("letter_spacing", 0.0).toFloat()
                wordSpacing = jo.optDouble("word_spacing", 0.0).toFloat()
                lineHeight = jo.optDouble("line_height", 0.0).toFloat()
                paragraphSpacing = jo.optDouble("paragraph_spacing", 0.0).toFloat()
                alignment = TextSettings.Alignment.values().firstOrNull { it.name == jo.optString("alignment") }
                    ?: TextSettings.Alignment.left
            }
        }

        private fun writeTextSettings(settings: TextSettings) = JSONObject()
            .put("family", settings.fontSettings.font.familyName)
            .put("style", settings.fontSettings.style)
            .put("size", settings.fontSize.toDouble())
            .put("bold", settings.bold)
            .put("italic", settings.italic)
            .put("underline", settings.underline)
            .put("uppercase", settings.uppercase)
            .put("letter_spacing", settings.letterSpacing.toDouble())
            .put("word_spacing", settings.wordSpacing.toDouble())
            .put("line_height", settings.lineHeight.toDouble())
            .put("paragraph_spacing", settings.paragraphSpacing.toDouble())
            .put("alignment", settings.alignment.name)

        /**
         * A text from a field value: a brand kit text item as JSON (with its "data"), else the value
         * itself as the words.
         */
        fun parse(value: String?): BrandKitText {
            if (value != null && value.trimStart().startsWith("{")) {
                try {
                    val jo = JSONObject(value)
                    if (jo.has("data")) return BrandKitText(jo)
                } catch (e: JSONException) {
                    // not an item: the value is the text itself
                }
            }
            return BrandKitText(value)
        }

        fun of(value: String?): BrandKitText = parse(value)
    }
}
