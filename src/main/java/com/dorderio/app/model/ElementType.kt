/*
 * Names each element kind with three strings. inEditor matches the editor JSON type, inConfig
 * prefixes launch-data restriction keys, and inPermissions prefixes permission flags; the last two
 * default to inEditor. Native stickers have an empty config prefix. Background and unknown have
 * empty editor and permission names.
 */
package com.dorderio.app.model

enum class ElementType(
    val inEditor: String? = "",
    val inConfig: String? = inEditor,
    val inPermissions: String? = inEditor,
    val isText: Boolean = false,
    val isNativeSticker: Boolean = false
) {
    unknown,
    multiSelect(inConfig = "multiselect"),
    text(inEditor = "text", isText = true),
    textInsideSticker(inEditor = text.inEditor, isText = true),
    sticker(inEditor = "vector", inConfig = "sticker"),
    image(inEditor = "image"),
    logo(inEditor = "logo", inConfig = sticker.inConfig),
    icon(inEditor = "icon", inConfig = sticker.inConfig),
    background(inConfig = "background"),
    /**
     * Shape shares the sticker's "vector" permission prefix.
     */
    shape(inEditor = "shape", inPermissions = sticker.inPermissions),
    video(inEditor = "video"),

    group(inEditor = "element", inConfig = "group"),

    textSticker(inEditor = text.inEditor, inConfig = "", isText = true, isNativeSticker = true),
    imageSticker(inEditor = "imageSticker", inConfig = "", isNativeSticker = true),
    elementSticker(inEditor = "elementSticker", inConfig = "", isNativeSticker = true),
    svgSticker(inEditor = "svgSticker", inConfig = "", isNativeSticker = true),

    template,
    page,
    videoPart,

    qrCode(inEditor = "qrcode")
}
