/*
 * Loads one kind of brand-kit asset for a user or company context into the shared Cache in a
 * single request, without paging. A call first waits while another call for the same
 * owner-and-type key is marked in repository.assetFilters. It then reads the cache and fetches
 * only when that data is absent, or partly absent when several smart-text types are requested, and
 * only if the asset is FONT or the library is unlocked. The response is checked by status, parsed
 * with a type-specific parser into the matching cache slot, and the related recycler state is
 * marked updated. The outcome is stored in repository.brandKitCallResults, and once a fetch has
 * started, a finally block removes the key from assetFilters, which releases waiting callers.
 */
package com.dorderio.app.network

import android.content.Context
import com.dorderio.app.Screen
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.BrandKitContent
import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.model.BrandKitFont
import com.dorderio.app.model.BrandKitColor
import com.dorderio.app.model.BrandKitFile
import com.dorderio.app.model.BrandKitIcon
import com.dorderio.app.model.BrandKitImage
import com.dorderio.app.model.BrandKitLogo
import com.dorderio.app.model.BrandKitSmartText
import com.dorderio.app.model.BrandKitText
import com.dorderio.app.model.Cache
import com.dorderio.app.model.getBrandKitList
import com.dorderio.app.model.getBrandKitContentMap
import com.dorderio.app.model.getBrandKitContents
import com.dorderio.app.model.getBrandKitFonts
import com.dorderio.app.model.getBrandKitIconMap
import com.dorderio.app.model.getBrandKitImageMap
import com.dorderio.app.model.getBrandKitLogoMap
import com.dorderio.app.model.getBrandKitPalettes
import com.dorderio.app.model.getBrandKitTextMap
import com.dorderio.app.model.getBrandKitVideoMap
import com.dorderio.app.model.getRecyclerStateForKey
import com.dorderio.app.model.setBrandKitContents
import com.dorderio.app.model.setBrandKitFonts
import com.dorderio.app.model.setBrandKitPalettes
import com.dorderio.app.model.setBrandKitSections
import com.dorderio.app.network.model.ApiCallResult
import com.dorderio.app.utilities.isLibraryUnlocked
import com.dorderio.app.utilities.parseInto
import com.dorderio.core.base.getBooleanResource
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.showConnectionError
import com.dorderio.presentations.R
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import org.json.JSONArray

/**
 * ignore403 is passed straight to the API call. For a company TEXT fetch, a non-null
 * smartAssetTypes switches to the smart-text path, where each entry is a key in Cache's asset map.
 */
internal class FetchBrandKitAssetsWithoutPagination(private val type: BrandKitAssetType, private val brandKitContext: BrandKitContext,
                                             private val repository: Repository, private val smartAssetTypes: Array<String>?,
                                             private val context: Context, private val ignore403: Boolean) {
    /**
     * Returns Success without any network call when the cached data is already usable, or when the
     * library is locked for a type other than FONT.
     */
    suspend operator fun invoke(scope: CoroutineScope): ApiCallResult<Unit, String> {
        // This owner-and-type pair is both the in-flight marker in assetFilters and the key under
        // which this call's result is stored.
        val isReattempt = Pair(brandKitContext.isCompany, type)
        val msgPrefix = "${if (brandKitContext.isCompany) "$type company" else type.toString()} assets"

        // Stays true unless the wait loop ran; later log lines use it to tell whether this call
        // had to wait.
        var firstLog = true

        // Wait until a concurrent request for the same assets has finished
        while (isReattempt in repository.assetFilters) {
            if (firstLog) {
                Logger2.d("$msgPrefix waiting for pending call")
                firstLog = false
            }
            // Polls every 50 ms with no time limit; the loop ends once the other call's finally
            // block removes the key.
            delay(50)
        }

        // Set only by the multi-type smart-text merge below when any requested type has no cached
        // items.
        var requiresFetch = false

        // Most types read the root-folder entry (key 0L) of their per-context map, the same slot
        // that a successful fetch writes below.
        val items = when (type) {
            BrandKitAssetType.COLOR -> getBrandKitList(brandKitContext)
            BrandKitAssetType.LOGO -> {
                val folder = 0L
                getBrandKitLogoMap(brandKitContext)[folder]
            }
            BrandKitAssetType.ICON -> getBrandKitIconMap(brandKitContext)[0L]
            BrandKitAssetType.IMAGE -> getBrandKitImageMap(brandKitContext)[0L]
            BrandKitAssetType.VIDEO -> getBrandKitVideoMap(brandKitContext)[0L]
            BrandKitAssetType.FONT -> getBrandKitFonts(brandKitContext)
            BrandKitAssetType.TEXT -> {
                if (brandKitContext.isCompany && smartAssetTypes != null) {
                    val assetMap = Cache.getBrandKitAssetMap()

                    when {
                        assetMap != null -> {
                            // With no types the whole list sits under key "", and with one type
                            // its own list is used. With several, the lists are concatenated: for
                            // types [a, b] where b is missing, the items of a make itemsExist
                            // true, but requiresFetch forces a refetch.
                            when (smartAssetTypes.size) {
                                0 -> assetMap[""]
                                1 -> assetMap[smartAssetTypes.first()]
                                else ->
                                    smartAssetTypes.fold(mutableListOf<Any>()) { acc, string ->
                                        assetMap[string].let {
                                            if (it.isNullOrEmpty()) requiresFetch = true
                                            acc.addAll(it.orEmpty())
                                        }

                                        acc
                                    }
                            }
                        }
                        else -> null
                    }
                } else {
                    getBrandKitTextMap(brandKitContext)[0L]
                }
            }
            BrandKitAssetType.FOLDER -> getBrandKitContentMap(brandKitContext)[0L]
            BrandKitAssetType.PALETTE -> getBrandKitPalettes(brandKitContext)
            BrandKitAssetType.CONTENT -> getBrandKitContents(brandKitContext)
        }

        // A null map entry and an empty list both count as missing, so an empty cached result is
        // requested again on the next call.
        val itemsExist = !items.isNullOrEmpty()

        // Reaching this point after waiting means the other call left nothing usable in the cache,
        // which is what the next log line reports.
        if ((requiresFetch || !itemsExist) && (type == BrandKitAssetType.FONT || isLibraryUnlocked())) {
            if (!firstLog)
                Logger2.d("$msgPrefix received error or cancellation of pending call, proceeding with reattempt")

            try {
                // Marks the key as in flight before the request, so that concurrent calls for the
                // same assets wait in the loop above.
                repository.assetFilters += isReattempt
                // Drops any earlier stored result for this key; a new one is stored once this call
                // fails or finishes.
                repository.brandKitCallResults -= isReattempt

                // Only image, logo, icon, video and non-smart text get a page size: 50 on tablets
                // and 30 otherwise. The remaining types get null, which adds no query string.
                val limit = when (type) {
                    BrandKitAssetType.IMAGE, BrandKitAssetType.LOGO, BrandKitAssetType.ICON, BrandKitAssetType.VIDEO ->
                        if (getBooleanResource(R.bool.is_tablet)) 50 else 30
                    BrandKitAssetType.TEXT -> {
                        if (!brandKitContext.isCompany || smartAssetTypes == null)
                            if (getBooleanResource(R.bool.is_tablet)) 50 else 30
                        else
                            null
                    }
                    else -> null
                }

                val endpoint = type.buildEndpoint(
                    brandKitContext.isCompany,
                    userInputTypes = if (brandKitContext.isCompany) smartAssetTypes else null
                )

                // For IMAGE on a tablet this gives endpoint?limit=50&first=0. The string appears
                // in the report of an unexpected response.
                val endpointLimited = "$endpoint${limit?.let { "?limit=$it&first=0" }.orEmpty()}"

                val weakContext = WeakReference(context)

                // User contexts never send smart asset types; company contexts send the array as
                // given, which may be null.
                val companySmartAssetIds = if (!brandKitContext.isCompany) {
                    null
                } else {
                    smartAssetTypes
                }

                // The result carries an HTTP code and possibly null data; the branches below
                // decide between parsing and failing from these two values.
                val result = repository.api.getBrandKitAssets(brandKitContext, type, ignore403, companySmartAssetIds)

                val outcome: Result<ApiCallResult<Unit, String>> = try {
                    // The first branch takes non-null data from a successful status. Non-null data
                    // with any other status except 403 is reported.
                    val payload = if (result.data != null && result.code < 300) {
                        result.data
                    } else if (result.data != null && result.code != HttpURLConnection.HTTP_FORBIDDEN) {
                        Logger2.reportException(Exception("Weird result for $endpointLimited ${result.code}: ${describeResult(result.data)}"))
                        null
                    } else if (result.code < 300) {
                        JSONArray()
                    } else {
                        null
                    }

                    if (payload == null) {
                        // The returned flag picks the second line of the message: true asks the
                        // user to try again soon, and false asks them to check their connection.
                        val showRetry = showConnectionError(weakContext.get())

                        // This return leaves invoke directly, so outcome is never assigned, and
                        // the finally block still clears the in-flight marker.
                        return ApiCallResult.Failure<String>(result.code,
                                "${getTextResource(R.string.could_not_access_your_brand_kit)}\n${if (showRetry) getTextResource(R.string.please_try_again_soon) else getTextResource(R.string.please_check_your_connection)}").also {
                            repository.brandKitCallResults[isReattempt] = it
                            repository.assetFilters -= isReattempt
                        }
                    }

                    // Each branch replaces its cache slot with freshly parsed items and yields the
                    // screen whose list state must be refreshed. Null means no screen-level
                    // refresh is needed.
                    val screen = when (type) {
                        BrandKitAssetType.COLOR -> {
                            val newItems = mutableListOf<BrandKitColor>().apply {
                                payload.parseInto(this, BrandKitColorParser(scope))
                            }

                            if (brandKitContext.isCompany) {
                                Cache.brandKitLogosAll = CopyOnWriteArrayList(newItems)
                            } else {
                                Cache.brandKitLogos = CopyOnWriteArrayList(newItems)
                            }

                            Screen.BRAND_KIT_COLORS
                        }
                        BrandKitAssetType.LOGO -> {
                            val folder = 0L
                            getBrandKitLogoMap(brandKitContext)[folder] = mutableListOf<BrandKitLogo>().apply {
                                payload.parseInto(this, BrandKitLogoParser(scope))
                            }

                            Screen.BRAND_KIT_LOGOS
                        }
                        BrandKitAssetType.ICON -> {
                            val newItems = mutableListOf<BrandKitIcon>().apply {
                                payload.parseInto(this, BrandKitIconParser(scope))
                            }

                            getBrandKitIconMap(brandKitContext)[0L] = newItems

                            Screen.BRAND_KIT_ICONS
                        }
                        BrandKitAssetType.IMAGE -> {
                            val newItems = mutableListOf<BrandKitImage>().apply {
                                payload.parseInto(this, BrandKitImageParser(scope))
                            }

                            getBrandKitImageMap(brandKitContext)[0L] = newItems

                            Screen.BRAND_KIT_IMAGES
                        }
                        BrandKitAssetType.VIDEO -> {
                            val newItems = mutableListOf<BrandKitFile>().apply {
                                payload.parseInto(this, FetchAssetsFileParser(scope))
                            }

                            getBrandKitVideoMap(brandKitContext)[0L] = newItems

                            Screen.BRAND_KIT_VIDEOS
                        }
                        BrandKitAssetType.FONT -> {
                            brandKitContext.setBrandKitFonts(
                                ArrayList<BrandKitFont>().apply {
                                    payload.parseInto(this, FetchAssetsFontParser(scope))
                                }
                            )

                            // Sections are rebuilt from the font items after the fonts are stored,
                            // so they reflect the new list.
                            brandKitContext.setBrandKitSections(BrandKitContext.getFontItems(brandKitContext))

                            Screen.BRAND_KIT
                        }
                        BrandKitAssetType.TEXT -> {
                            if (!brandKitContext.isCompany || smartAssetTypes == null) {
                                val newItems = mutableListOf<BrandKitText>().apply {
                                    payload.parseInto(this, FetchAssetsTextParser(scope))
                                }

                                getBrandKitTextMap(brandKitContext)[0L] = newItems
                                Screen.BRAND_KIT_TEXTS
                            } else {
                                val newItems = mutableListOf<BrandKitSmartText>().apply {
                                    payload.parseInto(this, FetchAssetsSmartTextParser(scope))
                                }

                                // Creates and installs an empty LinkedHashMap in Cache when none
                                // exists yet, then reads it back.
                                val assetMap = Cache.brandKitAssetMap ?: run {
                                    Cache.setBrandKitAssetMap(LinkedHashMap())
                                    Cache.brandKitAssetMap!!
                                }

                                // Mirrors the read path: no types stores everything under "".
                                // Otherwise items are grouped by their smartAssetType, with null
                                // becoming "unknown". For example, items of types a, a, b yield an
                                // entry a with two items and an entry b with one. Entries for
                                // types absent from the response keep their old lists.
                                when (smartAssetTypes.size) {
                                    0 -> {
                                        assetMap[""] = newItems
                                        getRecyclerStateForKey(BrandKitText::class.java.name).markUpdated(System.currentTimeMillis())
                                    }
                                    else -> {
                                        assetMap += newItems.groupByTo(LinkedHashMap()) { (it as BrandKitText).smartAssetType ?: "unknown" }

                                        smartAssetTypes.forEach {
                                            // Each requested type has its own recycler state key,
                                            // made of the class name followed by the type.
                                            getRecyclerStateForKey("${BrandKitText::class.java.name}$it").markUpdated(System.currentTimeMillis())
                                        }
                                    }
                                }

                                null
                            }
                        }
                        BrandKitAssetType.FOLDER -> {
                            val folder = 0L
                            getBrandKitContentMap(brandKitContext)[folder] = mutableListOf<BrandKitAsset>().apply {
                                payload.parseInto(this, BrandKitFolderParser(scope))
                            }

                            null
                        }
                        BrandKitAssetType.PALETTE -> {
                            brandKitContext.setBrandKitPalettes(
                                ArrayList<BrandKitPalette>().apply {
                                    payload.parseInto(this, BrandKitPaletteParser(scope))
                                }
                            )

                            null
                        }
                        BrandKitAssetType.CONTENT -> {
                            brandKitContext.setBrandKitContents(
                                ArrayList<BrandKitContent>().apply {
                                    payload.parseInto(this, BrandKitContentParser(scope))
                                }
                            )

                            Screen.BRAND_KIT_FIELDS
                        }
                    }

                    screen?.let {
                        // For a user LOGO fetch the key is the BRAND_KIT_LOGOS key followed by
                        // _user_0; company fetches use _company_0.
                        getRecyclerStateForKey("${it.key}_${if (brandKitContext.isCompany) "company" else "user"}_0").markUpdated(System.currentTimeMillis())
                    }

                    Result.success(ApiCallResult.Success(Unit))
                } catch (e: CancellationException) {
                    // Rethrown so that coroutine cancellation propagates instead of becoming a
                    // failure result; the finally block still removes the marker.
                    throw e
                } catch (t: Throwable) {
                    Logger2.logThrowable(6, t)
                    // Any other error while parsing or storing is logged and turned into a failure
                    // below.
                    Result.failure(t)
                }

                // Uses the response's own code, so a parsing error on a 200 response still yields
                // a Failure carrying 200, with the try-again-soon message.
                val apiResult = outcome.getOrElse {
                    ApiCallResult.Failure<String>(result.code,
                            "${getTextResource(R.string.could_not_access_your_brand_kit)}\n${getTextResource(R.string.please_try_again_soon)}")
                }

                // Stored before the marker is removed, so a waiting call sees this result once its
                // loop ends.
                repository.brandKitCallResults[isReattempt] = apiResult

                return apiResult
            } finally {
                // Runs on success, on early failure, on exceptions and on cancellation, so the key
                // never stays marked after a fetch attempt.
                repository.assetFilters -= isReattempt
            }
        }

        // Reached only when no fetch was needed; the log line appears only if this call had waited
        // for another call.
        if (!firstLog) Logger2.d("$msgPrefix received success of pending call")

        return ApiCallResult.Success(Unit)
    }
}
