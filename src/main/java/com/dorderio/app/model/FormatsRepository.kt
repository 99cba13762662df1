/*
 * Keeps the format sections (categories with their layout formats) of each company, keyed by
 * company id plus Cache.buildSuffix, in three layers: an in-memory map, a JSON cache file under
 * dir, and older entries still stored in SharedPreferences, which readFormatsSections moves into
 * the file. fetchFormats first asks the versioned endpoints whether anything changed, and then
 * either only refreshes the update time or calls fetchCampaignsFormatsSizesExpenses. That method
 * requests campaigns and formats in parallel, attaches each format to its campaign, orders the
 * categories and hands them to save. save writes the file under mutex on scope and replaces the
 * in-memory entry only while the caller's company is still the active one. Freshness is judged by
 * areFormatSectionsTooOld against the times memoized in lastModifiedByKey, and most remaining
 * members are read-only views over readFormatsSections and getAllCampaigns.
 */
package com.dorderio.app.model

import android.content.Context
import android.content.SharedPreferences
import android.util.LongSparseArray
import com.dorderio.app.ServerConfig as AppConfig
import com.dorderio.app.BottomTab
import com.dorderio.app.network.ApiClient
import com.dorderio.app.network.ExpensesRepository
import com.dorderio.app.network.UserRepository
import com.dorderio.app.network.model.ApiResult
import com.dorderio.app.utilities.MicroApp
import com.dorderio.app.utilities.activeCompany
import com.dorderio.app.checkInCompanyFlow
import com.dorderio.app.utilities.getActiveCompanyId
import com.dorderio.app.utilities.hasCompanySubscriptionDate
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.utilities.isNotLoggedIn
import com.dorderio.app.utilities.microApp
import com.dorderio.app.utilities.paperUnitFilter
import com.dorderio.app.utilities.linkFormatSections
import com.dorderio.app.utilities.prepareSections
import com.dorderio.app.utilities.userPrefs
import com.dorderio.app.utilities.usesDefaultFormats
import com.dorderio.core.base.getObject
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.putValue
import com.dorderio.core.util.fromJsonString
import com.dorderio.core.util.launchCatching
import com.dorderio.core.util.toJsonString
import com.dorderio.core.util.withContextCatching
import com.dorderio.presentations.R
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dorderio.app.coroutines.CoroutineDispatchers as AppDispatchers
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * dir is the directory the per-key JSON cache files are created in; prefs holds both the older
 * section entries and the last-update time of each key.
 */
class FormatsRepository(
    internal val ctx: Context,
    private val dir: String,
    val dispatchers: AppDispatchers,
    internal val expensesRepository: ExpensesRepository,
    internal val userRepository: UserRepository,
    private val versionedEndpointsRepository: VersionedEndpointsRepository,
    internal val sizeRepository: SizeRepository,
    internal val gson: Gson,
    internal val api: ApiClient,
    internal val prefs: SharedPreferences
) {
    /**
     * Background scope for cache-file writes and preference edits; the SupervisorJob keeps one
     * failed child from cancelling the others launched on it.
     */
    internal val scope = CoroutineScope(dispatchers.background + SupervisorJob())

    /** The versioned endpoints ([versionedEndpointsRepository]) the templates prefetch resolves its calls with. */
    internal val versionedEndpoints: VersionedEndpointsRepository get() = versionedEndpointsRepository

    /**
     * Held around both cache-file writes (in save and in the move out of the preferences), so two
     * writes never run at once; reads of the files are not locked.
     */
    internal val mutex = Mutex()
    /**
     * Parsed and linked sections per key (company id plus build suffix); readFormatsSections fills
     * it lazily, save and clearFormats replace or empty it.
     */
    private val formatSectionsByKey: MutableMap<String, List<FormatCategory>> = ConcurrentHashMap()
    private val pendingFormatSectionsByKey: MutableMap<String, List<FormatCategory>> = ConcurrentHashMap()

    /**
     * Memoizes the File object for each cache name including its .json ending, so repeated
     * getCacheFile calls return the same instance.
     */
    internal val cacheFilesByKey: MutableMap<String, File> = ConcurrentHashMap()
    /**
     * Last write time per key in epoch milliseconds; set by save, by fetchFormats and when a cache
     * file is read, and read by areFormatSectionsTooOld.
     */
    internal val lastModifiedByKey: MutableMap<String, Long> = ConcurrentHashMap()

    /**
     * Key of the sections last read or saved for the active company.
     */
    var currentFormatsKey: String? = null

    /** [currentFormatsKey], as [LayoutFormat.isInRepository] names it. */
    val currentKey: String? get() = currentFormatsKey

    /** The category ids kept under each sections key, as [LayoutFormat.isInRepository] caches them. */
    internal val campaignIdsByKey = mutableMapOf<String, List<Long>>()

    /** The ids of the categories kept under [key] (a company id with [Cache.buildSuffix]). */
    fun loadCampaignIds(key: String): List<String> =
        (formatSectionsByKey[key] ?: readFormatsSections(key.removeSuffix(Cache.buildSuffix))).map { it.id }

    /**
     * True only when the active company has stored sections and, if default formats are in use,
     * the default sections are non-empty as well.
     */
    val hasFormatSections: Boolean
        get() = readFormatsSections(getActiveCompanyId()).isNotEmpty() &&
                (!usesDefaultFormats || getDefaultFormatSections().isNotEmpty())

    /**
     * Returns false only when fresh sections are held in memory for the current key; any other
     * state, including a recent file but no loaded sections, counts as too old.
     */
    fun areFormatSectionsTooOld(id: String = getActiveCompanyId()): Boolean {
        // Stripping "_dev" before appending the build suffix makes "42" and "42_dev" resolve to
        // the same key; if the suffix is "_dev", both become "42_dev".
        val idWithSuffix = id.removeSuffix("_dev") + Cache.buildSuffix

        // The modified time is resolved once per key, memoized, and refreshed on save. The cache file's timestamp
        // is used first, and the stored last-update preference is the fallback. If neither exists
        // the value is 0, which always looks too old.
        val modifiedTime = lastModifiedByKey[idWithSuffix] ?: run {
            // File.lastModified returns 0 for a missing file, which takeIf turns into null so the
            // stored preference is consulted instead.
            try {
                getCacheFile("prefsKeyFormatsCacheFor_$idWithSuffix").lastModified().takeIf { it > 0L }
                    ?: prefs.getLong("prefsKeyLastFormatsUpdateFor_$idWithSuffix", 0L)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine still ends as cancelled; any other
                // failure falls back to the preference value.
                throw e
            } catch (_: Throwable) {
                prefs.getLong("prefsKeyLastFormatsUpdateFor_$idWithSuffix", 0L)
            }
        }.also { lastModifiedByKey[idWithSuffix] = it }

        // Drop the sections still stored in the preferences
        if (prefs.contains("prefsKeyFormatsCacheFor_$idWithSuffix")) {
            // The removal is launched on scope so the caller does not wait on the preference edit.
            scope.launch {
                prefs.edit().remove("prefsKeyFormatsCacheFor_$idWithSuffix").apply()
            }
        }

        // Freshness needs the sections loaded under this key, that key being currentFormatsKey,
        // and a non-empty list; a missed condition falls through to true.
        formatSectionsByKey[idWithSuffix]?.takeIf {
            idWithSuffix == currentFormatsKey
        }?.takeIf {
            it.isNotEmpty()
        }?.let {
            // If the duration were 3,600,000 ms and the file was written 1,000,000 ms ago,
            // 1,000,000 <= 3,600,000 and false is returned; a time of 0 always exceeds it.
            if (System.currentTimeMillis() - modifiedTime <= AppConfig.formatsCacheDuration)
                return false
        }

        return true
    }

    /**
     * Removes only the update-time preference; lastModifiedByKey and the cache files stay, but
     * with the memory maps empty the age check returns true until sections are read again.
     */
    fun clearFormats(clearTemplates: Boolean, companyId: Long?) {
        if (companyId != null)
            scope.launchCatching {
                prefs.edit().remove("prefsKeyLastFormatsUpdateFor_$companyId${Cache.buildSuffix}").apply()
            }

        pendingFormatSectionsByKey.clear()
        formatSectionsByKey.clear()

        // Templates are removed from Cache.templates only for keys listed in templatesByFormat,
        // and that index is emptied afterwards.
        if (clearTemplates) {
            for (key in Cache.templatesByFormat.keys)
                Cache.templates.remove(key)
            Cache.templatesByFormat.clear()
        }
    }

    /**
     * Runs on the given scope with the computation dispatcher; with clearFirst the whole template
     * index is emptied, otherwise only entries for formats no longer in companyId's sections are
     * dropped.
     */
    fun fetchAllFormatsTemplates(scope: CoroutineScope, companyId: String, clearFirst: Boolean = true) =
        scope.launchCatching(dispatchers.computation) {
            // Keys of every format in the stored sections, used to prune stale template entries.
            val formatKeys = readFormatsSections(companyId).flatMap { it.formats }.map { it.key }.toSet()

            if (clearFirst)
                Cache.templatesByFormat.clear()
            else
                Cache.templatesByFormat.keys.retainAll(formatKeys)
        }

    /**
     * Yields ApiResult(true, changed) after saving the new sections; a failed part gives null
     * inside the wrapper, which the elvis below turns into ApiResult(false, false).
     */
    suspend fun fetchCampaignsFormatsSizesExpenses(
        companyId: String,
        currentCompanyId: String,
        devSuffix: String,
        ifChanged: Boolean,
        fetchAllTemplatesScope: CoroutineScope?
    ): ApiResult = withContextCatching(dispatchers.io) {
        // Flow and sign-in state are read once up front, so the parallel requests and the later
        // checks all see the same values.
        val inCompanyFlow = isInCompanyFlow
        // Sizes are fetched only when categories, print sizes or size limits are still empty.
        val sizesLoaded = sizeRepository.categories.isNotEmpty()
                && sizeRepository.getPrintSizes().isNotEmpty()
                && sizeRepository.sizeLimits.isNotEmpty()
        // Expenses are fetched only for signed-out users outside the company flow; the unit filter
        // for any signed-out user.
        val fetchExpenses = !inCompanyFlow && isNotLoggedIn()
        val fetchUnitFilter = isNotLoggedIn()

        val formatsByCampaignId = LongSparseArray<MutableList<LayoutFormat>>()
        // With ifChanged, every format plus each section itself is snapshotted before the fetch,
        // so a later equality check shows whether anything changed.
        val formatsBefore = if (ifChanged)
            readFormatsSections(companyId).flatMap { it.formats + it }
        else
            null
        val unitFilterBefore = paperUnitFilter
        val loggedIn = !isNotLoggedIn()

        // The path and the query tail are resolved together; the pair's first and second are
        // passed to the request as endpoint and query.
        val campaignsEndpoint = versionedEndpointsRepository.resolveEndpoint(
            "brand/companies/%s/campaigns?consume".format(companyId),
            "=true"
        )
        val formatsEndpoint = versionedEndpointsRepository.resolveEndpoint(
            "brand/companies/%s/formats?consume".format(companyId),
            "=true"
        )

        // Campaigns and formats are requested concurrently on io; sizes, expenses and the unit
        // filter start only when needed and are awaited in the failure check.
        val campaignsDeferred = async(dispatchers.io) {
            fetchCampaignsDeferred(campaignsEndpoint.first, campaignsEndpoint.second, loggedIn, inCompanyFlow, companyId)
        }
        val formatsDeferred = async(dispatchers.io) {
            requestFormats(formatsEndpoint.first, formatsEndpoint.second, loggedIn)
        }
        val sizesSuccessDeferred = if (!sizesLoaded) async { fetchSizesSuccess() } else null
        val expensesSuccessDeferred = if (fetchExpenses) async { fetchExpensesSuccess() } else null
        val unitFilterSuccessDeferred = if (fetchUnitFilter) async { fetchUnitFilterSuccess() } else null

        val fetchedCampaigns = campaignsDeferred.await()
        val formats = formatsDeferred.await()

        // Groups formats by campaign id; every format is required to carry one, as campaign is
        // read with a non-null assertion.
        formats?.forEach { format ->
            if (formatsByCampaignId[format.campaign!!] == null)
                formatsByCampaignId.put(format.campaign!!, ArrayList())
            formatsByCampaignId[format.campaign!!].add(format)
        }

        // Missing campaigns or formats, an empty campaign list outside the company flow, or any
        // side fetch returning false stops the refresh before anything is saved.
        if (fetchedCampaigns == null || formats == null || (!inCompanyFlow && fetchedCampaigns.isEmpty())
            || sizesSuccessDeferred?.await() == false
            || expensesSuccessDeferred?.await() == false
            || unitFilterSuccessDeferred?.await() == false
        ) {
            // The company-flow check is rerun on the main dispatcher only when the active company
            // and build suffix still match those the refresh started with.
            if (currentCompanyId == getActiveCompanyId() && devSuffix == Cache.buildSuffix)
                withContext(dispatchers.main) { checkInCompanyFlow() }
            return@withContextCatching null
        }

        var campaigns: MutableList<FormatCategory> = fetchedCampaigns.toMutableList()

        // Only categories that are not themselves layout formats receive formats; one whose id is
        // not numeric or has no formats in the response keeps its existing list.
        campaigns.asSequence().filter { it !is LayoutFormat }.forEach { campaign ->
            campaign.id.toLongOrNull()?.let { formatsByCampaignId[it] }?.let { campaignFormats ->
                campaign.formats = campaignFormats

                campaignFormats.forEach {
                    // Each format gets a copy of its category's description.
                    it.categoryDescription = campaign.description
                }
            }
        }

        var formatsChanged = false

        // For the collage micro app, the first Instagram-keyed format found is copied through a
        // JSON round trip, so renaming the copy leaves the original untouched.
        if (microApp == MicroApp.COLL) {
            val instagramFormat = campaigns.firstNotNullOfOrNull { campaign ->
                campaign.formats.firstOrNull { it.key == "instagram" }
            }
            // A copy of the Instagram format, shown as the collage format
            val collageFormat = instagramFormat?.let {
                fromJsonString(toJsonString(it), object : TypeToken<LayoutFormat>() {}, "")
            }
            if (collageFormat != null) {
                val collection = FormatCategory().apply {
                    title = getTextResource(R.string.more_templates)
                    key = "COLLAGE_COLLECTION"
                }
                collageFormat.title = getTextResource(R.string.app_collages)
                collageFormat.key = collection.key
                collection.formats = listOf(collageFormat)
                // The collage category is inserted first, ahead of all fetched campaigns.
                campaigns.add(0, collection)
            }
        }

        prepareSections(campaigns)

        // Outside the company flow, categories without formats are dropped.
        if (!inCompanyFlow)
            campaigns = campaigns.filterTo(ArrayList()) { it.formats.isNotEmpty() }

        // Relative order among pinned categories is kept: [A, P1, B, P2] becomes [A, B, P1, P2].
        if (!inCompanyFlow) {
            // Move these categories to the end
            campaigns.filter { it.isPinnedLast }.let { lastCategories ->
                campaigns.removeAll(lastCategories)
                campaigns.addAll(lastCategories)
            }
        }

        // Stored under companyId plus devSuffix; save changes memory only if currentCompanyId is
        // still active, while the file and the update-time preference are written regardless.
        save(campaigns, companyId + devSuffix, currentCompanyId)
        prefs.putValue("prefsKeyLastFormatsUpdateFor_$companyId$devSuffix", System.currentTimeMillis())

        // Guards against a company or build switch that happened while the requests were in
        // flight.
        val isCurrent = currentCompanyId == getActiveCompanyId() && devSuffix == Cache.buildSuffix

        if (isCurrent) {
            // Changed when no comparison was asked for, the unit filter differs, or the re-read
            // sections differ from the snapshot; for a non-current company it stays false.
            formatsChanged = !ifChanged || unitFilterBefore != paperUnitFilter ||
                    formatsBefore != readFormatsSections(companyId + devSuffix).flatMap { it.formats + it }
        }

        val ok = ApiResult(true, formatsChanged)

        // Templates are pruned only for the current company, and in the company flow only while
        // the home tab is displayed; an unchanged result keeps templates for formats still
        // present.
        if (fetchAllTemplatesScope != null && isCurrent && (!inCompanyFlow || BottomTab.HOME.isDisplayed()))
            fetchAllFormatsTemplates(fetchAllTemplatesScope, companyId + devSuffix, clearFirst = ok.changed)

        ok
    } ?: ApiResult(false, false)

    /**
     * Refreshes one campaign's formats in place and then saves the company's sections again
     * whether or not the request succeeded, so campaign must be one of the objects
     * readFormatsSections returns for its change to persist.
     */
    suspend fun fetchFormats(companyId: String, campaign: FormatCategory): Boolean =
        withContext(dispatchers.background) {
            val (endpoint, query) = versionedEndpointsRepository.resolveEndpoint(
                "brand/companies/%1\$s/campaigns/%2\$s/formats?consume".format(companyId, campaign.id.toString()),
                "=true"
            )

            val formatsResult = fetchFormatsDeferred(endpoint, query, !isNotLoggedIn())

            if (formatsResult != null) {
                campaign.formats = formatsResult
            }

            // companyId is passed without a suffix; save appends the build suffix itself.
            save(readFormatsSections(companyId), companyId)

            formatsResult != null
        }

    /**
     * In the company flow it goes straight to the full fetch; otherwise the API versions decide
     * between a timestamp-only refresh, a full fetch, or a failure result.
     */
    suspend fun fetchFormats(
        companyId: String = getActiveCompanyId(),
        ifChanged: Boolean = true,
        fetchAllTemplatesScope: CoroutineScope? = null
    ): ApiResult = withContextCatching(dispatchers.io) {
        val currentCompanyId = getActiveCompanyId()
        val devSuffix = Cache.buildSuffix

        if (isInCompanyFlow) {
            fetchCampaignsFormatsSizesExpenses(
                companyId,
                currentCompanyId,
                devSuffix,
                ifChanged,
                fetchAllTemplatesScope
            )
        } else {
            val apiResult = versionedEndpointsRepository.fetchApiVersions(companyId)

            // The short path needs a successful version call reporting no change, a caller asking
            // only for changes, and sections already stored.
            if (apiResult.success && ifChanged && !apiResult.changed && readFormatsSections(companyId).isNotEmpty()) {
                prefs.putValue("prefsKeyLastFormatsUpdateFor_$companyId$devSuffix", System.currentTimeMillis())
                // The memo is refreshed too, since areFormatSectionsTooOld would otherwise keep
                // using the older memoized time.
                lastModifiedByKey["$companyId$devSuffix"] = System.currentTimeMillis()

                var formatsChanged = false

                // The unit filter is fetched here only for a signed-out user with no stored paper
                // unit and no cached filter; the result counts as changed only if paperUnitFilter
                // differs afterwards.
                if (isNotLoggedIn() && !userPrefs.contains("paper_measure_unit") && Cache.unitFilter == null) {
                    val unitFilterBefore = paperUnitFilter
                    fetchUnitFilterSuccess()
                    formatsChanged = paperUnitFilter != unitFilterBefore
                }

                if (fetchAllTemplatesScope != null && currentCompanyId == getActiveCompanyId()) {
                    // The build suffix is compared again because it may have changed during the
                    // version call.
                    if (devSuffix == Cache.buildSuffix) fetchAllFormatsTemplates(
                        fetchAllTemplatesScope,
                        "$companyId$devSuffix",
                        clearFirst = formatsChanged
                    )
                }

                ApiResult(true, formatsChanged)
            } else if (apiResult.success) {
                fetchCampaignsFormatsSizesExpenses(
                    companyId,
                    currentCompanyId,
                    devSuffix,
                    ifChanged,
                    fetchAllTemplatesScope
                )
            } else {
                // A failed version call reruns the company-flow check on the main dispatcher and
                // yields ApiResult(false, false).
                withContext(dispatchers.main) { checkInCompanyFlow() }
                null
            }
        }
    } ?: ApiResult(false, false)

    /**
     * A LayoutFormat sitting directly in the category list counts as its own format; every other
     * category contributes its formats.
     */
    fun getFlattenedFormats() = getAllCampaigns().flatMap {
        if (it is LayoutFormat) listOf(it) else it.formats
    }

    /**
     * The company's sections are read before the defaults, so when defaults are in use
     * currentFormatsKey ends on the defaults' key; the list is new, but its elements are the
     * cached objects.
     */
    fun getAllCampaigns(): ArrayList<FormatCategory> {
        val formatSections = readFormatsSections(getActiveCompanyId())
        return ArrayList(getDefaultFormatSections() + formatSections)
    }

    // The names callers read the sections and formats by.

    /** The active company's sections. */
    fun getCurrentFormatSections(): List<FormatCategory> = readFormatsSections()

    /**
     * JvmName keeps the getter's JVM name from clashing with getCurrentFormatSections().
     */
    val currentFormatSections: List<FormatCategory>
        @JvmName("currentFormatSectionsValue") get() = readFormatsSections()

    /** All categories: the default ones and the active company's ([getAllCampaigns]). */
    fun getCategories(): List<FormatCategory> = getAllCampaigns()

    /**
     * Renamed for the JVM so it does not clash with getCategories().
     */
    val categories: List<FormatCategory>
        @JvmName("categoriesValue") get() = getAllCampaigns()

    /** The active company's own categories; searched before the [getSecondaryCategories]. */
    fun getPrimaryCategories(): List<FormatCategory> = readFormatsSections()

    /** The default categories shown besides the company's own. */
    fun getSecondaryCategories(): List<FormatCategory> = getDefaultFormatSections()

    /** Every layout format of all categories. */
    fun getFormats(): List<LayoutFormat> = getFlattenedFormats().filterIsInstance<LayoutFormat>()

    /** The layout formats of the sections stored under [idWithSuffix] (company id + build suffix). */
    fun getFormats(idWithSuffix: String): List<LayoutFormat> =
        readFormatsSections(idWithSuffix.removeSuffix(Cache.buildSuffix))
            .flatMap { if (it is LayoutFormat) listOf(it) else it.formats }

    /** The layout formats kept for [idWithSuffix], all known ones ([getFormats]) when null; nothing is fetched. */
    fun cachedFormats(idWithSuffix: String? = null): List<LayoutFormat> =
        if (idWithSuffix != null) getFormats(idWithSuffix) else getFormats()

    /** Whether the default sections are kept ([hasDefaultFormatSections]). */
    fun hasDefaultFormats(): Boolean = hasDefaultFormatSections()

    /** [fetchFormats] of the active company. */
    suspend fun fetch(ifChanged: Boolean = true): ApiResult = fetchFormats(ifChanged = ifChanged)

    /** [save] under the active company's key (its default arguments). */
    fun saveFormatSectionsDefault(data: List<FormatCategory>) = save(data)

    companion object {
        /** The layout formats of [repository] whose size is a standard one ([LayoutFormat.isStandardSize]). */
        fun getStandardFormats(repository: FormatsRepository): List<LayoutFormat> =
            repository.getFormats().filter { it.isStandardSize }
    }

    /**
     * Renamed for the JVM so it does not clash with getFormats().
     */
    val formats: List<LayoutFormat>
        @JvmName("formatsValue") get() = getFormats()

    fun layoutFormats(): List<LayoutFormat> = getFormats()

    /**
     * Renamed for the JVM so it does not clash with the layoutFormats() method.
     */
    val layoutFormats: List<LayoutFormat>
        @JvmName("layoutFormatsValue") get() = getFormats()

    val hasFormats: Boolean
        get() = hasFormatSections

    /** The active company's sections were stored too long ago ([areFormatSectionsTooOld]). */
    val isOutdated: Boolean
        get() = areFormatSectionsTooOld()

    fun isUpToDate(): Boolean = !areFormatSectionsTooOld()

    /** Sections of the active company are held (read or fetched). */
    val hasCompanyFormats: Boolean
        get() = hasFormatSectionsForCurrent()

    /** The held formats include social network formats ([FormatCategory.isSocial]), which posts are matched to networks by. */
    val hasNetworkFormats: Boolean
        get() = getFormats().any { it.isSocial }

    /** The sections stored for company [id]. */
    fun getSections(id: String): List<FormatCategory> = readFormatsSections(id)

    /** Every layout format of all categories ([getFormats]). */
    fun getAllFormats(): List<LayoutFormat> = getFormats()

    /** Sections of the active company are held ([hasFormatSectionsForCurrent]). */
    fun isLoaded(): Boolean = hasFormatSectionsForCurrent()

    fun hasCategories(): Boolean = getAllCampaigns().isNotEmpty()

    /** A category or one of its formats can be printed. */
    fun hasPrintFormats(): Boolean = getAllCampaigns().any { it.hasPrintables }

    /**
     * Maps a cache name to dir/name.json; only the File object is created here, not the file on
     * disk.
     */
    fun getCacheFile(path: String): File =
        cacheFilesByKey.getOrPut("$path.json") {
            File(
                dir,
                "$path.json"
            )
        }

    /**
     * Serves the current key straight from memory; otherwise a missing or empty entry is loaded
     * from the preferences or the cache file, sorted, prepared, linked and stored, and the key
     * becomes current. Nothing stored gives an empty list.
     */
    fun readFormatsSections(id: String = getActiveCompanyId()): List<FormatCategory> {
        val idWithSuffix = id.removeSuffix("_dev") + Cache.buildSuffix

        val loadedSections = formatSectionsByKey[idWithSuffix]
        // The fast path applies only to the current key; other keys go through the reload check
        // and then become current.
        if (idWithSuffix == currentFormatsKey && loadedSections != null) return loadedSections

        // An entry that exists but is empty is reloaded from storage on every read.
        if (formatSectionsByKey[idWithSuffix].isNullOrEmpty()) run load@{
            val prefsKey = "prefsKeyFormatsCacheFor_$idWithSuffix"
            val sections: MutableList<FormatCategory>

            if (prefs.contains(prefsKey)) {
                sections = prefs.getObject(
                    "prefsKeyFormatsCacheFor_$idWithSuffix",
                    object : TypeToken<MutableList<FormatCategory>>() {}
                )
                // Move the sections from the preferences into the cache file
                scope.launch {
                    mutex.withLock {
                        getCacheFile("prefsKeyFormatsCacheFor_$idWithSuffix").writeText(gson.toJson(sections))
                    }
                }
            } else {
                // Without a cache file nothing is stored, so the block exits and the map keeps
                // what it had.
                val file = getCacheFile("prefsKeyFormatsCacheFor_$idWithSuffix").takeIf { it.exists() }
                    ?: return@load

                // The first parse only rejects empty or null content before the file time is
                // recorded; the file is then read and parsed a second time for the sections.
                file.readText().ifEmpty { null }?.let {
                    gson.fromJson(it, object : TypeToken<MutableList<FormatCategory>>() {})
                } ?: return@load

                lastModifiedByKey[idWithSuffix] = file.lastModified()

                sections = file.readText().ifEmpty { null }?.let {
                    gson.fromJson(it, object : TypeToken<MutableList<FormatCategory>>() {})
                } ?: return@load
            }

            // Sorting happens on the mutable list before linking, so the linked and stored order
            // is the sorted one.
            sections.sortWith(EmptyFormatsLastComparator<FormatCategory>())

            if (sections.isNotEmpty())
                prepareSections(sections)

            // The linked result, not the raw list, is what stays in memory.
            formatSectionsByKey[idWithSuffix] = linkFormatSections("", sections)
        }

        // Every read makes its key current, even when nothing was found.
        currentFormatsKey = idWithSuffix

        val sections = formatSectionsByKey[idWithSuffix]
        // With a subscription date and a formats order on the active company, a stably sorted copy
        // by isFormatCategoryEmpty is returned; the stored list keeps its order.
        val visibleSections = if (hasCompanySubscriptionDate) {
            if (activeCompany?.formatsOrder != null)
                sections?.sortedBy(isFormatCategoryEmpty)
            else
                sections
        } else {
            sections
        }

        return visibleSections ?: emptyList()
    }

    /**
     * True once any entry, even an empty one, exists for the active key; a read that finds nothing
     * stored adds no entry.
     */
    fun hasFormatSectionsForCurrent() =
        formatSectionsByKey.containsKey(getActiveCompanyId() + Cache.buildSuffix)

    /**
     * Always true when default formats are not used.
     */
    fun hasDefaultFormatSections() =
        !usesDefaultFormats || formatSectionsByKey.containsKey("dorderio" + Cache.buildSuffix)

    /**
     * Reading the defaults through readFormatsSections also makes their key current.
     */
    fun getDefaultFormatSections(): List<FormatCategory> =
        if (usesDefaultFormats) readFormatsSections("dorderio") else emptyList()

    /**
     * Empties memory on the background dispatcher, then reads the company and default sections
     * again, so later reads come from storage.
     */
    suspend fun resetFormatSections() {
        withContext(dispatchers.background) {
            pendingFormatSectionsByKey.clear()
            formatSectionsByKey.clear()
            getAllCampaigns()
        }
    }

    /**
     * The memo time is set at once; the file is written later under mutex and only for non-empty
     * data, so saving an empty list leaves the old file in place.
     */
    fun save(
        data: List<FormatCategory>,
        id: String = getActiveCompanyId() + Cache.buildSuffix,
        currentCompanyId: String = getActiveCompanyId()
    ) {
        val idWithSuffix = id.removeSuffix("_dev") + Cache.buildSuffix
        lastModifiedByKey[idWithSuffix] = System.currentTimeMillis()

        if (data.isNotEmpty())
            scope.launchCatching {
                mutex.withLock {
                    getCacheFile("prefsKeyFormatsCacheFor_$idWithSuffix").writeText(gson.toJson(data))
                }
            }

        // Memory and the current key change only if the active company is still the one the data
        // was fetched for.
        if (currentCompanyId == getActiveCompanyId()) {
            currentFormatsKey = idWithSuffix

            // An empty list is kept unlinked, and because the entry is empty the next read loads
            // the file again.
            formatSectionsByKey[idWithSuffix] = if (data.isNotEmpty())
                linkFormatSections("", data)
            else
                data
        }
    }
}
