/*
 * Models one element of an editor page and decides which editing actions it offers. The JSON
 * constructor merges element and page permissions, dispatches on ElementType to a companion parser
 * that fills the fields and any children, attaches the page animation, then calls
 * updateApplicableActions. Each action rule and the isEditable check combine permitted, which
 * reads "basic" permission flags and recurses into a group's children, with isSupported, which
 * reads per-key restrictions from the launch data. Children of groups, stickers and vector shapes
 * link back through parentId and parent, and thumbnail state persists in preferences keyed by id.
 */
package com.dorderio.app.model

import android.content.Context
import android.graphics.PointF
import android.graphics.RectF
import com.dorderio.app.Dorderio
import com.dorderio.app.utilities.CrashReporter as CrashlyticsLogger
import com.dorderio.app.utilities.canUseAiWrite
import com.dorderio.app.utilities.canUseAnimation
import com.dorderio.app.utilities.canUseBackgroundRemoverForPlan
import com.dorderio.app.utilities.errorSummary
import com.dorderio.app.utilities.findUrl
import com.dorderio.app.utilities.toFontStyleName
import com.dorderio.app.utilities.getSentryIds
import com.dorderio.app.utilities.isBoldStyle
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.utilities.isFunctionEnabled
import com.dorderio.app.utilities.mapObjectsTo as mapJsonTo
import com.dorderio.app.utilities.replaceImageSubPath as replaceUrlPart
import com.dorderio.core.base.cacheDir
import com.dorderio.core.base.dpAsPx
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.getBooleanResource
import com.dorderio.core.base.prefs
import com.dorderio.core.base.put
import com.dorderio.core.util.fromJsonOrNull
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.isWebUrl
import com.dorderio.core.util.logD
import com.dorderio.core.util.logException
import com.dorderio.core.util.logW
import com.dorderio.core.util.nameLowercase
import com.dorderio.core.util.optStringNull
import com.dorderio.presentations.R
import io.sentry.Sentry
import java.io.File
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject
import com.google.gson.reflect.TypeToken

/**
 * id is mutable because copyLicenseDataFrom may overwrite it with another item's license id when
 * mediaId is null; type drives every per-type branch below.
 */
class EditorElement(var id: String, var type: ElementType) : Licenseable() {
    /**
     * Reads "id" and "type" with getString, so a dictionary missing either one throws
     * JSONException. Permissions are settled before parsing because the group and sticker parsers
     * copy this element's permissions object into their children. Actions come last because they
     * read the parsed fields.
     */
    constructor(joElement: JSONObject, joPermissions: JSONObject?, page: Page?, context: Context?, notifyIfNotInResources: Boolean = true) : this(
        joElement.getString("id"),
        joElement.getString("type")
    ) {
        // Only the first object of the "permissions" array is used. A missing array leaves an
        // empty object, so permissions is non-null for the rest of the constructor.
        permissions = joElement.optJSONArray("permissions")?.optJSONObject(0) ?: JSONObject()

        // A background with no permissions of its own, in the company flow, takes the page entry
        // for "background". When that entry is absent, it gets a default that denies image, color
        // and opacity. A page entry that is an object comes back from optString as JSON text and
        // is parsed again here.
        if (type == ElementType.background && permissions!!.length() == 0)
            if (joPermissions != null && isInCompanyFlow())
                try {
                    permissions = JSONObject(joPermissions.optString(type.nameLowercase, JSONObject().put("basic", JSONObject().put("image", false).put("color", false)).put("opacity", false).toString()))
                } catch (t: Throwable) {
                    // Coroutine cancellation is rethrown rather than logged; any other parse
                    // failure is logged and leaves the empty permissions object in place.
                    if (t is CancellationException) throw t
                    logException(6, t)
                }

        // Page-level flags only fill gaps in "basic"; a key the element already has wins. Example:
        // element basic {"text_colour":false} and page {"text_colour":true,"image_crop":false}
        // give {"text_colour":false,"image_crop":false}.
        if (joPermissions != null && joPermissions.names() != null) {
            if (!permissions!!.has("basic"))
                permissions!!.put("basic", JSONObject())

            val basic = permissions!!.getJSONObject("basic")

            for (i in 0 until joPermissions.names()!!.length()) {
                val name = joPermissions.names()!!.getString(i)

                if (!basic.has(name)) {
                    basic.put(name, joPermissions.get(name))
                }
            }
        }

        // Types with no branch here (unknown, multiSelect, template, page, videoPart) keep their
        // default field values.
        when (type) {
            ElementType.text, ElementType.textInsideSticker, ElementType.textSticker -> parseTextElementFromDictIntoElement(joElement, this, notifyIfNotInResources)
            ElementType.sticker, ElementType.qrCode -> parseStickerElementFromDictIntoElement(joElement, this, context, notifyIfNotInResources)
            ElementType.image -> parseImageElementFromDictIntoElement(joElement, this, joPermissions)
            ElementType.logo, ElementType.icon -> parseLogoElementFromDictIntoElement(joElement, this)
            ElementType.background -> parseBackgroundElementFromDictIntoElement(joElement, this)
            ElementType.shape -> parseShapeElementFromDictIntoElement(joElement, this)
            ElementType.video -> parseVideoElementFromDictIntoElement(joElement, this)
            ElementType.group -> parseGroupElementFromDictIntoElement(joElement, this)
            ElementType.imageSticker,
            ElementType.elementSticker,
            ElementType.svgSticker -> parseDrawableStickerIntoElement(joElement, this)
            else -> {}
        }

        // The animation is keyed by element id in the page's animation map; without a page it
        // stays null.
        animation = page?.animations()?.get(id)

        // Runs last because the action rules read link, locked, url, the vector lists and the
        // other fields the parsers just set.
        updateApplicableActions(context)
    }

    /**
     * Builds an element with no dictionary, permissions or actions, mapping the type string
     * through elementTypeFrom. The group parser builds its children this way.
     */
    constructor(id: String, type: String) : this(id, type.elementTypeFrom)

    //region Required Properties

    var dict: JSONObject? = null

    //endregion

    //region Optional Properties

    var scale = 1f

    var speed = 1f

    var volume = 1f

    var text: String? = null

    var fillColor: String? = null

    var strokeColor: String? = null

    var strokeOpacity = 0f

    var mediaId: String? = null

    var isVector = false

    /**
     * Chooses the image shown for the element's layer. The thumbnail wins when it is a local path,
     * when it equals url (including both being null), or when the element is a YouTube video.
     * Otherwise a web url is rewritten to its tablet or mobile variant according to the is_tablet
     * resource, and a non-web url is returned unchanged.
     */
    val layerUrl: String?
        get() {
            val thumb = thumbUrl

            return if (thumb != null && !thumb.isWebUrl() || thumbUrl == url || isYouTubeVideo)
                thumbUrl
            else {
                val source = url

                if (source != null && source.isWebUrl()) {
                    if (getBooleanResource(R.bool.is_tablet))
                        source.replaceUrlPart("/tab/")
                    else
                        source.replaceUrlPart("/mobile/")
                } else
                    source
            }
        }

    /**
     * Each read creates the cache folder if needed and returns the path for this id; the file
     * itself may not exist yet. deleteEditorThumbsCache removes the same folder.
     */
    val thumbFile: File
        get() {
            val dirCache = File(cacheDir, "editor_thumbnails")
            dirCache.mkdirs()
            return File(dirCache, "$id.png")
        }

    var link: String? = null

    var locked = false

    var imageLocked = false

    var cleanIcon = false

    /**
     * Set by the common parser only when both dimensions are positive; otherwise it is null.
     */
    var size: Size? = null

    var position: PointF? = null

    var positionTime: Long? = null

    /**
     * Unrotated rectangle from position and current size, null unless both are set. Example:
     * position (10, 20) and size 100 x 50 give (10, 20, 110, 70).
     */
    val originalBounds: RectF?
        get() {
            val position = this.position
            val size = this.size
            return if (position != null && size != null) {
                RectF(position.x, position.y, position.x + size.currentWidth, position.y + size.currentHeight)
            } else
                null
        }

    /**
     * A parsed crop area takes precedence over the position-and-size rectangle.
     */
    val bounds: RectF?
        get() {
            return cropArea ?: originalBounds
        }

    var rotation = 0f

    var opacity = 1f

    var flippedHorizontally = false
    var flippedVertically = false

    /**
     * Child shape elements whose strokes can be edited, filled by
     * parseInnerShapesFromDictIntoElement. A child can be in this list and in vectorShapes at
     * once.
     */
    var vectorStrokes: MutableList<EditorElement>? = null

    /**
     * Child shape elements that have a fill color. For stickers, logos and icons, each position in
     * this list gets one VectorFillColor action by index.
     */
    var vectorShapes: MutableList<EditorElement>? = null

    var cut = false

    var backgroundRemoved = false

    var fitStretch = false

    var reverse = false

    var svgPath: String? = null

    var svgString: String? = null

    //region Properties For Video Elements

    var isYouTubeVideo = false

    var autoPlay = false

    var fadeTime = 0L
    var startTime: Long? = null
    var endTime: Long? = null
    var loop = false
    var fullscreen = false
    var mute = false
    var videoControls = false
    var moveToNext = false

    //endregion

    //region Properties For Text Elements

    var textSettings: TextSettings? = null

    //endregion

    //region Properties for Sticker Elements

    var stickerTexts: MutableList<EditorElement>? = null

    /**
     * Set from "placeholder". A photo frame sticker offers image replace, crop and flip as an
     * image does.
     */
    var photoFrame = false

    /**
     * The key of this text inside its sticker's "texts" object. It differs from id when the text
     * carries its own "id".
     */
    var innerElementKey: String? = null

    /**
     * The sticker's raw "inner_element" object, kept as JSON.
     */
    var innerElementDict: JSONObject? = null

    //endregion

    //region Properties for Shape Elements

    var subElements: MutableList<EditorElement>? = null

    /**
     * Id of the owning group, sticker or shape. A non-null value marks a child, which disables
     * crop, layer ordering, grouping, animation and links.
     */
    var parentId: String? = null

    var parent: EditorElement? = null

    var strokeWidth: Float? = null

    /**
     * Set only from a "crop_area" entry with positive width and height.
     */
    var cropArea: RectF? = null

    //endregion

    //region Properties for Background Elements

    var backgroundPermissions: JSONObject? = null

    //endregion

    //endregion

    //region Other Properties

    var containsDetails = true

    /**
     * Marked transient so serializers that honour the modifier, such as Gson, skip the actions;
     * updateApplicableActions rebuilds them from the other fields.
     */
    @Transient
    var applicableActions: MutableList<ElementAction> = mutableListOf()

    /**
     * Permission JSON for this element. "basic" holds the flags read by permitted; lists under
     * "source", "images", "dictionary" and "colors" restrict choices; top-level "email" and
     * "opacity" are read directly.
     */
    var permissions: JSONObject? = null

    var animation: String? = null

    //endregion

    fun allowMultiSelect(): Boolean = when (type) {
        // Structural types cannot join a multi-selection; every other type can.
        ElementType.background, ElementType.template, ElementType.unknown, ElementType.page, ElementType.videoPart -> false
        else -> true
    }

    /**
     * Reads the saved state from the default preferences under a key built from id. A missing,
     * "{}" or unreadable value falls back to baseThumbState built from the current fields. Read
     * failures are logged and cancellation is rethrown.
     */
    val thumbState: ThumbState
        get() {
            var state: ThumbState? = null
            val preferences = prefs(null)

            try {
                val json = preferences.getString("prefsKeyThumbStateFor_$id", null)
                if (json != null && json != "{}")
                    state = json.fromJsonOrNull<ThumbState>()
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                logException(6, t)
            }

            return state ?: baseThumbState
        }

    val baseThumbState: ThumbState
        get() {
            return ThumbState(flippedHorizontally, flippedVertically, rotation, opacity)
        }

    /**
     * Writes under the same key that thumbState reads, so the state is kept per element id.
     */
    fun setThumbState(value: ThumbState) {
        prefs(null).put("prefsKeyThumbStateFor_$id", value, null)
    }

    /**
     * Walks up through parentId using the map of groups. An element with no parent is its own
     * root, and an ancestor id missing from the map yields null. Example: a child of group g1
     * whose own parentId is null returns g1.
     */
    fun findRoot(groupsByIds: Map<String, EditorElement>): EditorElement? =
        if (parentId == null) this else groupsByIds[parentId!!]?.findRoot(groupsByIds)

    /**
     * Builds the action list in a local list and swaps it in at the end. The order is: shared
     * leading actions for types with a permission prefix, then type-specific actions, then shared
     * trailing actions. A final rule drops a list that holds only Animate and AddLink.
     */
    fun updateApplicableActions(context: Context?) {
        val applicableActions = mutableListOf<ElementAction>()

        // c prefixes launch-data keys for isSupported, and p prefixes permission flags for
        // permitted. For a text element both are "text", so "%s_deletion".format(p) is
        // "text_deletion".
        val c = type.inConfig
        val p = type.inPermissions

        // Types with an empty permission prefix, such as background, skip both shared blocks.
        // RemoveLink and Ungroup are exclusive: a group with a link shows only RemoveLink.
        if (!p.isNullOrEmpty()) {
            if (link != null && !type.isNativeSticker && isSupported("$c.unlink"))
                (ElementAction(context, ElementActionType.RemoveLink, this)).also { applicableActions.add(it) }
            else if (type == ElementType.group && isSupported("$c.ungroup"))
                (ElementAction(context, ElementActionType.Ungroup, this)).also { applicableActions.add(it) }

            if (locked && permitted("%s_position".format(p)) && isSupported("$c.unlock"))
                (ElementAction(context, ElementActionType.Unlock, this)).also { applicableActions.add(it) }

            if (permitted("%s_deletion".format(p)) && isSupported("$c.remove"))
                (ElementAction(context, ElementActionType.Delete, this)).also { applicableActions.add(it) }
            
            // Native stickers always get display time and fade, with no permission or support
            // check.
            if (type.isNativeSticker) {
                applicableActions.plusAssign(ElementAction(context, ElementActionType.DisplayTime, this))
                applicableActions += ElementAction(context, ElementActionType.Fade, this)
            }
        }

        when (type) {
            ElementType.text, ElementType.textInsideSticker, ElementType.textSticker -> {
                if (permitted("text_change_content") && isSupported("$c.content")) {
                    applicableActions.plusAssign(ElementAction(context, ElementActionType.EditText, this))

                    // AI writing is offered only when the text is not restricted to a fixed
                    // dictionary of options, is not a native text sticker, and is not email-only.
                    if (canUseAiWrite() && type != ElementType.textSticker && isSupported("$c.ai_write") && !isEmailOnly) {
                        if (textOptions().isNullOrEmpty())
                            applicableActions.plusAssign(ElementAction(context, ElementActionType.AiWriteText, this))
                    }

                    applicableActions.plusAssign(ElementAction(context, ElementActionType.ReplaceText, this))
                }

                if (permitted("text_colour") && isSupported("$c.color"))
                    applicableActions.plusAssign(ElementAction(context, ElementActionType.TextColor, this))

                if (permitted("text_font_family") && isSupported("$c.fontfamily"))
                    applicableActions.plusAssign(ElementAction(context, ElementActionType.TextFont, this))

                if (permitted("text_font_size") && isSupported("$c.fontsize"))
                    applicableActions.plusAssign(ElementAction(context, ElementActionType.FontSize, this))

                if (permitted("%s_opacity".format(p)) && isSupported("$c.opacity"))
                    applicableActions.plusAssign(ElementAction(context, ElementActionType.Opacity, this))

                if (permitted("text_decoration")) {
                    if (type != ElementType.textSticker && isSupported("$c.highlight.color"))
                        applicableActions.plusAssign(ElementAction(context, ElementActionType.HighlightColor, this))

                    // Each submenu action collects its supported sub-actions and is added only
                    // when at least one was supported.
                    val all = ElementAction(context, ElementActionType.TextStyleAll, this)

                    if (isSupported("$c.bold"))
                        all.subActions += ElementAction(context, ElementActionType.Bold, this)

                    if (isSupported("$c.italic"))
                        all.subActions += ElementAction(context, ElementActionType.Italic, this)

                    if (isSupported("$c.underline"))
                        all.subActions += ElementAction(context, ElementActionType.Underline, this)

                    if (isSupported("$c.bullets"))
                        all.subActions += ElementAction(context, ElementActionType.BulletPoints, this)

                    if (all.subActions.isNotEmpty())
                        applicableActions.add(all)
                }

                if (permitted("text_alignment")) {
                    val all = ElementAction(context, ElementActionType.TextAlignmentAll, this)

                    if (isSupported("$c.align.left"))
                        all.subActions += ElementAction(context, ElementActionType.TextAlignmentLeft, this)

                    if (isSupported("$c.align.center"))
                        all.subActions += ElementAction(context, ElementActionType.TextAlignmentCenter, this)

                    if (isSupported("$c.align.right"))
                        all.subActions += ElementAction(context, ElementActionType.TextAlignmentRight, this)

                    // Native stickers offer only left, center and right alignment.
                    if (!type.isNativeSticker) {
                        if (isSupported("$c.align.justify_left"))
                            all.subActions += ElementAction(context, ElementActionType.JustifyLeft, this)

                        if (isSupported("$c.align.justify_right"))
                            all.subActions += ElementAction(context, ElementActionType.JustifyCenter, this)

                        if (isSupported("$c.align.justify_center"))
                            all.subActions += ElementAction(context, ElementActionType.JustifyRight, this)

                        if (isSupported("$c.align.justify_full"))
                            all.subActions += ElementAction(context, ElementActionType.JustifyFull, this)
                    }

                    if (all.subActions.isNotEmpty())
                        applicableActions += all
                }

                if (permitted("text_spacing")) {
                    val all = ElementAction(context, ElementActionType.SpacingAll, this)

                    // Paragraph, word and indent spacing are skipped for native stickers; letter
                    // and line spacing are not.
                    if (!type.isNativeSticker && isSupported("$c.spacing.paragraph"))
                        all.subActions += ElementAction(context, ElementActionType.ParagraphSpacing, this)

                    if (isSupported("$c.spacing.line"))
                        all.subActions += ElementAction(context, ElementActionType.LineSpacing, this)

                    if (!type.isNativeSticker && isSupported("$c.spacing.word"))
                        all.subActions += ElementAction(context, ElementActionType.WordSpacing, this)

                    if (isSupported("$c.spacing.letter"))
                        all.subActions += ElementAction(context, ElementActionType.LetterSpacing, this)

                    if (!type.isNativeSticker && isSupported("$c.spacing.margin"))
                        all.subActions += ElementAction(context, ElementActionType.Indent, this)

                    if (all.subActions.isNotEmpty())
                        applicableActions += all
                }
            }
            ElementType.sticker -> {
                // A photo frame sticker behaves like an image. It gets ReplaceImage when image
                // content is permitted or a fixed image list exists, and Crop only at top level.
                // Both flips come under the image rotation flag and the plain "flip" key.
                if (photoFrame) {
                    if ((permitted("image_content") || !imageOptions().isNullOrEmpty()) && isSupported("$c.replace"))
                        applicableActions += ElementAction(context, ElementActionType.ReplaceImage, this)

                    if (permitted("image_crop") && parentId == null && isSupported("$c.crop"))
                        applicableActions += ElementAction(context, ElementActionType.Crop, this)

                    if (permitted("%s_rotation".format(ElementType.image.inPermissions)) && isSupported("$c.flip")) {
                        val all = ElementAction(context, ElementActionType.FlipAll, this)
                        all.subActions.add(ElementAction(context, ElementActionType.FlipHorizontal, this))
                        all.subActions.add(ElementAction(context, ElementActionType.FlipVertical, this))
                        applicableActions += all
                    }
                }

                if (permitted("vector_colour") && isSupported("$c.fill.color"))
                    addVectorShapeActionsIntoArrayWithElement(applicableActions, this, context)

                // Stroke actions need at least one parsed stroke shape as well as the
                // vector_stroke flag.
                if (vectorStrokes?.isNotEmpty() == true && permitted("vector_stroke")) {
                    if (isSupported("$c.stroke.color"))
                        applicableActions += ElementAction(context, ElementActionType.StrokeColor, this)

                    if (isSupported("$c.stroke.width"))
                        applicableActions += ElementAction(context, ElementActionType.Stroke, this)
                }

                if (permitted("%s_opacity".format(p)) && isSupported("$c.opacity"))
                    applicableActions += ElementAction(context, ElementActionType.Opacity, this)

                if (permitted("%s_rotation".format(p))) {
                    // Sticker flips are offered only when the sticker holds no texts.
                    if (stickerTexts.isNullOrEmpty()) {
                        val all = ElementAction(context, ElementActionType.FlipAll, this)
                        if (isSupported("$c.flip.horizontal"))
                            all.subActions.add(ElementAction(context, ElementActionType.FlipHorizontal, this))
                        if (isSupported("$c.flip.vertical"))
                            all.subActions.add(ElementAction(context, ElementActionType.FlipVertical, this))
                        if (all.subActions.isNotEmpty())
                            applicableActions += all
                    }
                }

                // A sticker holding texts can be ungrouped; this is checked against the group
                // config key rather than the sticker's.
                if (stickerTexts != null && stickerTexts?.size!! > 0) {
                    if (isSupported("${ElementType.group.inConfig}.ungroup")) {
                        applicableActions += ElementAction(context, ElementActionType.Ungroup, this)
                    }
                }
            }
            ElementType.image -> {
                if ((permitted("image_content") || !imageOptions().isNullOrEmpty()) && isSupported("$c.replace"))
                    applicableActions += ElementAction(context, ElementActionType.ReplaceImage, this)

                if (permitted("image_crop") && parentId == null && isSupported("$c.crop"))
                    applicableActions += ElementAction(context, ElementActionType.Crop, this)

                // Background removal needs a url, no earlier removal, image content permission, no
                // fixed image list, and plan access.
                if (!url.isNullOrEmpty() && !backgroundRemoved && permitted("image_content") && imageOptions().isNullOrEmpty() && canUseBackgroundRemoverForPlan() && isSupported("$c.remove_background"))
                    applicableActions += ElementAction(context, ElementActionType.RemoveBackground, this)

                if (permitted("%s_opacity".format(p)) && isSupported("$c.opacity"))
                    applicableActions += ElementAction(context, ElementActionType.Opacity, this)

                if (permitted("%s_rotation".format(ElementType.image.inPermissions)) && isSupported("$c.flip")) {
                    val all = ElementAction(context, ElementActionType.FlipAll, this)
                    all.subActions.add(ElementAction(context, ElementActionType.FlipHorizontal, this))
                    all.subActions.add(ElementAction(context, ElementActionType.FlipVertical, this))
                    applicableActions += all
                }

                // Removes everything from the first slash that is followed by a non-digit.
                // Example: "123/45/img.png" keeps "123/45".
                val urlWithoutTrailingDigits = url.orEmpty().trim().replace("/[^\\d].*".toRegex(), "").trim()

                // In the company flow an image can only become the background if the background accepts it
                val canReplaceBackground =
                    if (isInCompanyFlow())
                        // In the company flow, an image needs "image_deletion" permission and
                        // background permissions from the page. The background must not deny
                        // images. If the background has an accepted image list, the url prefix
                        // must be non-empty and contained in one of its entries. A missing list
                        // passes, because the let yields null and null != false.
                        permitted("%s_deletion".format(type.name)) &&
                            backgroundPermissions != null &&
                            backgroundPermissions!!.optJSONObject("basic")
                                ?.optBoolean("image") != false &&
                            backgroundPermissions!!.optJSONObject("images")?.optJSONArray("list")
                                ?.let { accepted ->
                                    urlWithoutTrailingDigits.isNotEmpty() && accepted.toStringList()
                                        .any { it.contains(urlWithoutTrailingDigits) }
                                } != false
                    else true

                // Also requires the background's own replace key, since the image becomes the
                // background.
                if (canReplaceBackground && isSupported("$c.use_as_background") && isSupported("${ElementType.background.inConfig}.replace"))
                    applicableActions += ElementAction(context, ElementActionType.UseAsBackground, this)
            }
            // Logos and icons share the sticker config keys but use their own "logo_" or "icon_"
            // flags. A fixed image list alone also enables replace.
            ElementType.logo, ElementType.icon -> {
                val isLogo = type == ElementType.logo

                if ((isLogo && permitted("logo_replace") || type == ElementType.icon && permitted("icon_replace") || !imageOptions().isNullOrEmpty()) && isSupported("$c.replace"))
                    applicableActions += ElementAction(context, ElementActionType.ReplaceElement, this)

                // Color and stroke actions apply only to vector logos and icons. The stroke
                // actions also need the colour flag, because they are nested inside its check.
                if (isVector) {
                    if (((isLogo && permitted("logo_colour")) || (type == ElementType.icon && permitted("icon_colour"))) && isSupported("$c.fill.color")) {
                        addVectorShapeActionsIntoArrayWithElement(applicableActions, this, context)

                        if (vectorStrokes?.isNotEmpty() == true && ((isLogo && permitted("logo_stroke")) || (type == ElementType.icon && permitted("icon_stroke")))) {
                            if (isSupported("$c.stroke.color"))
                                applicableActions += ElementAction(context, ElementActionType.StrokeColor, this)

                            if (isSupported("$c.stroke.width"))
                                applicableActions += ElementAction(context, ElementActionType.Stroke, this)
                        }
                    }
                }

                if (permitted("%s_opacity".format(p)) && isSupported("$c.opacity"))
                    applicableActions += ElementAction(context, ElementActionType.Opacity, this)

                // Vector logo and icon flips use the sticker's "vector_rotation" flag.
                if (isVector && permitted("%s_rotation".format(ElementType.sticker.inPermissions))) {
                    val all = ElementAction(context, ElementActionType.FlipAll, this)

                    if (isSupported("$c.flip.horizontal"))
                        all.subActions.add(ElementAction(context, ElementActionType.FlipHorizontal, this))

                    if (isSupported("$c.flip.vertical"))
                        all.subActions.add(ElementAction(context, ElementActionType.FlipVertical, this))

                    if (all.subActions.isNotEmpty())
                        applicableActions += all
                }
            }
            // Background flags are the plain keys "image" and "color" in basic, matching the
            // default built in the constructor. Delete needs a permitted image or color that is
            // actually present.
            ElementType.background -> {
                val hasImage = url != null
                val hasColor = fillColor != null

                if ((permitted("image") && hasImage || permitted("color") && hasColor) && isSupported("$c.remove"))
                    applicableActions += ElementAction(context, ElementActionType.Delete, this)

                if ((permitted("image") || !imageOptions().isNullOrEmpty()) && isSupported("$c.replace"))
                    applicableActions += ElementAction(context, ElementActionType.ReplaceImage, this)

                if (permitted("image") && hasImage && parentId == null && isSupported("$c.crop"))
                    applicableActions += ElementAction(context, ElementActionType.Crop, this)

                if (!url.isNullOrEmpty() && !backgroundRemoved && permitted("image") && imageOptions().isNullOrEmpty() && canUseBackgroundRemoverForPlan() && isSupported("$c.remove_background"))
                    applicableActions += ElementAction(context, ElementActionType.RemoveBackground, this)

                if (permitted("color") && isSupported("$c.color"))
                    applicableActions += ElementAction(context, ElementActionType.FillColor, this)

                // Opacity reads top-level "opacity", not basic. A missing key allows it outside
                // the company flow and denies it inside; null permissions allow it because null !=
                // false. An image must also be present.
                if (permissions?.optBoolean("opacity", isInCompanyFlow().not()) != false && hasImage && isSupported("$c.opacity"))
                    applicableActions += ElementAction(context, ElementActionType.Opacity, this)

                if (permitted("image") && hasImage && isSupported("$c.flip")) {
                    val all = ElementAction(context, ElementActionType.FlipAll, this)
                    all.subActions.add(ElementAction(context, ElementActionType.FlipHorizontal, this))
                    all.subActions.add(ElementAction(context, ElementActionType.FlipVertical, this))
                    applicableActions += all
                }
            }
            // Shapes get fill and stroke color under one flag and stroke width under another;
            // ConvertToImageBox needs image content permission.
            ElementType.shape -> {
                if (permitted("vector_colour")) {
                    if (isSupported("$c.fill.color"))
                        applicableActions += ElementAction(context, ElementActionType.FillColor, this)
                    if (isSupported("$c.stroke.color"))
                        applicableActions += ElementAction(context, ElementActionType.StrokeColor, this)
                }

                if (permitted("vector_stroke") && isSupported("$c.stroke.width"))
                    applicableActions += ElementAction(context, ElementActionType.Stroke, this)

                if (permitted("%s_opacity".format(p)) && isSupported("$c.opacity"))
                    applicableActions += ElementAction(context, ElementActionType.Opacity, this)

                if (permitted("%s_rotation".format(p))) {
                    val all = ElementAction(context, ElementActionType.FlipAll, this)
                    if (isSupported("$c.flip.horizontal"))
                        all.subActions.add(ElementAction(context, ElementActionType.FlipHorizontal, this))
                    if (isSupported("$c.flip.vertical"))
                        all.subActions.add(ElementAction(context, ElementActionType.FlipVertical, this))
                    if (all.subActions.isNotEmpty())
                        applicableActions += all
                }

                if (permitted("image_content") && isSupported("$c.image_box"))
                    applicableActions.plusAssign(ElementAction(context, ElementActionType.ConvertToImageBox, this))
            }
            ElementType.video -> {
                if ((permitted("video_replace") || !videoOptions().isNullOrEmpty()) && isSupported("$c.replace"))
                    applicableActions += ElementAction(context, ElementActionType.ReplaceVideo, this)

                // The url is appended to a youtu.be host, and ViewVideo is offered only if findUrl
                // recognises the result.
                if (isYouTubeVideo && url != null && "www.youtu.be/$url".findUrl != null)
                    applicableActions += ElementAction(context, ElementActionType.ViewVideo, this)

                // All six playback flags are offered together, and for YouTube videos only.
                if (isYouTubeVideo && permitted("video_flags") && isSupported("$c.flags")) {
                    applicableActions += ElementAction(context, ElementActionType.Autoplay, this)
                    applicableActions += ElementAction(context, ElementActionType.Mute, this)
                    applicableActions += ElementAction(context, ElementActionType.MoveToNext, this)
                    applicableActions += ElementAction(context, ElementActionType.VideoControls, this)
                    applicableActions += ElementAction(context, ElementActionType.Fullscreen, this)
                    applicableActions += ElementAction(context, ElementActionType.Loop, this)
                }
            }
            ElementType.group -> {
                if (permitted("%s_opacity".format(p)) && isSupported("$c.opacity"))
                    applicableActions += ElementAction(context, ElementActionType.Opacity, this)
            }
            // isSupported returns true for native stickers, so every support check in this branch
            // passes. The actions depend only on the element's own data.
            ElementType.imageSticker, ElementType.elementSticker, ElementType.svgSticker -> {
                applicableActions += ElementAction(context, if (type == ElementType.imageSticker) ElementActionType.ReplaceImage else ElementActionType.ReplaceElement, this)

                if (type == ElementType.svgSticker) {
                    // Fill colors come from shape ids parsed as integers, sorted and made unique;
                    // a non-numeric id throws NumberFormatException. Example: ids "2", "0", "2"
                    // give {0, 2}, which adds no FillColor and two VectorFillColor actions, for 0
                    // and 2.
                    val colors = vectorShapes?.filter { it.fillColor != null }?.map { it.id.toInt() }?.sorted()?.toSet()

                    // A FillColor for the whole sticker is added when there are no shapes or more
                    // than three distinct colors. A shape list with no fill colors adds neither
                    // this nor any per-color action.
                    if (colors == null || colors.size > 3)
                        applicableActions += ElementAction(context, ElementActionType.FillColor, this)

                    colors?.forEach {
                        applicableActions += ElementAction(context, ElementActionType.VectorFillColor, this, it)
                    }

                    // Stroke actions need both a stroke color and a width; the inner shape parser
                    // copies these up from the first colored stroke.
                    if (strokeColor != null && strokeWidth != null) {
                        applicableActions += ElementAction(context, ElementActionType.StrokeColor, this)
                        applicableActions += ElementAction(context, ElementActionType.Stroke, this)
                    }
                }

                applicableActions += ElementAction(context, ElementActionType.Crop, this)

                if (!url.isNullOrEmpty() && !backgroundRemoved && canUseBackgroundRemoverForPlan() && isSupported("image.remove_background"))
                    applicableActions += ElementAction(context, ElementActionType.RemoveBackground, this)

                applicableActions += ElementAction(context, ElementActionType.Opacity, this)

                val flip = ElementAction(context, ElementActionType.FlipAll, this)
                flip.subActions += ElementAction(context, ElementActionType.FlipHorizontal, this)
                flip.subActions += ElementAction(context, ElementActionType.FlipVertical, this)
                applicableActions += flip
            }
            else -> {}
        }

        // Shared trailing actions, again only for types with a permission prefix.
        if (!p.isNullOrEmpty()) {
            // Animation and links are only for top-level, non-native elements, and video never
            // gets AddLink.
            if (!type.isNativeSticker && parentId == null) {
                if (canUseAnimation() && permitted("function_animation_file"))
                    applicableActions += ElementAction(context, ElementActionType.Animate, this)

                if (link == null && c != ElementType.video.inConfig && isSupported("$c.link"))
                    applicableActions += ElementAction(context, ElementActionType.AddLink, this)
            }


            if (!locked && permitted("%s_position".format(p)) && isSupported("$c.lock"))
                applicableActions += ElementAction(context, ElementActionType.Lock, this)
                

            // Rotation is withheld from YouTube videos.
            if (permitted("%s_rotation".format(p)) && !isYouTubeVideo && isSupported("$c.rotate")) {
                val all = ElementAction(context, ElementActionType.RotateAll, this)
                all.subActions.add(ElementAction(context, ElementActionType.RotateLeft, this))
                all.subActions.add(ElementAction(context, ElementActionType.RotateClear, this))
                all.subActions.add(ElementAction(context, ElementActionType.RotateRight, this))
                applicableActions.add(all)
            }

            if (type.isNativeSticker == false && permitted("%s_position".format(p)) && isSupported("$c.alignment"))
                applicableActions += ElementAction(context, ElementActionType.Alignment, this)

            if (permitted("%s_duplication".format(p)) && isSupported("$c.duplicate"))
                applicableActions += ElementAction(context, ElementActionType.Duplicate, this)

            // Layer order is for top-level elements only. ManageLayers is added for every
            // non-native element, so their submenu is never empty.
            if (permitted("%s_z_index".format(p)) && parentId == null) {
                val all = ElementAction(context, ElementActionType.LayerOrderAll, this)
                if (isSupported("$c.send.forward"))
                    all.subActions.add(ElementAction(context, ElementActionType.BringToFront, this))
                if (isSupported("$c.send.backward"))
                    all.subActions.add(ElementAction(context, ElementActionType.SendToBack, this))
                if (isSupported("$c.send.top"))
                    all.subActions.add(ElementAction(context, ElementActionType.SendToTop, this))
                if (isSupported("$c.send.bottom"))
                    all.subActions.add(ElementAction(context, ElementActionType.SendToBottom, this))
                if (!type.isNativeSticker) {
                    all.subActions.add(ElementAction(context, ElementActionType.ManageLayers, this))
                }
                if (all.subActions.isNotEmpty())
                    applicableActions.add(all)
            }

            // Grouping is offered only outside the company flow. It needs a top-level, non-native
            // element other than a sticker text, and is checked against the multiselect config
            // key.
            if (!type.isNativeSticker && !isInCompanyFlow() && type != ElementType.textInsideSticker && parentId == null && isSupported("${ElementType.multiSelect.inConfig}.group")) {
                applicableActions.plusAssign(ElementAction(context, ElementActionType.Group, this))
            }
        }

        // Animate and AddLink alone are not worth showing
        if (applicableActions.asSequence().map { it.type }.minus(ElementActionType.Animate).minus(ElementActionType.AddLink).count() == 0)
            // Example: [Animate, AddLink] is cleared, while [Animate, Lock] is kept whole.
            applicableActions.clear()

        // Assigned once at the end, so the field never holds a half-built list.
        this.applicableActions = applicableActions
    }


    /**
     * Adds one VectorFillColor per vector shape, indexed by position in vectorShapes rather than
     * by shape id as the svgSticker branch does.
     */
    private fun addVectorShapeActionsIntoArrayWithElement(applicableActions: MutableList<ElementAction>, element: EditorElement, context: Context?) {
        element.vectorShapes?.forEachIndexed { index, _ ->
            applicableActions += ElementAction(context, ElementActionType.VectorFillColor, element, index)
        }
    }

    /**
     * Native stickers pass every check. Without launch data the check passes, and the problem is
     * reported once per session to the crash reporter and Sentry, tracked in reportedErrors. With
     * launch data, a missing "element" object fails every key. Otherwise the exact key is read,
     * then "default." plus the part after the first dot, then true. Example: an absent "text.bold"
     * falls to "default.bold", and if that is absent too the answer is true.
     */
    private fun isSupported(key: String): Boolean {
        if (type.isNativeSticker)
            return true

        val launchData = Dorderio.launchData

        if (launchData == null) {
            val message = "Can't get supported in EditorElement"

            if (!CrashlyticsLogger.reportedErrors.contains(message)) {
                CrashlyticsLogger.crashlytics?.log(message)
                getSentryIds().add(Sentry.getCurrentHub().captureMessage(message).toString())
                CrashlyticsLogger.reportedErrors.add(message)
                logW(message)
            } else
                logW("Error already sent during this session: ${errorSummary(message)}")

            return true
        }

        val restrictions = launchData.optJSONObject("element")

        return restrictions != null && restrictions.optBoolean(key, restrictions.optBoolean("default.${key.substringAfter('.', missingDelimiterValue = key)}", true))
    }

    /**
     * Only backgrounds, images, text elements and photo-frame stickers count as editable in the
     * print flow.
     */
    val isEditableInPrintFlow: Boolean
        get() = when (type) {
            ElementType.background, ElementType.image, ElementType.text -> true
            ElementType.sticker -> photoFrame
            else -> false
        }

    /**
     * Returns true at the first capability found for the type. Otherwise it tries layer ordering,
     * which needs all four send keys under the group config prefix, then the parent's editability.
     * A last rule gives false for types with no permission prefix, native stickers, children, and
     * elements that can neither animate nor take a link; every other element gives true.
     */
    val isEditable: Boolean
        get() {
            when (type) {
                ElementType.text,
                ElementType.textInsideSticker -> {
                    if (permitted("text_change_content") && isSupported("${type.inConfig}.content"))
                        return true
                }
                // Native stickers are always editable.
                ElementType.textSticker,
                ElementType.imageSticker,
                ElementType.elementSticker,
                ElementType.svgSticker -> return true
                ElementType.sticker -> {
                    if (photoFrame && permitted("image_content") && isSupported("${type.inConfig}.replace"))
                        return true

                    if (photoFrame && permitted("image_crop") && isSupported("${type.inConfig}.crop"))
                        return true

                    if (permitted("vector_colour") && !vectorShapes.isNullOrEmpty() && isSupported("${type.inConfig}.fill.color"))
                        return true

                    if (permitted("vector_stroke") && vectorStrokes?.isNotEmpty() == true) {
                        if (isSupported("${type.inConfig}.stroke.color"))
                            return true

                        if (isSupported("${type.inConfig}.stroke.width"))
                            return true
                    }

                    if (permitted("%s_opacity".format(type.inPermissions)) && isSupported("${type.inConfig}.opacity"))
                        return true

                    if (permitted("%s_rotation".format(type.inPermissions))) {
                        if (isSupported("${type.inConfig}.rotate"))
                            return true

                        if (isSupported("${type.inConfig}.flip.horizontal"))
                            return true

                        if (isSupported("${type.inConfig}.flip.vertical"))
                            return true
                    }

                    // A sticker is also editable if any of its texts is.
                    if (this.stickerTexts?.find { it.isEditable } != null)
                        return true
                }
                ElementType.image -> {
                    if (permitted("image_content") && isSupported("${type.inConfig}.replace"))
                        return true

                    if (permitted("image_crop") && isSupported("${type.inConfig}.crop"))
                        return true

                    if (permitted("%s_opacity".format(type.inPermissions)) && isSupported("${type.inConfig}.opacity"))
                        return true
                }
                ElementType.logo,
                ElementType.icon -> {
                    val k = if (type == ElementType.logo) "logo" else "icon"

                    if (permitted("${k}_replace") && isSupported("${type.inConfig}.replace"))
                        return true

                    if (permitted("${k}_colour") && !vectorShapes.isNullOrEmpty() && isSupported("${type.inConfig}.fill.color"))
                        return true

                    if (permitted("${k}_stroke") && vectorStrokes?.isNotEmpty() == true) {
                        if (isSupported("${type.inConfig}.stroke.color"))
                            return true

                        if (isSupported("${type.inConfig}.stroke.width"))
                            return true
                    }

                    if (permitted("%s_opacity".format(type.inPermissions)) && isSupported("${type.inConfig}.opacity"))
                        return true
                }
                ElementType.background -> {
                    if (permitted("image") && isSupported("${type.inConfig}.replace"))
                        return true

                    if (permitted("color") && isSupported("${type.inConfig}.color"))
                        return true

                    // Same opacity rule as in updateApplicableActions: the top-level flag,
                    // defaulting to allowed only outside the company flow.
                    if (permissions?.optBoolean("opacity", isInCompanyFlow().not()) != false && isSupported("${type.inConfig}.opacity"))
                        return true
                }
                ElementType.shape -> {
                    if (permitted("vector_colour") && isSupported("${type.inConfig}.fill.color"))
                        return true

                    if (permitted("vector_stroke")) {
                        if (isSupported("${type.inConfig}.stroke.color"))
                            return true

                        if (isSupported("${type.inConfig}.stroke.width"))
                            return true
                    }

                    if (permitted("%s_opacity".format(type.inPermissions)) && isSupported("${type.inConfig}.opacity"))
                        return true

                    if (permitted("%s_rotation".format(type.inPermissions))) {
                        if (isSupported("${type.inConfig}.rotate"))
                            return true

                        if (isSupported("${type.inConfig}.flip.horizontal"))
                            return true

                        if (isSupported("${type.inConfig}.flip.vertical"))
                            return true
                    }
                }
                ElementType.video -> {
                    if (permitted("video_replace") && isSupported("${type.inConfig}.replace"))
                        return true

                    if (permitted("video_flags") && isSupported("${type.inConfig}.flags") && isYouTubeVideo)
                        return true
                }
                // A group is editable if it can be ungrouped or if any child is editable.
                ElementType.group -> {
                    if (isSupported("${type.inConfig}.ungroup"))
                        return true

                    if (subElements?.find(EditorElement::isEditable) != null)
                        return true
                }
                else -> {}
            }

            if (permitted("%s_z_index".format(type.inPermissions)) && parentId == null && isSupported("${ElementType.group.inConfig}.send.forward") && isSupported("${ElementType.group.inConfig}.send.backward") && isSupported("${ElementType.group.inConfig}.send.top") && isSupported("${ElementType.group.inConfig}.send.bottom"))
                return true

            return if (parent?.isEditable == true)
                true
            else if (type.inPermissions.isNullOrEmpty() || type.isNativeSticker || parentId != null || (
                (!canUseAnimation() || !permitted("function_animation_file")) && (type.inConfig == ElementType.video.inConfig || isSupported("${type.inConfig}.link").not())
            ))
                false
            else
                true
        }

    /**
     * Reads the top-level "email" flag; a missing flag or null permissions count as false.
     */
    val isEmailOnly: Boolean
        get() = permissions?.optBoolean("email", false) ?: false

    /**
     * For a group, a function starting with its "element" prefix holds only if every child permits
     * it with the prefix swapped for the child's own. Example: "element_opacity" over a text child
     * and an image child requires "text_opacity" and "image_opacity". A null child list denies,
     * and an empty one permits. Other functions go to isFunctionEnabled on basic, and a missing
     * basic object permits everything.
     */
    fun permitted(function: String): Boolean = if (type == ElementType.group && function.startsWith(type.inPermissions.orEmpty())) {
        subElements?.all { it.permitted(function.replace(type.inPermissions.orEmpty(), it.type.inPermissions.orEmpty())) } ?: false
    } else {
        val basic = permissions?.optJSONObject("basic")

        if (basic != null) {
            val permitted = isFunctionEnabled(function, basic)
            logD("$function permitted: $permitted")
            permitted
        } else {
            logD("$function permitted: true (no permissions object)")
            true
        }
    }

    /**
     * Backgrounds keep their image choices under "images" and other types under "source"; null
     * means there is no fixed list.
     */
    fun imageOptions(): List<String>? {
        val source = (if (type == ElementType.background) "images" else "source")
        return permissions?.optJSONObject(source)?.optJSONArray("list")?.toStringList()
    }

    fun textOptions(): List<String>? = permissions?.optJSONObject("dictionary")?.optJSONArray("list")?.toStringList()

    fun colorOptions(): List<String>? = permissions?.optJSONObject("colors")?.optJSONArray("list")?.toStringList()

    /**
     * Each list entry goes through VideoOptionsParser, and entries lacking a source or thumbnail
     * are dropped.
     */
    fun videoOptions(): List<Source>? = permissions?.optJSONObject("source")?.optJSONArray("list")
        ?.let { array ->
            ArrayList<Source?>().also { sources -> array.mapJsonTo(sources, VideoOptionsParser) }.filterNotNull()
        }

    /**
     * mediaId identifies licensed media when present; otherwise the element id does.
     */
    override val licenseId: String
        get() = mediaId ?: id

    override val thumbSize: Size?
        get() = size

    /**
     * Writes the other item's license id into whichever field licenseId reads, so both then report
     * the same license id. It also copies the other item's thumbnail size into size.
     */
    override fun copyLicenseDataFrom(other: Licenseable) {
        super.copyLicenseDataFrom(other)

        if (mediaId != null)
            mediaId = other.licenseId
        else
            id = other.licenseId

        size = other.thumbSize
    }

    companion object {
        /**
         * Entries for which optStringNull gives null are skipped.
         */
        private fun JSONArray.toStringList(): ArrayList<String> = (0 until length()).mapNotNullTo(ArrayList()) { optStringNull(it) }

        /**
         * Deletes the thumbnail folder asynchronously on the IO dispatcher; thumbFile recreates
         * the folder on its next read.
         */
        fun deleteEditorThumbsCache() {
            Dorderio.invokeAsync(ioDispatcher) {
                File(cacheDir, "editor_thumbnails").deleteRecursively()
            }
        }

        /**
         * SVG shape tag names map to shape. Otherwise the enum name is tried, then the first type
         * in declaration order whose inEditor matches, else unknown. Example: "vector" is no enum
         * name, so after the logged failure it maps to sticker; "text" matches its enum name
         * directly.
         */
        private val String.elementTypeFrom: ElementType
            get() = when (this) {
                "shape", "circle", "ellipse", "line", "path", "rect" -> ElementType.shape
                else -> try {
                    ElementType.valueOf(this)
                } catch (t: Throwable) {
                    logException(3, t)
                    ElementType.values().firstOrNull { this == it.inEditor } ?: ElementType.unknown
                }
            }

        /**
         * An array yields the mean of its entries, with non-numbers counted as 0; a number yields
         * itself; anything else yields 0. Example: [2, 4] gives 3. An empty array averages to NaN
         * and falls through to optDouble, which gives 0 for an array value.
         */
        private fun JSONObject.averageValue(key: String): Float {
            optJSONArray(key)?.let { array ->
                (0 until array.length()).map { array.optDouble(it, 0.0) }.average().takeIf { !it.isNaN() }?.let {
                    return it.toFloat()
                }
            }

            return optDouble(key, 0.0).toFloat()
        }

        //region Parser Functions

        private fun parseShapeElementFromDictIntoElement(jo: JSONObject, element: EditorElement) {
            // A missing stroke object leaves strokeColor and strokeWidth null and strokeOpacity 0.
            parseCommonPropertiesFromDictIntoElement(jo, element)

            element.fillColor = jo.optJSONObject("fill")?.optStringNull("color")

            element.strokeColor = jo.optJSONObject("stroke")?.optStringNull("color")

            element.strokeOpacity = jo.optJSONObject("stroke")?.optDouble("opacity", 0.0)?.toFloat() ?: 0f

            element.strokeWidth = jo.optJSONObject("stroke")?.optDouble("width", 0.0)?.toFloat()
        }

        /**
         * Logos and icons read their image from "thumb_src.url". A web url gets a thumbnail url by
         * swapping in the "/thumb/" segment.
         */
        private fun parseLogoElementFromDictIntoElement(jo: JSONObject, element: EditorElement) {
            parseCommonPropertiesFromDictIntoElement(jo, element)
            parseInnerShapesFromDictIntoElement(jo, element)

            element.url = jo.optJSONObject("thumb_src")?.optStringNull("url")
            element.url?.let {
                if (it.isWebUrl()) {
                    element.thumbUrl = it.replaceUrlPart("/thumb/")
                }
            }

            element.isVector = jo.optBoolean("is_vector")
        }

        /**
         * The color comes from the top level. Image opacity comes from "image_opacity", which
         * replaces the opacity the common parser set.
         */
        private fun parseBackgroundElementFromDictIntoElement(jo: JSONObject, element: EditorElement) {
            parseCommonPropertiesFromDictIntoElement(jo, element)
            parseCropAreaFromDictIntoElement(jo, element)
            element.fillColor = jo.optStringNull("color")
            element.opacity = jo.optDouble("image_opacity", 1.0).toFloat()

            element.url = jo.optStringNull("source")
            element.url?.let {
                if (it.isWebUrl()) {
                    element.thumbUrl = it.replaceUrlPart("/thumb/")
                }
            }
        }

        private fun parseImageElementFromDictIntoElement(jo: JSONObject, element: EditorElement, joPermissions: JSONObject?) {
            parseCommonPropertiesFromDictIntoElement(jo, element)
            parseCropAreaFromDictIntoElement(jo, element)

            // A missing "locked_image" counts as unlocked.
            element.imageLocked = if (jo.has("locked_image")) jo.getBoolean("locked_image") else false

            element.url = jo.optJSONObject("source")?.optStringNull("url")
            element.url?.let {
                // A url pointing at the image placeholder SVG is cleared. An empty frame then has
                // no url and is not offered background removal.
                if (it.endsWith("imageplaceholder_new.svg")) {
                    element.url = null
                }
            }

            element.url?.let {
                if (it.isWebUrl()) {
                    element.thumbUrl = it.replaceUrlPart("/thumb/")
                }
            }

            // Kept so that updateApplicableActions can check whether this image may become the
            // background.
            element.backgroundPermissions = joPermissions?.optJSONObject(ElementType.background.nameLowercase)
        }

        private fun parseVideoElementFromDictIntoElement(jo: JSONObject, element: EditorElement) {
            parseCommonPropertiesFromDictIntoElement(jo, element)
            element.autoPlay = jo.optBoolean("autoplay")
            element.moveToNext = jo.optBoolean ("movetonext")
            element.videoControls = jo.optBoolean("controls")
            element.fullscreen = jo.optBoolean("fullscreen")
            element.loop = jo.optBoolean("loop")
            element.mute = jo.optBoolean("mute")
            element.isYouTubeVideo = jo.optBoolean("youtube")
            // The source is either an object with "url" or a plain string; the thumbnail comes
            // from "thumb_src" or else "thumbnail".
            element.url = jo.optJSONObject("source")?.optStringNull("url") ?: jo.optStringNull("source")
            element.thumbUrl = jo.optStringNull("thumb_src") ?: jo.optStringNull("thumbnail")
        }

        /**
         * svgSticker also runs the shape parser for fill and stroke and the inner shape parser for
         * its colored parts. License fields and the "versions" list, parsed from its JSON text
         * into ImageVersion items, follow.
         */
        private fun parseDrawableStickerIntoElement(jo: JSONObject, element: EditorElement) {
            parseCommonPropertiesFromDictIntoElement(jo, element)
            parseCropAreaFromDictIntoElement(jo, element)
            if(element.type == ElementType.svgSticker) {
                parseShapeElementFromDictIntoElement(jo, element)
                parseInnerShapesFromDictIntoElement(jo, element)
            }

            element.thumbUrl = jo.optStringNull("thumb_src")
            element.url = jo.optStringNull("url")

            element.mediaId = jo.optStringNull("media_id")
            element.description = jo.optStringNull("description")
            element.provider = jo.optStringNull("provider")
            element.purchaseJson = jo.optStringNull("purchase_json")

            val versions = jo.optJSONArray("versions")?.toString()?.let {
                it.fromJsonOrNull<MutableList<Licenseable.ImageVersion>>()
            }

            element.versions = versions
            element.priceCode = jo.optStringNull("price_code")
        }

        /**
         * Each entry of the "shapes" object becomes a child shape element. It joins vectorStrokes
         * when the owner is a shape or native sticker, or when it is a "path" with a stroke object
         * and positive width. It joins vectorShapes when it has a fill color, so one child can be
         * in both lists or in neither. Both lists are replaced whenever "shapes" is non-empty.
         */
        private fun parseInnerShapesFromDictIntoElement(jo: JSONObject, editorElement: EditorElement) {
            jo.optJSONObject("shapes")?.let { joShapes ->
                if (joShapes.length() > 0) {
                    editorElement.vectorShapes = mutableListOf()
                    editorElement.vectorStrokes = mutableListOf()
                    logD("editorElement joShapes.length(): ${joShapes.length()}")

                    val shapeIds = joShapes.keys()

                    while(shapeIds.hasNext()) {
                        val shapeId = shapeIds.next()
                        joShapes.optJSONObject(shapeId)?.let { joShape ->

                            val fill = joShape.optJSONObject("fill")
                            val stroke = joShape.optJSONObject("stroke")
                            val url = joShape.optStringNull("url")

                            val strokeColor = stroke?.optStringNull("color")

                            // The defaults differ: a stroke object without "opacity" gives 1,
                            // while no stroke object gives 0. Fill opacity defaults to 1 either
                            // way.
                            val strokeWidth = stroke?.optDouble("width", 0.0)?.toFloat() ?: 0f
                            val strokeOpacity = stroke?.optDouble("opacity", 1.0)?.toFloat() ?: 0f

                            val fillColor = fill?.optStringNull("color")
                            val fillOpacity = fill?.optDouble("opacity", 1.0)?.toFloat() ?: 1f


                            // The child id is the shape's own "id" or else its key; the svgSticker
                            // action rules later parse these ids as integers.
                            val elementId = joShape.optStringNull("id") ?: shapeId

                            val shapesEditorElement = EditorElement(elementId, ElementType.shape).also { element ->
                                element.parentId = editorElement.id
                                element.parent = editorElement
                            }

                            val hasStrokeWidth = strokeWidth > 0
                            // && binds tighter than ||, so the path, stroke and width tests apply
                            // only to the last alternative.
                            val isStroke = editorElement.type == ElementType.shape || editorElement.type.isNativeSticker || joShape.optString("type") == "path" && stroke != null && hasStrokeWidth

                            if(isStroke) {
                                logD("joShape stroke color: $strokeColor")
                                strokeColor?.let {
                                    shapesEditorElement.strokeColor = it
                                }
                                shapesEditorElement.strokeWidth = strokeWidth
                                // The first stroke with a color also becomes the owner's stroke
                                // color and width, which the svgSticker stroke actions require.
                                if(editorElement.strokeColor == null && shapesEditorElement.strokeColor != null) {
                                    editorElement.strokeColor = shapesEditorElement.strokeColor
                                    editorElement.strokeWidth = strokeWidth
                                }
                                shapesEditorElement.strokeOpacity = strokeOpacity
                                editorElement.vectorStrokes!!.add(shapesEditorElement)
                            }

                            fillColor?.let { color ->
                                logD("joShape fill color: $color")

                                shapesEditorElement.url = url
                                shapesEditorElement.fillColor = fillColor
                                shapesEditorElement.opacity = fillOpacity
                                editorElement.vectorShapes!!.add(shapesEditorElement)
                            }
                        }
                    }
                    logD("editorElement editorElement.vectorShapes?.size: ${editorElement.vectorShapes?.size}")
                    logD("editorElement editorElement.vectorStrokes?.size: ${editorElement.vectorStrokes?.size}")
                }
            }
        }

        /**
         * Children under "elements" get only their id and type and are marked with containsDetails
         * false. They also receive this group's permissions object.
         */
        private fun parseGroupElementFromDictIntoElement(jo: JSONObject, editorElement: EditorElement) {
            parseCommonPropertiesFromDictIntoElement(jo, editorElement)

            jo.optJSONArray("elements")?.let { joElements ->
                editorElement.subElements = mutableListOf()
                for (i in 0 until joElements.length()) {
                    // A non-object entry, or one missing "id" or "type", throws.
                    val joElement = joElements.getJSONObject(i)

                    EditorElement(joElement.getString("id"), joElement.getString("type")).let { element ->
                        element.containsDetails = false
                        element.parentId = editorElement.id
                        element.parent = editorElement
                        element.permissions = editorElement.permissions
                        element.backgroundPermissions = editorElement.backgroundPermissions

                        editorElement.subElements!!.add(element)
                    }
                }
            }
        }

        /**
         * The "texts" object is required, and its absence throws. Each text becomes a
         * textInsideSticker child with its own parse and a simplified action set.
         */
        private fun parseStickerElementFromDictIntoElement(jo: JSONObject, editorElement: EditorElement, context: Context?, notifyIfNotInResources: Boolean) {
            parseCommonPropertiesFromDictIntoElement(jo, editorElement)

            parseInnerShapesFromDictIntoElement(jo, editorElement)

            editorElement.photoFrame = jo.optBoolean("placeholder")

            val joTexts = jo.getJSONObject("texts")

            if (joTexts.length() > 0) {
                editorElement.stickerTexts = mutableListOf()

                val textsKeys = joTexts.keys()

                while (textsKeys.hasNext()) {
                    val textKey = textsKeys.next()
                    val joText = joTexts.getJSONObject(textKey)
                    // A text's own "id" wins over its key; the key is still kept in
                    // innerElementKey.
                    val textElementId = if (joText.has("id")) joText.getString("id") else textKey

                    val textElement = EditorElement(textElementId, ElementType.textInsideSticker)
                    textElement.innerElementKey = textKey
                    textElement.parentId = editorElement.id
                    textElement.parent = editorElement
                    parseTextElementFromDictIntoElement(joText, textElement, notifyIfNotInResources)
                    // Permissions are assigned after parsing and before the actions, which read
                    // them. They come from the sticker, whose constructor set them before this
                    // parser ran.
                    textElement.permissions = editorElement.permissions
                    textElement.addTextInsideStickerApplicableActions(context)
                    editorElement.stickerTexts!!.add(textElement)
                }
            }

            if (jo.has("inner_element")) {
                logD("GOT INNER ELEMENT")
                editorElement.innerElementDict = jo.getJSONObject("inner_element")
            }
        }

        /**
         * Simplified action rules for sticker texts, with no isSupported checks. Font size is
         * offered only when font family is not, and decoration adds bold, italic and underline as
         * flat actions.
         */
        private fun EditorElement.addTextInsideStickerApplicableActions(context: Context?) {
            applicableActions = mutableListOf()

            if (permitted("text_change_content"))
                applicableActions.add(ElementAction(context, ElementActionType.EditText, this))

            if (permitted("text_font_family"))
                applicableActions.add(ElementAction(context, ElementActionType.TextFont, this))
            else if (permitted("text_font_size"))
                applicableActions.add(ElementAction(context, ElementActionType.FontSize, this))

            if (permitted("text_colour"))
                applicableActions.add(ElementAction(context, ElementActionType.TextColor, this))

            if (permitted("text_decoration")) {
                applicableActions.add(ElementAction(context, ElementActionType.Bold, this))
                applicableActions.add(ElementAction(context, ElementActionType.Italic, this))
                applicableActions.add(ElementAction(context, ElementActionType.Underline, this))
            }
        }

        /**
         * "content", "font", "font.family", "anchor" and "color" are required, and a missing one
         * throws.
         */
        private fun parseTextElementFromDictIntoElement(jo: JSONObject, textElement: EditorElement, notifyIfNotInResources: Boolean) {
            parseCommonPropertiesFromDictIntoElement(jo, textElement)

            textElement.text = jo.getString("content")

            val joFont = jo.getJSONObject("font")

            // Surrounding single quotes are trimmed from the family name.
            val family = joFont.getString("family").trim('\'')

            // The size defaults to 16 dp converted to whole pixels.
            val fontSize = joFont.optDouble("size", 16.dpAsPx.toInt().toDouble()).toFloat()

            val italic = joFont.has("style") && joFont.getString("style") == "italic"

            // A numeric weight is used as is, and the string "bold" gives 700. A missing, zero or
            // other non-numeric weight becomes 400. Example: {"weight":"bold","style":"italic"}
            // gives weight 700, italic.
            var weight = if (joFont.has("weight")) {
                joFont.optInt("weight").let { if (it == 0 && joFont.optString("weight") == "bold") 700 else it }
            } else 0

            if (weight == 0) {
                logD("NO WEIGHT - USING 400")
                weight = 400
            }

            // An unknown family falls back to the closest known one and a style named after weight and italic
            val foundFamily = FontFamily.findOrNull(family)
            // An unknown family is marked notFound and resolved by FontFamily.find. Its style is
            // then named from weight and italic through toFontStyleName, for example from
            // "700italic". When no style results, closestStyle supplies one.
            val notFound = foundFamily == null
            val fontFamily = foundFamily ?: FontFamily.find(family)

            val style = (if (notFound) "$weight${if (italic) "italic" else ""}".toFontStyleName() else fontFamily.styleFor(weight, italic))
                ?: fontFamily.closestStyle(weight, italic).also {
                    logD("DID NOT FIND STYLE for weight: $weight and italic: $italic, using closest one: $it")
                }

            val font = FontSelection(fontFamily, style, notFound, notifyIfNotInResources)

            // Bold and italic are derived from the resolved font style, not from the raw weight.
            textElement.textSettings = TextSettings(font, fontSize).apply {
                bold = isBoldStyle(font.style)
                this.italic = font.isItalicFont
                underline = jo.optString("decoration") == "underline"

                // "justify" means the same as "justify_start", and an unknown anchor falls back to
                // left.
                alignment = when (jo.getString("anchor")) {
                    "justify_start", "justify" -> TextSettings.Alignment.justifiedLeft
                    "middle" -> TextSettings.Alignment.center
                    "end" -> TextSettings.Alignment.right
                    "start" -> TextSettings.Alignment.left
                    "justify_middle" -> TextSettings.Alignment.justifiedCenter
                    "justify_all" -> TextSettings.Alignment.justifiedFull
                    "justify_end" -> TextSettings.Alignment.justifiedRight
                    else -> TextSettings.Alignment.left
                }

                // Each spacing value may be a number or an array averaged by averageValue;
                // "margin" is stored in shadowRadius.
                jo.optJSONObject("spacing")?.let {
                    paragraphSpacing = it.averageValue("paragraph")
                    letterSpacing = it.averageValue("letter")
                    lineHeight = it.averageValue("line")
                    wordSpacing = it.averageValue("word")
                    shadowRadius = it.averageValue("margin")
                }

                uppercase = jo.optBoolean("uppercase")
                bullets = jo.optBoolean("bullet_points")
            }

            textElement.fillColor = jo.getString("color")
        }

        /**
         * Only the first entry of "crop_area" is read. A missing position or size, or a
         * non-positive width or height, leaves cropArea unset. Example: position (5, 5) and size
         * 10 x 20 give (5, 5, 15, 25).
         */
        private fun parseCropAreaFromDictIntoElement (jo: JSONObject, element: EditorElement) {
            jo.optJSONObject("crop_area")?.let { joCrop ->
                val keys = joCrop.keys()
                if (keys.hasNext()) {
                    val key = keys.next()
                    val joCropEntry = joCrop.optJSONObject(key)

                    joCropEntry?.let {
                        val position = joCropEntry.optJSONObject("position")
                        val size = joCropEntry.optJSONObject("size")
                        // This return leaves the whole function, since let is inline.
                        if (position == null || size == null) return

                        val x = position.optDouble("x", 0.0).toFloat()
                        val y = position.optDouble("y", 0.0).toFloat()
                        val width = size.optDouble("width", 0.0).toFloat()
                        val height = size.optDouble("height", 0.0).toFloat()

                        if (width > 0 && height > 0) {
                            val cropArea = RectF(x, y, x+width, y+height)
                            element.cropArea = cropArea
                        }
                    }
                }
            }
        }

        // Process Common Properties

        private fun parseCommonPropertiesFromDictIntoElement(jo: JSONObject, element: EditorElement) {
            // Timing and scale change only when present; the other common fields are reset to
            // defaults when missing.
            if (jo.has("start_time")) {
                element.startTime = jo.getLong("start_time")
            }

            if (jo.has("end_time")) {
                element.endTime = jo.getLong("end_time")
            }

            if (jo.has("fade_time")) {
                element.fadeTime = jo.getLong("fade_time")
            }

            if (jo.has("scale")) {
                element.scale = jo.getDouble("scale").toFloat()
            }

            element.position = jo.optJSONObject("position")?.let {
                PointF(it.optDouble("x", 0.0).toFloat(), it.optDouble("y", 0.0).toFloat())
            }

            val size = jo.optJSONObject("size")?.let {
                Size(it.optDouble("width", 0.0), it.optDouble("height", 0.0))
            }

            element.size = size

            // A size with a zero or negative dimension is dropped, which also makes originalBounds
            // null.
            if (size != null && (size.currentWidth <= 0 || size.currentHeight <= 0)) {
                element.size = null
            }

            element.opacity = jo.optDouble("opacity", 1.0).toFloat()

            element.link = jo.optStringNull("link")
            element.locked = jo.optBoolean("locked")
            jo.optJSONObject("flipped")?.let {
                element.flippedHorizontally = it.optBoolean("horizontal")
                element.flippedVertically = it.optBoolean("vertical")
            }
            element.backgroundRemoved = jo.optBoolean("background_removed")
            // A NaN or infinite rotation becomes 0.
            element.rotation = jo.optDouble("rotation", 0.0).toFloat().let {
                if (it.isNaN() || it.isInfinite()) 0f else it
            }
        }

        //endregion
    }

    /**
     * Built by VideoOptionsParser: key is the option's source and thumbUrl is its thumbnail.
     */
    data class Source(val key: String, val thumbUrl: String, var size: Size? = null)


    /**
     * Gson type tokens keep generic type information at runtime; ElementTypeToken captures
     * ThumbState.
     */
    class ListTypeToken : TypeToken<List<Licenseable.ImageVersion>>()

    class ElementTypeToken : TypeToken<ThumbState>()
}
