/*
 * Holds the creation config in memory: standard sizes by category, size limits, print sizes and
 * the grid photo limit. fetchStandardSizes takes it from a SharedPreferences copy no older than
 * ServerConfig.creationConfigMaxAge, or else from the assets host, and passes it to parse.
 * getPrintSizes decodes print sizes lazily from prefs, so they may come from an earlier run.
 * Categories and sizeLimits stay empty until a parse succeeds.
 */
package com.dorderio.app.model

import android.content.SharedPreferences
import androidx.core.content.edit
import com.dorderio.app.Dorderio
import com.dorderio.app.ServerConfig
import com.dorderio.app.network.ApiClient
import com.dorderio.app.network.model.ApiResult
import com.dorderio.app.utilities.mapTo
import com.dorderio.core.base.get
import com.dorderio.core.base.getResourceId
import com.dorderio.core.base.set
import com.dorderio.core.base.stringValue
import com.dorderio.core.util.Logger
import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.util.normalized
import com.dorderio.core.util.optStringNull
import com.dorderio.core.util.withContextCatching
import com.dorderio.app.coroutines.CoroutineDispatchers as AppDispatchers
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CancellationException

class SizeRepository(private val prefs: SharedPreferences, private val api: ApiClient, dispatchers: AppDispatchers) {

    /**
     * One list instance serves for the object's life and parse swaps its contents, so the list
     * returned by groups sees later loads.
     */
    val categories = ArrayList<StandardFormatCategory>()

    /**
     * Empty means not built yet, so a config without print sizes is decoded from prefs again on
     * every getPrintSizes call.
     */
    private var printSizesCache = LinkedHashMap<String, MutableList<Size>>()

    /**
     * Kept unchanged when the limits object has no keys.
     */
    var sizeLimits: List<PaperSizeSpec> = ArrayList()

    /**
     * Yields ApiResult(true) after a cache or network load and ApiResult(false) when the server
     * gives no body. It yields ApiResult(false, false) when withContextCatching yields null.
     */
    suspend fun fetchStandardSizes(): ApiResult = withContextCatching(defaultDispatcher) {
        var loadedFromCache = false

        // A cached creation config that is still fresh enough is used instead of the network
        try {
            // Fresh means age <= max age, the complement of isStale. A missing timestamp reads as
            // 0, which makes the age the whole epoch time in milliseconds.
            if (System.currentTimeMillis() - prefs.getLong("prefsKeyLastCreationConfigUpdate", 0L) <= ServerConfig.creationConfigMaxAge) {
                val creationConfig = prefs.stringValue("prefsKeyCreationConfig")
                if (creationConfig.isNotEmpty()) {
                    // If parsing the stored copy throws, the error is logged and loadedFromCache
                    // stays false, so the network is tried.
                    parse(JSONObject(creationConfig))
                    loadedFromCache = true
                }
            }
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            else Logger.logThrowable(6, t)
        }

        if (loadedFromCache) return@withContextCatching ApiResult(true)

        val it = api.execute<JSONObject>(
            "config/creation_config.json",
            httpHost = ServerConfig.assetsHost()
        )

        Logger.debug("editor singleton it.status: ${it.status}")
        Logger.debug("it.result: ${it.result}")
        // Parsing comes before saving, so a downloaded config that fails to parse leaves this
        // block before the copy and its timestamp are stored.
        it.result?.let(::parse)

        it.result?.let {
            prefs.edit {
                putString("prefsKeyCreationConfig", it.toString())
                putLong("prefsKeyLastCreationConfigUpdate", System.currentTimeMillis())
            }
        }

        ApiResult(it.result != null)
    } ?: ApiResult(false, false)

    /**
     * standard_sizes, limits and print_sizes are required and throw JSONException when missing.
     * The steps run in order, so a later failure leaves the earlier ones applied.
     */
    private fun parse(json: JSONObject) {
        json.getJSONObject("standard_sizes").let { joStandardFormatCategories ->
            val newCategories = mutableListOf<StandardFormatCategory>()

            for (categoryKey in joStandardFormatCategories.keys()) {
                val standardFormats = ArrayList<StandardFormat>()
                // The name falls back to the normalized key, and the string resource is looked up
                // by name. For example, key a4 gives formatstandardtypea4.
                joStandardFormatCategories.getJSONArray(categoryKey).mapTo(standardFormats) { joFormat: JSONObject ->
                    val key = joFormat.getString("format")

                    StandardFormat(
                        id = key,
                        name = joFormat.optString("name", key.normalized),
                        nameResId = StringBuilder("formatstandardtype").apply { append(key) }.toString().getResourceId("string"),
                        size = Size(joFormat.getDouble("width"), joFormat.getDouble("height")),
                        unit = joFormat.getString("unit"),
                        isUsingCustomFormat = joFormat.optBoolean("in_custom"),
                        stringId = optStringNull("string_id", null, joFormat)
                    )
                }
                newCategories +=
                        StandardFormatCategory(
                                id = categoryKey,
                                name = categoryKey.normalized,
                                nameResId = StringBuilder("formatstandardgroup").apply { append(categoryKey) }.toString().getResourceId("string"),
                                formats = standardFormats
                        )
            }

            // New categories replace the existing list contents.
            categories.clear()
            // Building a separate list first keeps the old categories if any format fails to
            // parse.
            categories += newCategories
        }

        // optInt gives 0 for a missing or non-numeric value, so zero or less is reported and
        // cacheLimit stays as it was.
        val maxNumberOfGridPhotos = json.optInt("max_number_of_grid_photos")
        if (maxNumberOfGridPhotos > 0)
            Dorderio.cacheLimit = maxNumberOfGridPhotos
        else
            Logger.report(Exception("No max_number_of_grid_photos in json"))

        json.getJSONObject("limits").let { limits ->
            limits.names()?.also { names ->
                sizeLimits = (0 until names.length()).map { i ->
                    val key = names.getString(i)
                    limits.getJSONObject(key).let {
                        PaperSizeSpec(key, it.getDouble("min_width"), it.getDouble("max_width"), it.getDouble("min_height"), it.getDouble("max_height"))
                    }
                }
            }
        }

        // Clearing the cache first makes the next getPrintSizes call decode the new array.
        printSizesCache.clear()
        prefs["prefsKeyPrintSizes"] = json.getJSONArray("print_sizes").toString()
    }

    /**
     * Groups sizes by unit in first-seen order. For example, [in 4x6, cm 10x15, in 5x7] becomes
     * {in: [4x6, 5x7], cm: [10x15]}. Items that are not objects are skipped, and an object lacking
     * unit, width or height throws.
     */
    fun getPrintSizes(): Map<String, List<Size>> {
        if (printSizesCache.isEmpty()) {
            val jaPrintSizes = JSONArray(prefs.getString("prefsKeyPrintSizes", "[]"))
            val printSizes = LinkedHashMap<String, MutableList<Size>>()
            (0 until jaPrintSizes.length()).mapNotNull { jaPrintSizes.optJSONObject(it) }.forEach {
                val unit = it.getString("unit")
                val size = Size(it.getDouble("width"), it.getDouble("height"))
                val sizes = printSizes[unit]
                if (sizes != null) sizes.add(size)
                else printSizes[unit] = mutableListOf(size)
            }
            printSizesCache = printSizes
        }
        return printSizesCache
    }

    fun isCategoriesEmpty() = categories.isEmpty()

    /**
     * Whether the creation config kept on the device is older than
     * ServerConfig.creationConfigMaxAge (or was never fetched), so [fetchStandardSizes] would ask
     * the server again.
     */
    fun isStale(): Boolean =
        System.currentTimeMillis() - prefs.getLong("prefsKeyLastCreationConfigUpdate", 0L) > ServerConfig.creationConfigMaxAge

    /** The standard size groups ("standard_sizes" of the creation config) */
    val groups: List<StandardFormatCategory> get() = categories

    /** The standard sizes of all groups */
    val sizes: List<StandardFormat> get() = categories.flatMap { it.formats }

    val hasCategories: Boolean get() = categories.isNotEmpty()

    val hasPrintSizes: Boolean get() = getPrintSizes().isNotEmpty()

    val hasSizeLimits: Boolean get() = sizeLimits.isNotEmpty()
}
