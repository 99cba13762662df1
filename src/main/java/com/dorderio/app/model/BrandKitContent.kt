/*
 * Models one piece of placeholder content that points, by resource id and asset type, at another
 * brand kit asset, and resolves that link. Instances are built from server JSON or from a type
 * string, are written back through putJson and toJson, and add themselves to or drop themselves
 * from the context's content cache. findAsset searches the in-memory caches of a BrandKitContext
 * and links any hit through setAsset. The companion's getAssets does this for many contents,
 * fetches the ids still unresolved with one request per asset type, and reports a map from each
 * content's type to its asset, or null when a request fails.
 */
package com.dorderio.app.model

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.ServerConfig
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.isLibraryUnlocked
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.getLifecycleScopeFor
import com.dorderio.core.util.optStringNull
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class BrandKitContent : BrandKitAsset {

    var type: String = ""

    /**
     * The kind of resource linked; it picks the cache findAsset searches and the endpoint
     * getAssets calls.
     */
    var assetType: BrandKitAssetType? = null

    /**
     * 0 means no link; setAsset keeps it equal to the linked asset's id.
     */
    var libraryResourceId: Long = 0

    /**
     * The JVM setter is renamed so that it does not clash with the setAsset(BrandKitAsset?)
     * function, which would have the same JVM signature.
     */
    @set:JvmName("assetField")
    var asset: BrandKitAsset? = null

    var content: String? = null

    var placeholder: String? = null

    /** The field the content fills (its [type], e.g. a placeholder key). */
    val key: String get() = type

    /**
     * What the linked [asset] is for viewing: 1 = an image (shown from [contentUrl]; its background
     * can be removed), 2 = a logo or an icon (shown through its app URL), 0 = nothing to view.
     */
    val contentType: Int
        get() = when (asset) {
            is BrandKitImage -> 1
            is BrandKitLogo, is BrandKitIcon -> 2
            else -> 0
        }

    /** The URL of the linked [asset], null when none is linked (or its URL is unavailable). */
    val contentUrl: String? get() = asset?.url

    /** The size of the linked image, logo or icon; null for other assets. */
    val contentSize: Size?
        get() = when (val linked = asset) {
            is BrandKitImage -> linked.size
            is BrandKitLogo -> linked.size
            is BrandKitIcon -> linked.size
            else -> null
        }

    /** The content is shown as the asset it links. */
    override fun getAppUrl(context: Context?): String? = asset?.getAppUrl(context)

    /**
     * Creates an unlinked content: libraryResourceId stays 0, so putJson writes no
     * library_resource until setAsset links an asset.
     */
    constructor(type: String = BrandKitAssetType.CONTENT.toString()) : super(0L, type, 0, 0L) {
        isContent = true
    }

    /**
     * "data" must be present, since getJSONObject throws otherwise; type, assetType and
     * libraryResourceId are read only when it carries a library_resource.
     */
    constructor(joItem: JSONObject) : super(joItem) {
        isContent = true

        joItem.getJSONObject("data").let { jo ->
            jo.optJSONObject("library_resource")?.let { libraryResource ->
                assetType = BrandKitAssetType.parseType(libraryResource.optString("type"))
                // Once library_resource is present its id is required; getLong throws when it is
                // absent.
                libraryResourceId = libraryResource.getLong("id")

                type = jo.getString("type")

                if (libraryResource.has("data"))
                    // setAsset also rewrites libraryResourceId from the parsed asset, so if
                    // parseAsset returns null, or assetType is null, the id read above is reset to
                    // 0.
                    setAsset(assetType?.parseAsset(libraryResource, false))
            }

            content = jo.optStringNull("content")
        }

        // The placeholder is read from the outer item, not from "data".
        placeholder = joItem.optStringNull("placeholder")
    }

    override fun putJson(json: JSONObject) = json.apply {
        put("type", type)
        content?.let { put("content", it) }

        // A value of 0 means no link, so the key is left out rather than sent as 0.
        if (libraryResourceId != 0L)
            put("library_resource", libraryResourceId)
    }

    /**
     * The copy goes through toJson, which writes library_resource without its "data", so it keeps
     * the id and type but not the linked asset; findAsset must resolve it again.
     */
    override fun clone() = BrandKitContent(toJson())

    override fun addToCache(context: BrandKitContext, cacheId: Long, remove: Boolean): BrandKitAssetType? {
        val list = context.brandKitContents

        if (remove) {
            // When removing, the item with this id is dropped from the cache; null is returned to
            // signal that no cache was changed.
            return if ((list as? MutableList<BrandKitContent>)?.removeAll { it.id == id } == true)
                BrandKitAssetType.CONTENT
            else
                null
        }

        // Nothing is added if the cache is absent or already holds an item with this id; null is
        // returned to signal that no cache was changed.
        if (list?.any { it.id == id } != false)
            return null

        (list as? MutableList<BrandKitContent>)?.add(0, this)
        return BrandKitAssetType.CONTENT
    }

    override fun toJson(): JSONObject {
        val json = super.toJson()

        // Written as an object holding id and type, which is the shape the JSON constructor reads
        // back.
        val libraryResource = JSONObject()
        libraryResource.put("id", libraryResourceId)

        assetType?.let { libraryResource.put("type", it.toString()) }

        // getJSONObject throws if the base JSON has no "data" object.
        json.getJSONObject("data").put("library_resource", libraryResource)

        return json
    }

    /** The content as it is stored, its id and placeholder included, for a copy equal to it. */
    fun toFullJson(): JSONObject = toJsonWithId().apply { placeholder?.let { put("placeholder", it) } }

    // FUNCTIONS ----------------------------------------------------------------------------------

    /** The asset with [id] among this cache's entries (single assets or lists of them, e.g. per folder). */
    private fun Map<*, *>.findAssetById(id: Long): BrandKitAsset? =
        values.asSequence()
            .flatMap { (it as? Collection<*>)?.asSequence() ?: sequenceOf(it) }
            .filterIsInstance<BrandKitAsset>()
            .firstOrNull { it.id == id }

    /**
     * Returns the linked asset if one is already set. Otherwise, and only when the id is above 0
     * and the type is known, it searches the cache for that type and links any hit. Nothing is
     * fetched here, so null means the asset is not cached.
     */
    fun <T : BrandKitAsset> findAsset(brandKitContext: BrandKitContext): T? {
        val libraryResourceId = libraryResourceId
        val assetType = assetType

        if (asset == null && libraryResourceId > 0L && assetType != null) {
            when (assetType) {
                BrandKitAssetType.COLOR -> {
                    // A color can stand alone or sit inside a palette, so the palettes' colors are
                    // searched second.
                    brandKitContext.brandKitList?.firstOrNull { it.id == libraryResourceId }
                        ?: brandKitContext.brandKitPalettes?.flatMap { it.colors }?.firstOrNull { it.id == libraryResourceId }
                }
                BrandKitAssetType.CONTENT -> {
                    brandKitContext.brandKitContents?.firstOrNull { it.id == libraryResourceId }
                }
                BrandKitAssetType.FONT -> {
                    brandKitContext.brandKitFonts?.firstOrNull { it.id == libraryResourceId }
                }
                BrandKitAssetType.FOLDER -> {
                    // Folders, icons, images, logos, texts and videos are cached in maps and are
                    // searched through findAssetById.
                    getBrandKitLookupMap(brandKitContext).findAssetById(libraryResourceId)
                }
                BrandKitAssetType.ICON -> {
                    getBrandKitIconMap(brandKitContext).findAssetById(libraryResourceId)
                }
                BrandKitAssetType.IMAGE -> {
                    getBrandKitImageMap(brandKitContext).findAssetById(libraryResourceId)
                }
                BrandKitAssetType.LOGO -> {
                    getBrandKitLogoMap(brandKitContext).findAssetById(libraryResourceId)
                }
                BrandKitAssetType.PALETTE -> {
                    brandKitContext.brandKitPalettes?.firstOrNull { it.id == libraryResourceId }
                }
                BrandKitAssetType.TEXT -> {
                    getBrandKitTextMap(brandKitContext).findAssetById(libraryResourceId)
                }
                BrandKitAssetType.VIDEO -> {
                    getBrandKitVideoMap(brandKitContext).findAssetById(libraryResourceId)
                }
            }?.also { setAsset(it) }
        }

        return asset as? T
    }

    /**
     * Passes this content alone to getAssets and picks its entry by type; the callback gets null
     * when the fetch fails or the asset is not found.
     */
    fun <T : BrandKitAsset> getAsset(
        brandKitContext: BrandKitContext,
        fragment: Fragment?,
        context: Context?,
        callback: (T?) -> Unit
    ) {
        getAssets(listOf(this), brandKitContext, fragment, context) {
            callback(it?.get(type) as? T)
        }
    }

    /**
     * Keeps libraryResourceId in step with the asset; passing null clears the link to 0.
     */
    fun setAsset(asset: BrandKitAsset?) {
        this.asset = asset
        libraryResourceId = asset?.id ?: 0L
    }

    companion object {
        fun getAssets(
            brandKitContents: List<BrandKitContent?>,
            brandKitContext: BrandKitContext,
            fragment: Fragment?,
            context: Context?,
            callback: (Map<String, BrandKitAsset>?) -> Unit
        ) {
            // all is true for an empty list, so an empty list also gets an empty map at once, with
            // no request.
            if (brandKitContents.all { it == null }) {
                callback(mapOf())
                return
            }

            val assets = mutableMapOf<String, BrandKitAsset>()
            var error = false

            // Ids still to fetch, grouped by asset type. Each value is a set, so two contents
            // linking the same resource add one id. Types are removed as their ids are settled,
            // and only an empty map lets completeIfDone deliver the assets.
            val missingIdsByType = ConcurrentHashMap<BrandKitAssetType, MutableSet<Long>>()

            brandKitContents.filterNotNull().forEach {
                val asset: BrandKitAsset? = it.findAsset(brandKitContext)

                if (asset != null)
                    // Keyed by type, so when two contents share a type, the later asset replaces
                    // the earlier one.
                    assets[it.type] = asset
                else if (it.libraryResourceId != 0L) {
                    val assetType = it.assetType

                    if (assetType != null) {
                        val missingIds = missingIdsByType[assetType]

                        if (missingIds != null)
                            missingIds += it.libraryResourceId
                        else
                            missingIdsByType[assetType] = mutableSetOf(it.libraryResourceId)
                    }
                }
            }

            // Example: ids are missing for IMAGE and LOGO. After the IMAGE response, LOGO is still
            // in the map, so nothing is delivered. After the LOGO response the map is empty and
            // callback(assets) runs. A failed response leaves its ids unsettled, so isDone is
            // false: error is set and callback(null) runs, and any later completion sees error and
            // stays silent.
            fun completeIfDone(isDone: Boolean) {
                val failed = synchronized(brandKitContents) { error }

                if (!isDone && !failed) {
                    synchronized(brandKitContents) {
                        error = true
                    }
                    callback(null)
                } else if (!failed && missingIdsByType.isEmpty())
                    callback(assets)
            }

            if (missingIdsByType.isNotEmpty()) {
                // One request per type carries all of its ids. It runs in the fragment's lifecycle
                // scope, or else in the one obtained for the context.
                missingIdsByType.forEach { (assetType, missingIds) ->
                    FirestarterK<JSONArray>(
                        fragment?.lifecycleScope ?: getLifecycleScopeFor(context),
                        assetType.buildEndpoint(brandKitContext.isCompany, *missingIds.toLongArray()),
                        baseUrl = ServerConfig.apiBaseUrl
                    ) { response ->
                        // A 204 response means there is nothing to parse
                        val data = response.result ?: if (response.status == 204) JSONArray() else null

                        data?.let { array ->
                            (0 until array.length()).mapNotNull { array.optJSONObject(it) }.forEach { jo ->
                                assetType.parseAsset(jo, false)?.let { asset ->
                                    brandKitContents.filterNotNull().filter { it.libraryResourceId == asset.id }.forEach { c ->
                                        if (!assets.containsKey(c.type)) {
                                            // The first asset found for a type wins; contents
                                            // whose type is already in the map keep the asset they
                                            // have.
                                            c.setAsset(asset)
                                            assets[c.type] = asset
                                        }

                                        missingIds -= asset.id

                                        if (missingIds.isEmpty())
                                            missingIdsByType -= assetType
                                    }
                                }
                            }
                        }

                        // Only after a successful response: ids the server did not return are
                        // logged, cached contents linking them are removed from
                        // brandKitContext.brandKitContents, and the type counts as done. Those
                        // contents are then left out of the map instead of failing the call.
                        if (missingIds.isNotEmpty() && (response.result != null || response.status == 204)) {
                            Logger2.error(
                                Exception(
                                    "${if (brandKitContext.isCompany) "Company" else "Library"} placeholder content linked to missing ${assetType.toDisplay}s: ${missingIds.joinToString { id ->
                                        brandKitContext.brandKitContents?.let { cached ->
                                            cached.firstOrNull { it.libraryResourceId == id }?.let { cached.remove(it) }
                                        }
                                        val brandKitContent = brandKitContents.firstOrNull { it != null && it.libraryResourceId == id }
                                        "${brandKitContent?.id}->$id"
                                    }}"
                                )
                            )

                            missingIds.clear()
                            missingIdsByType -= assetType
                        }

                        completeIfDone(missingIds.isEmpty())
                    }
                }
            } else {
                // Nothing to fetch, so the assets found in the cache are delivered at once.
                completeIfDone(true)
            }
        }

        /**
         * Gathers the cached contents whose type is one of keys, and a key may match several of
         * them. The fragment's activity serves as the context. While the library is locked, the
         * callback gets an empty map without any lookup.
         */
        fun getAssets(
            keys: Set<String>,
            brandKitContext: BrandKitContext,
            fragment: Fragment?,
            callback: (Map<String, BrandKitAsset>?) -> Unit
        ) {
            val activity = fragment?.activity

            if (isLibraryUnlocked)
                getAssets(
                    keys.flatMap { key ->
                        brandKitContext.brandKitContents?.filter { it.type == key }.orEmpty()
                    },
                    brandKitContext,
                    fragment,
                    activity,
                    callback
                )
            else
                callback(mapOf())
        }
    }

}
