package com.dorderio.app.model

import android.graphics.Bitmap
import androidx.annotation.Keep
import com.dorderio.app.utilities.fitSize
import com.dorderio.app.utilities.formatPrice
import com.dorderio.core.base.getDisplayMetrics2
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

/**
 * Something that may need a licence before it can be used in a design: a stock photo or video
 * ([Media]) or a placed element ([EditorElement]). It carries what the marketplace says about it:
 * its provider, licence model ("free", "oneoff", "subscription", "business"), price code and the
 * purchase that licensed it. Stored with Gson under its concrete class (LicenseableDeserialization).
 */
@Keep
abstract class Licenseable {

    /** The id the licence is bought for. */
    abstract val licenseId: String

    abstract val thumbSize: Size?

    /** One rendition of the item (e.g. "thumb", "preview", "full"). */
    @Keep
    class ImageVersion(
        val type: String,
        val url: String,
        val width: Float,
        val height: Float
    ) {
        val size: Size get() = Size(width, height)

        /** The longer side, by which versions are compared. */
        val longerSide: Float get() = max(width, height)

        /** A rendition with the provider's watermark on it (its type names it, e.g. "watermarked_preview"). */
        val isWatermarked: Boolean get() = type.contains("watermark", ignoreCase = true)

        companion object {
            /**
             * The size an item's image is shown at within [bounds]: the item's large version (else its
             * thumbnail) size, or the fetched [bitmap]'s when the item has none, fitted into [bounds].
             */
            fun resolveSize(bitmap: Bitmap, bounds: Size, licenseable: Licenseable?): Size =
                fitSize(
                    licenseable?.getBestLargeVersion(allowWatermarked = true)?.size?.takeIf { it.width > 0f && it.height > 0f }
                        ?: licenseable?.thumbSize?.takeIf { it.width > 0f && it.height > 0f }
                        ?: Size(bitmap.width, bitmap.height),
                    bounds
                )
        }
    }

    /** The versions with a known size that may be shown ([allowWatermarked]: watermarked ones too), smallest first. */
    private fun usableVersions(allowWatermarked: Boolean): List<ImageVersion> =
        versions.orEmpty()
            .filter { it.width > 0f && it.height > 0f && it.url.isNotEmpty() && (allowWatermarked || !it.isWatermarked) }
            .sortedBy { it.longerSide }

    /** The smallest version whose longer side reaches [size] px, else the largest there is; null without versions. */
    fun getBestThumbVersion(size: Int, allowWatermarked: Boolean = false): ImageVersion? =
        usableVersions(allowWatermarked).let { list -> list.firstOrNull { it.longerSide >= size } ?: list.lastOrNull() }

    /** The best thumbnail for a view of [size] (its longer side). */
    fun getBestThumbVersion(size: Size, allowWatermarked: Boolean = false): ImageVersion? =
        getBestThumbVersion(max(size.width, size.height).toInt(), allowWatermarked)

    /**
     * The best thumbnail for the screen: half the shorter screen side on phones, a quarter on large
     * screens (tablets show more thumbnails side by side).
     */
    fun getBestThumbVersion(largeScreen: Boolean): ImageVersion? {
        val metrics = getDisplayMetrics2()
        val shorterSide = min(metrics.widthPixels, metrics.heightPixels)
        return getBestThumbVersion(if (largeScreen) shorterSide / 4 else shorterSide / 2)
    }

    /** The largest version, no larger than [maxSize] px on its longer side when given; null without versions. */
    fun getBestLargeVersion(maxSize: Int? = null, allowWatermarked: Boolean = false): ImageVersion? =
        usableVersions(allowWatermarked).lastOrNull { maxSize == null || it.longerSide <= maxSize }

    /** The price of a one-off licence as shown to the user (US dollars, as marketplace prices are). */
    val formattedPrice: String get() = price.formatPrice()

    var url: String? = null
    var thumbUrl: String? = null
    var versions: MutableList<ImageVersion>? = null
    var description: String? = null

    /** The stock provider it comes from; empty for the app's own library. */
    var provider: String? = null

    /** The licence model: "free", "oneoff", "subscription" or "business". */
    var model: String? = null
    var collection: String? = null
    var contentType: String? = null

    /** The marketplace's price code of a one-off licence. */
    var priceCode: String? = null

    /** The one-off price of its price code, as the marketplace's prices give it (Repository.fetchOneOffPricing); 0 without. */
    val price: Double get() = priceCode?.let { Cache.WORKING_PROVIDERS[it] } ?: 0.0

    /** Credits the licence costs when paid with credits; 0 when it can't be. */
    var requiredCredits: Int = 0

    /** The marketplace's purchase data of the item (JSON), sent in a payment's items; null when it can't be bought. */
    var purchaseJson: String? = null

    /** [purchaseJson] as an object, for a payment's items; only for items that have purchase data. */
    val joPurchase: JSONObject
        get() = JSONObject(checkNotNull(purchaseJson) { "No purchase data for $licenseId" })

    /** The brand kit asset the item was made from, if any. */
    @Transient
    var asset: BrandKitAsset? = null

    /** The id of the design element ("background" for the page background) this item is to replace once placed, if any. */
    var willReplaceSvgId: String? = null

    /** Using the item needs a licence: anything not marked free that has a model or a price. */
    val paid: Boolean
        get() = when (model) {
            "free" -> false
            null -> priceCode != null
            else -> true
        }

    val free: Boolean get() = !paid

    /** Licensed through a subscription plan rather than bought one by one. */
    val includedInSubscription: Boolean get() = model == "subscription"

    /** Licensed through the business plan, which is offered with the purchase. */
    val businessUpsell: Boolean get() = model == "business"

    /** What the item is bought with: its price code, or its credit count. */
    val priceCodeOrCredits: String get() = priceCode ?: "credits_$requiredCredits"

    /** Takes over the licence data of [other], e.g. once it was bought, with the files it names. */
    open fun copyLicenseDataFrom(other: Licenseable) {
        url = other.url
        thumbUrl = other.thumbUrl
        provider = other.provider
        model = other.model
        collection = other.collection
        priceCode = other.priceCode
        requiredCredits = other.requiredCredits
        purchaseJson = other.purchaseJson
    }
}
