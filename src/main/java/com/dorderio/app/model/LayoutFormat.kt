/*
 * Models one design format (its canvas size, unit and platform) as parsed by Gson, and works out
 * how the app shows, filters and unlocks it. LayoutSize sorts a width-to-height ratio into classes
 * that pick ad layouts, ad intervals and grid row spans. Display data flows from iconCode (the
 * explicit icon, then a format table, then name keywords) into getDisplayInfo, which also builds
 * the title and short name. Access is decided by isAccessible, isUsable and isInRepository, which
 * read AppInfo, the unlocked micro apps, user preferences and Dorderio.formatsRepository,
 * including its campaign id cache for each key.
 */
package com.dorderio.app.model

import androidx.annotation.LayoutRes
import com.dorderio.app.Dorderio
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.AppInfo
import com.dorderio.app.utilities.DisplayInfo
import com.dorderio.app.utilities.getCacheKeyPrefix
import com.dorderio.app.utilities.getPaperUnitFilter
import com.dorderio.app.utilities.unlockedMicroApps
import com.dorderio.app.utilities.getUserPreferences
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.utilities.isWattpadFlavor
import com.dorderio.app.utilities.microApp
import com.dorderio.app.utilities.toLongList
import com.dorderio.core.base.formatDecimal
import com.dorderio.core.base.getResourceId
import com.dorderio.core.base.getString
import com.dorderio.core.base.putBoolean
import com.dorderio.core.util.fromJsonOrNull
import com.dorderio.core.util.log
import com.dorderio.core.util.toJson
import com.dorderio.presentations.R
import com.google.gson.annotations.SerializedName
import java.util.concurrent.CancellationException

class LayoutFormat : FormatCategory(), Cloneable {

    /** The catalogue id of the format as a number; 0 when it has none (custom formats, the app's own marker ids) */
    val formatId: Long get() = id.toLongOrNull() ?: 0L

    /**
     * Entries run from the highest minAspectRatio to the lowest, and forAspectRatio depends on
     * that order.
     */
    enum class LayoutSize(
        val minAspectRatio: Double,
        val adIntervalFactor: Int,
        @LayoutRes
        val ourAdLayoutId: Int,
        /** Grows the span when we don't have space for more normal columns */
        private val rowSpanPortrait: Int = 1,
        private val rowSpanPhoneLandscape: Int = 1,
        private val rowSpanTabletLandscape: Int = 1,
    ) {
        HAIRLINE (30.0, 6, R.layout.item_our_ad_template_thin, rowSpanPortrait = 6, rowSpanPhoneLandscape = 4, rowSpanTabletLandscape = 4),
        THINNEST (15.0, 5, R.layout.item_our_ad_template_thin, rowSpanPortrait = 3, rowSpanPhoneLandscape = 2, rowSpanTabletLandscape = 3),
        THINNER (9.0, 4, R.layout.item_our_ad_template_thin, rowSpanPortrait = 2, rowSpanPhoneLandscape = 1, rowSpanTabletLandscape = 2),
        THIN (4.0, 3, R.layout.item_our_ad_template_thin),
        TINY (2.5, 4, R.layout.item_our_ad_template_thin),
        SMALL (1.5, 3, /* Landscape paper */ R.layout.item_our_ad_template),
        MEDIUM (1.0, 2, /* Square paper */ R.layout.item_our_ad_template),
        LARGE (0.75, 2, /* Portrait paper */ R.layout.item_our_ad_template),
        HUGE (0.6, 2, R.layout.item_our_ad_template),
        TALL (0.4999, 2, R.layout.item_our_ad_template),
        COLUMN (0.0, 2, R.layout.item_our_ad_template);

        /**
         * Only HAIRLINE and THINNEST have a ratio above THINNER's 9.0, so only they return their
         * own spans. THINNER and every narrower class get 1.
         */
        fun getRowSpan(isLandscape: Boolean, isTablet: Boolean) =
            if (minAspectRatio <= THINNER.minAspectRatio) 1
            else if (!isLandscape) rowSpanPortrait
            else if (!isTablet) rowSpanPhoneLandscape
            else rowSpanTabletLandscape

        companion object {
            /**
             * Returns the first class whose minimum the ratio strictly exceeds. For example, 1.2
             * passes SMALL's 1.5 and stops at MEDIUM's 1.0. A ratio of 0, a negative ratio or NaN
             * (0/0) matches nothing and falls back to MEDIUM.
             */
            fun forAspectRatio(aspectRatio: Double) =
                values().firstOrNull { aspectRatio > it.minAspectRatio } ?: MEDIUM
        }
    }

    @SerializedName("width")
    var width: Float = 0f

    @SerializedName("height")
    var height: Float = 0f

    @SerializedName("unit")
    var unit: String? = null

    @SerializedName("status")
    var status: Int = 0

    /**
     * Used only by nonDraftCount, together with totalDrafts.
     */
    @SerializedName("total_templates")
    private var totalTemplates: Int = 0

    @SerializedName("total_drafts")
    private var totalDrafts: Int = 0

    @SerializedName("is_custom")
    var isCustom: Boolean = false

    /**
     * Compared to "free" with case ignored. A null value never counts as free.
     */
    @SerializedName("availability")
    private var availability: String? = null

    /** The server offers the format's templates for free */
    val isFree: Boolean
        get() = availability.equals("free", true)

    @SerializedName("has_print_properties")
    var hasPrintProperties: Boolean = false

    /** Whether designs of this format are only for printing (not for download) */
    @SerializedName("is_print_only")
    var isPrintOnly: Boolean = false

    @SerializedName("campaign")
    var campaign: Long? = null

    /** [campaign] in the form category ids are kept in */
    val campaignId: String? get() = campaign?.toString()

    /** The description of the category (campaign) the format is listed under, set when the formats are grouped. */
    @SerializedName("category_description")
    var categoryDescription: String? = null

    /**
     * Parsed from either "url" or "thumbnail". Gson writes it back under "url".
     */
    @SerializedName(alternate = [ "thumbnail" ], value = "url")
    var url: String? = null

    /** Compares the aspect ratio class of this format against THIN, or TINY when [allowTiny] is false */
    fun isNotThin(allowTiny: Boolean): Boolean =
        LayoutSize.forAspectRatio(width.toDouble() / height).minAspectRatio <
                (if (allowTiny) LayoutSize.THIN else LayoutSize.TINY).minAspectRatio

    /**
     * hasTemplates only tests this for null, so an empty list still counts as having templates.
     */
    @SerializedName("templates")
    var templates: List<PreviewTemplate>? = null

    /** The social platform the format is made for (e.g. "instagram"), null when it names none */
    @SerializedName("platform")
    var platform: String? = null
        set(value) {
            field = value
        }

    /**
     * Builds the copy by serializing to JSON and parsing it back through CloneTypeToken.
     * checkNotNull throws IllegalStateException if parsing yields null.
     */
    public override fun clone(): LayoutFormat = checkNotNull(toJson().fromJsonOrNull(CloneTypeToken(), ""))

    /**
     * Takes the group of the campaign's category. The result is null when there is no campaign or
     * no matching category.
     */
    override fun getGroup(): TemplateGroup? = findFormatByCampaign()?.getGroup()

    fun getDisplayInfo(): DisplayInfo {
        // Any code not listed here, null included, gives 0. A 0 lets the cut-name search below
        // run.
        val iconRes: Int = with (iconCode) { when (this) {
            "be" -> R.drawable.source_behance
            "gp" -> R.drawable.source_google_monochromatic
            "ig" -> R.drawable.source_instagram
            "li" -> R.drawable.source_linkedin
            "sc" -> R.drawable.source_soundcloud
            "tw" -> R.drawable.source_twitter
            "vi" -> R.drawable.source_vimeo
            "yt" -> R.drawable.source_youtube
            "zm" -> R.drawable.source_zoom

            "igs" -> R.drawable.source_instagram_stories
            "pin" -> R.drawable.source_pinterest
            "snp" -> R.drawable.source_snapchat
            "tum" -> R.drawable.source_tumblr
            "twc" -> R.drawable.source_twitch
            "ytt" -> R.drawable.source_youtube

            "etsy" -> R.drawable.source_etsy

            else -> 0
        } }

        val sizeString = dimensionsText
        // Entries whose format ends in "_ALL_FORMATS" skip the size text, the size stripping and
        // the cut search.
        val isAllFormats = format.endsWith("_ALL_FORMATS")

        // With a unit, a named format combines its name and size through the s1_s2_in_brackets
        // resource, and an unnamed one shows the size alone. Without a unit, the name is used as
        // it is.
        val title = if (!isAllFormats && sizeString.isNotEmpty()) {
            if (name.isEmpty())
                sizeString
            else
                getString(R.string.s1_s2_in_brackets, name, sizeString)
        } else {
            name
        }

        // The name with every SIZE_PATTERN match removed, then trimmed, with "Papel Carta"
        // replaced by "US".
        val dimensionless = if (isAllFormats)
            title
        else
            DisplayInfo.SIZE_PATTERN.matcher(name).replaceAll("").trim()
                .replace("Papel Carta", "US")

        var cutName: String? = null
        var initial: String? = null

        if (iconRes == 0 && !isAllFormats) {
            // Matches against the name after NAME_CLEANER has stripped it. Group 1 is taken as the
            // cut.
            val matcher = DisplayInfo.CUT_PATTERN.matcher(DisplayInfo.NAME_CLEANER.replace(dimensionless, ""))
            val cut = if (matcher.find()) matcher.group(1) else null

            if (cut !in DisplayInfo.CUT_EXCLUSIONS && cut != null) {
                // A cut that matches NUMBER_CHECK gets the initial "US", and any other cut becomes
                // its own initial. The cut name is the cleaned text minus its first match, or the
                // size text if nothing remains.
                initial = if (DisplayInfo.NUMBER_CHECK.matches(cut)) "US" else cut
                cutName = matcher.replaceFirst("").ifEmpty { sizeString }
            }
        }

        // The preference order is the cut name, then the size-free name, then the size text.
        val shortName = if (iconRes == 0 && cutName != null)
            cutName
        else if (dimensionless.isNotEmpty())
            dimensionless
        else
            sizeString

        return DisplayInfo(iconRes, shortName, title, initial)
    }

    /**
     * A plain flag, not a preference. isSelected returns it, and isUsable reads it when there is
     * no parent category.
     */
    @JvmField
    var selected = false

    /**
     * Looks up the string resource "formatmenu" + id first, then "formatmenu" + format when format
     * differs from id. Any lookup failure counts as not found, except CancellationException, which
     * is rethrown so coroutine cancellation still propagates.
     */
    override fun getLocalizedName(): String? {
        if (isCustom)
            return null
        if (format.endsWith("_ALL_FORMATS"))
            return getString(R.string.all)

        val byId = try {
            getResourceId("formatmenu$id", "string").let { if (it != 0) getString(it) else null }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            null
        }
        if (byId != null)
            return byId

        val byFormat = if (format != id.toString()) {
            try {
                getResourceId("formatmenu$format", "string").let { if (it != 0) getString(it) else null }
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                null
            }
        } else
            null

        if (byFormat == null)
            log("NO KEY FOUND format:menu:$format")

        return byFormat
    }

    override fun isVisible() = isAccessible()

    override fun isEnabled(): Boolean {
        // The same key is used by setEnabled. A format with nothing stored counts as enabled.
        return getUserPreferences().getBoolean("userPrefsKeyFormatEnabled${format}", true)
    }

    override fun setEnabled(enabled: Boolean) {
        getUserPreferences().putBoolean("userPrefsKeyFormatEnabled${format}", enabled)
    }

    /**
     * The format must be switched on by the user and must pass the unit and campaign checks in
     * isInRepository.
     */
    override fun isSelectable(): Boolean = isEnabled() && isInRepository()

    override fun isSelected(): Boolean = selected

    override fun isPixels(): Boolean = unit == "px"

    /** The size is given exactly in a print unit (mm, cm, in ...: anything but pixels), so it can be printed at that size. */
    val exactSizeMm: Boolean get() = unit != null && unit != "px" && width > 0f && height > 0f

    /** Can be ordered as a print: in a workspace's flow only what it marked printable, otherwise also formats with print properties. */
    fun printable(isCompanyFlow: Boolean): Boolean = isPrintable || !isCompanyFlow && (hasPrintProperties || isPrintOnly)

    /** Unlocked by a micro app the user unlocked that covers this format (see hasMatchingMicroApp). */
    val isUnlocked: Boolean get() = hasMatchingMicroApp()

    val iconCode: String?
        get() {
            // An explicit icon wins. In a company flow the format table is skipped, but the name
            // search below still runs. Inside the table, "icon" refers to the property, which is
            // already null on this branch.
            val icon = icon ?: if (isInCompanyFlow()) null else {
                when (format) {
                    "google" -> "gp"
                    "pinterest_1" -> "pin"
                    "youtube" -> "yt"
                    "twitter" -> "tw"
                    "tumblr" -> "tum"
                    "twitch" -> "twc"
                    "zoom_1" -> "zm"
                    "behance_1" -> "be"
                    "soundcloud" -> "sc"
                    "behance" -> "be"
                    "twitter_1" -> "tw"
                    "twitter_2" -> "tw"
                    "tumblr_1" -> "tum"
                    "pinterest" -> "pin"
                    "etsy" -> "etsy"
                    "zoom" -> "zm"
                    "youtube_thumbnail" -> "ytt"
                    "instagram" -> "ig"
                    "vimeo" -> "vi"
                    "vimeo_1" -> "vi"
                    "facebook" -> "fb"
                    "facebook_1" -> "fb"
                    "linkedin" -> "li"
                    "instagram_stories" -> "igs"
                    "snapchat_geofilter" -> "snp"
                    "linkedin_1" -> "li"
                    "twitch_1" -> "twc"
                    "twitch_2" -> "twc"
                    "twitch_3" -> "twc"
                    "instagram_1" -> "ig"
                    else ->  icon
                }
            }
            // Keywords are tested in this order, and the first hit decides. For example, a name
            // containing both "facebook" and "instagram" gives "fb". Names are also tested against
            // the titles of App.FACEBOOK, INSTAGRAM and PINTEREST.
            val icon2 = if (icon == null) {
                if (name.contains("behance", true))
                    "be"
                else if (name.contains("etsy", true))
                    "etsy"
                else if (name.contains("facebook", true) || name.contains(App.FACEBOOK.title, true))
                    "fb"
                else if (name.contains("google", true))
                    "gp"
                else if (name.contains("instagram", true) || name.contains(App.INSTAGRAM.title, true)) {
                    if (name.contains("stories", true) || name.contains("story", true))
                        "igs"
                    else {
                        "ig"
                    }
                } else if (name.contains("linkedin", true)) {
                    "li"
                } else if (name.contains("pinterest", true) || name.contains(App.PINTEREST.title, true)) {
                    "pin"
                } else if (name.contains("soundcloud", true)) {
                    "sc"
                } else if (name.contains("snapchat", true)) {
                    "snp"
                } else if (name.contains("tumblr", true)) {
                    "tum"
                } else if (name.contains("twitter", true)) {
                    "tw"
                } else if (name.contains("twitch", true)) {
                    "twc"
                } else if (name.contains("vimeo", true)) {
                    "vi"
                } else if (name.contains("youtube", true)) {
                    // A YouTube name with a space, such as "YouTube Thumbnail", gives "ytt", while
                    // a bare "YouTube" gives "yt".
                    if (name.contains(' '))
                        "ytt"
                    else
                        "yt"
                } else if (name.contains("zoom", true)) {
                    "zm"
                } else
                    icon
            } else
                icon

            return icon2
        }

    /**
     * isUsable is called here with its default parent and access values.
     */
    override fun isAccessible(): Boolean = super.isAccessible() || isUsable()

    override val hasTemplates: Boolean
        get() = templates != null

    /**
     * Both counts come from the server, and no lower bound is applied.
     */
    val nonDraftCount: Int
        get() = totalTemplates - totalDrafts

    override val isStandardSize: Boolean
        get() = when (unit) {
            "cm", "in", "mm" -> {
                // Compares exact floats with the print sizes in the same unit. cm sizes are also
                // checked against the mm list at ×10, and mm sizes against the cm list at ÷10, so
                // 21 cm matches a 210 mm entry. "in" is checked only against inches.
                Dorderio.sizeRepository.getPrintSizes().let { sizes ->
                    sizes[unit!!]?.any { it.currentWidth == width && it.currentHeight == height } == true ||
                            (unit == "cm" && sizes["mm"]?.any { it.currentWidth == width * 10f && it.currentHeight == height * 10f } == true) ||
                            (unit == "mm" && sizes["cm"]?.any { it.currentWidth == width / 10f && it.currentHeight == height / 10f } == true)
                }
            }
            else -> false
        }

    /**
     * Empty when the unit is null. Otherwise it is the width and height, formatted by
     * formatDecimal and joined by a multiplication sign, followed by the unit.
     */
    val dimensionsText: String
        get() = unit?.let { unit ->
            "${width.formatDecimal()} \u00d7 ${height.formatDecimal()} $unit"
        }.orEmpty()

    /**
     * Default arguments are evaluated in order, so the isAccessible default can read parent. With
     * no allowedFormats list, parent is null and isAccessible is true, so the result is true at
     * once. When not accessible, a selected parent (or this format's own flag when there is no
     * parent) requires a keyword match with the micro app's format names. Otherwise the format
     * must appear in allowedFormats.
     */
    fun isUsable(
        parent: FormatCategory? = if (AppInfo.allowedFormats == null || isWattpadFlavor) null else findFormatByCampaign(),
        isAccessible: Boolean = parent?.isAccessible() ?: (AppInfo.allowedFormats == null || isWattpadFlavor)
    ): Boolean = isAccessible || if (parent?.isSelected() ?: selected) {
        containsAnyName(microApp?.formatNames)
    } else
        AppInfo.allowedFormats?.contains(format) != false

    /** A null list matches any format that has keywords */
    fun containsAnyName(names: List<String>?): Boolean {
        // A format without keywords never matches. An empty list matches nothing, because any is
        // false on an empty list.
        return keywords != null && (names == null || names.any { name -> keywords?.contains(name) == true })
    }

    /** Passes the paper unit filter: custom, pixel and unitless formats always do. */
    val isUnfiltered: Boolean
        get() = isCustom || unit == null || unit == "px" || unit!! in getPaperUnitFilter().units

    /**
     * The first checks repeat isUnfiltered. The lambda's campaignId is the Long campaign value,
     * not the String property of the same name. A null campaign ends the chain as false through ==
     * true.
     */
    fun isInRepository(): Boolean = isCustom || unit == null || unit == "px" || unit!! in getPaperUnitFilter().units || campaign?.let { campaignId ->
        val repository = Dorderio.formatsRepository
        // The cache key is built from the cache prefix and the build suffix, so a new build suffix
        // means the campaign ids are loaded again.
        val key = getCacheKeyPrefix() + Cache.buildSuffix
        val cache = repository.campaignIdsByKey
        // Cached IDs are only reused while the key is the repository's current one
        val ids = cache[key].takeIf { key == repository.currentKey }
            ?: toLongList(repository.loadCampaignIds(key)).also { cache[key] = it }
        ids.contains(campaignId)
    } == true

    /**
     * Primary categories are searched before secondary ones, and ids are compared as strings.
     */
    fun findFormatByCampaign(): FormatCategory? {
        val campaign = campaignId ?: return null
        return Dorderio.formatsRepository.getPrimaryCategories().find { it.id == campaign }
            ?: Dorderio.formatsRepository.getSecondaryCategories().find { it.id == campaign }
    }

    /**
     * Matches a micro app listing either this format's code or the format code of the first
     * category that contains this format. If no category contains it, null is looked up in
     * formatIds.
     */
    fun hasMatchingMicroApp(): Boolean = unlockedMicroApps.any { it.formatIds.contains(format) || it.formatIds.contains(Dorderio.formatsRepository.getCategories().find { c -> this in c.formats }?.format) }
}
