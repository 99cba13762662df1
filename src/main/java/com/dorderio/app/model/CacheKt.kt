/*
 * Keeps the in-memory caches held by Cache in step with what the user does, and persists a few of
 * them to preferences. The brand kit extensions pick the company or the user copy of each cache
 * from isCompany. Paging state is created on first lookup per list key and shared from then on.
 * Project insert, update and delete walk every cached project list, fix paging counts and then
 * post Event notifications. sortLayoutFormats orders format categories and their nested formats
 * against a saved order, and rebuilds or repairs that order as needed.
 */
package com.dorderio.app.model

import android.content.Context
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.network.EditorSaveService
import com.dorderio.app.network.NotificationService
import com.dorderio.app.utilities.getAppLocale
import com.dorderio.app.utilities.getCountryCode
import com.dorderio.app.utilities.getPdfPathForProject
import com.dorderio.app.utilities.getUserId
import com.dorderio.app.utilities.getUserPreferences
import com.dorderio.app.utilities.loadFormatOrder
import com.dorderio.app.utilities.saveFormatOrder
import com.dorderio.core.base.editor
import com.dorderio.core.base.getPrefs
import com.dorderio.core.base.getStringSetValue
import com.dorderio.core.base.getStringValue
import com.dorderio.core.base.putInt
import com.dorderio.core.base.putObject
import com.dorderio.core.base.putStringSetValue
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.removeKey
import com.dorderio.core.util.fromJson
import com.dorderio.core.util.isUsable
import com.dorderio.core.util.launchIo
import com.dorderio.core.util.logException
import com.dorderio.core.util.parseIntOrNull
import com.dorderio.core.util.startServiceCompat
import com.dorderio.core.view.SuggestionAdapter
import com.google.gson.reflect.TypeToken
import org.jetbrains.anko.intentFor
import org.json.JSONObject
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Each setter stores a fresh CopyOnWriteArrayList copy, so later edits to the caller's list never
 * reach the cache. Company contexts write the "All" or company field, and every other context
 * writes the user field.
 */
fun BrandKitContext.setBrandKitPalettes(list: ArrayList<BrandKitPalette>) {
    when {
        isCompany -> Cache.brandKitPalettesAll = CopyOnWriteArrayList(list)
        else -> Cache.brandKitPalettes = CopyOnWriteArrayList(list)
    }
}

/**
 * A null list stores null instead of an empty list, and setBrandKitFonts below does the same.
 */
fun BrandKitContext.setBrandKitSections(list: ArrayList<FontFamily>?) {
    when {
        isCompany -> Cache.companyFontFamilies = list?.let { CopyOnWriteArrayList(it) }
        else -> Cache.userFontFamilies = list?.let { CopyOnWriteArrayList(it) }
    }
}

fun BrandKitContext.setBrandKitContents(list: ArrayList<BrandKitContent>) {
    when {
        isCompany -> Cache.brandKitContentsAll = CopyOnWriteArrayList(list)
        else -> Cache.brandKitContents = CopyOnWriteArrayList(list)
    }
}

fun BrandKitContext.setBrandKitFonts(list: ArrayList<BrandKitFont>?) {
    when {
        isCompany -> Cache.brandKitFontsAll = list?.let { CopyOnWriteArrayList(it) }
        else -> Cache.brandKitFonts = list?.let { CopyOnWriteArrayList(it) }
    }
}

/**
 * These getters read the matching Cache field on every access, so a context whose isCompany
 * changes reads the other copy from then on.
 */
val BrandKitContext.brandKitSectionMap get() =
    when {
        isCompany -> Cache.companyBrandKitAssets
        else -> Cache.userBrandKitAssets
    }

val BrandKitContext.brandKitPaletteMap get() =
    when {
        isCompany -> Cache.brandKitPaletteCache
        else -> Cache.brandKitColorCache
    }

val BrandKitContext.brandKitFontMap get() =
    when {
        isCompany -> Cache.brandKitAudioCache
        else -> Cache.brandKitFolderCache
    }

val BrandKitContext.brandKitContentMap get() =
    when {
        isCompany -> Cache.brandKitContentCacheAll
        else -> Cache.brandKitContentCache
    }

val BrandKitContext.brandKitPalettes get() =
    when {
        isCompany -> Cache.brandKitPalettesAll
        else -> Cache.brandKitPalettes
    }

val BrandKitContext.brandKitContents get() =
    when {
        isCompany -> Cache.brandKitContentsAll
        else -> Cache.brandKitContents
    }

/** The brand kit fonts of [context] (the call form of [brandKitFonts]). */
fun brandKitFonts(context: BrandKitContext) = context.brandKitFonts

val BrandKitContext.brandKitFonts get() =
    when {
        isCompany -> Cache.brandKitFontsAll
        else -> Cache.brandKitFonts
    }

val BrandKitContext.brandKitLookupMap get() =
    when {
        isCompany -> Cache.companyBrandKitLookupMap
        else -> Cache.userBrandKitLookupMap
    }

val BrandKitContext.brandKitColorLookup get() =
    when {
        isCompany -> Cache.companyBrandKitColorLookup
        else -> Cache.userBrandKitColorLookup
    }

val BrandKitContext.brandKitFontLookup get() =
    when {
        isCompany -> Cache.companyBrandKitFontLookup
        else -> Cache.userBrandKitFontLookup
    }

val BrandKitContext.brandKitList get() =
    when {
        isCompany -> Cache.brandKitLogosAll
        else -> Cache.brandKitLogos
    }

val BrandKitContext.brandKitSections get() =
    when {
        isCompany -> Cache.companyFontFamilies
        else -> Cache.userFontFamilies
    }

/**
 * Each condition must hold before any position is read. The fragment must be absent or usable,
 * more must be loadable, the list must be non-empty unless evenIfEmpty is set, and prerequisite
 * must return true. Because && short-circuits, prerequisite runs only when all the others pass.
 */
fun Recycler<*>.isRecyclerNearEnd(evenIfEmpty: Boolean, numToEndToLoadMore: Int, prerequisite: () -> Boolean): Boolean {
    if (fragment.let { it == null || it.isUsable() } && canLoadMore && (evenIfEmpty || !isEmpty()) && prerequisite()) {
        val lastVisibleRow = toDataPosition(lastVisiblePosition)
        val numberOfRows = items.size

        // The last visible adapter position is turned into a data index first. With 20 items and
        // numToEndToLoadMore 3, this is true once row 16 or later is visible.
        return lastVisibleRow >= numberOfRows - 1 - numToEndToLoadMore
    }
    return false
}

/**
 * [isRecyclerNearEnd] as the paged lists call it: [paginateEarly] items before the end count as
 * near it. Positions come from the layout manager, so a [horizontal] list is measured the same way.
 */
@Suppress("UNUSED_PARAMETER")
fun Recycler<*>.isRecyclerNearEnd(horizontal: Boolean, paginateEarly: Int, evenIfEmpty: Boolean = false, prerequisite: () -> Boolean): Boolean =
    isRecyclerNearEnd(evenIfEmpty, paginateEarly, prerequisite)

/** The key this list's paging state is cached under: its data key (the key its items are cached under). */
val Recycler<*>.asRecyclerStateKey: String get() = dataKey

/**
 * Each read looks the state up again, creating it if absent, so callers share one mutable object
 * per key.
 */
val Recycler<*>.state: PaginationData get() = asRecyclerStateKey.getRecyclerStateForKey()

/**
 * The first lookup for a key stores a new PaginationData, so changes to the returned object
 * persist for later callers.
 */
fun String.getRecyclerStateForKey(): PaginationData =
    Cache.paginationStates[this] as PaginationData? ?: PaginationData().also { Cache.paginationStates[this] = it }

/** Sets the page the list cached under [key] continues from (e.g. 2 once a fresh first page is in). */
fun setPaginationState(key: String, page: Int) {
    key.getRecyclerStateForKey().page = page
}

/**
 * Only the first project with the same encodedId is removed, and paging counts change only when a
 * match is found.
 */
fun MutableList<Project>.removeProjectFromList(dataKey: String, project: Project) {
    firstOrNull { it.encodedId == project.encodedId }?.let { itemFound ->
        remove(itemFound)

        dataKey.getRecyclerStateForKey().apply {
            // total drops only when totalPlusLocal is already 0. For example, starting at total 5
            // and totalPlusLocal 0, one removal gives total 4 and totalPlusLocal -1. The next nine
            // removals only lower totalPlusLocal, and at -10 it resets to 0.
            if (totalPlusLocal == 0 && total > 0)
                total--

            totalPlusLocal--
            if (totalPlusLocal <= -10)
                totalPlusLocal = 0
        }
    }
}

/**
 * Every list is kept in memory, but "Folder_" lists are not written to the per-user preferences.
 * The preference key joins dataKey with Cache.buildSuffix.
 */
fun cacheProjectFolders(dataKey: String, folders: List<Folder>) {
    Cache.folderLists[dataKey] = folders

    if (!dataKey.startsWith("Folder_"))
        getPrefs(getUserId()).editor()
            .putObject("prefsKeyProjectFoldersCacheFor_$dataKey${Cache.buildSuffix}", folders, object : TypeToken<List<Folder>>() {})
            .apply()
}

/**
 * The list itself is stored, not a copy, so in-place edits by updateProjectInCache and
 * insertProject change the caller's list too.
 */
fun cacheProjects(dataKey: String, projects: MutableList<Project>) {
    Cache.projectLists[dataKey] = projects
}

/**
 * Raw PDF projects skip the cache update but still trigger the same events.
 */
fun Context?.updateProject(
    project: Project,
    prenotifyNewProject: Boolean = false,
    alsoRefreshActivity: Boolean = false,
    prenotifyProjectsList: Boolean = false
) {
    if (!project.isRawPdf)
        updateProjectInCache(project, prenotifyProjectsList, null)

    postProjectEvents(this, project, prenotifyProjectsList, prenotifyNewProject, alsoRefreshActivity)
}

fun Context?.insertProject(project: Project, companyId: Long, alsoRefreshActivity: Boolean = false, prenotifyProjectsList: Boolean = true) {
    if (!project.isRawPdf) {
        // This works on a copy so that appending keys never changes Cache.userProjectsScreenKeys.
        val screenKeysToUpdate = Cache.userProjectsScreenKeys.toMutableList()

        // The loop runs over a snapshot so that keys can be appended during it. Each screen key
        // gains a "Search_" variant, so "Home" adds "Search_Home".
        screenKeysToUpdate.toList().forEach { screenKeysToUpdate += "Search_$it" }
        if (companyId != 0L)
            // The bare "Folder_" prefix matches every cached folder list.
            screenKeysToUpdate += "Folder_"

        val userId = getUserId()
        // A list qualifies when its key starts with one of the keys above and contains the current
        // user id.
        val listPairs = Cache.projectLists.filter { (key, _) ->
            screenKeysToUpdate.any {
                key.startsWith("$it") && key.contains(userId)
            }
        }
        var addedAnywhere = false

        listPairs.forEach { (asRecyclerStateKey, list) ->
            val added = updateProjectInCache(project, prenotifyProjectsList, asRecyclerStateKey)

            // When the project already sat in this list it has just been replaced or moved in
            // place. Only otherwise is it considered for prepending. Note that
            // updateProjectInCache scans all lists on each call.
            if (!added) {
                if (asRecyclerStateKey.startsWith("Search_")) {
                    // The search text is whatever follows the last underscore, for example "cat"
                    // in "Search_Home_cat", and the project joins only when its title matches it.
                    val searchFor = asRecyclerStateKey.substringAfterLast('_')
                    val matchesSearch = SuggestionAdapter.matches(project.title, searchFor)

                    if (!matchesSearch)
                        return@forEach
                } else if (asRecyclerStateKey.startsWith("Folder_")) {
                    // A folder list takes the project only when the key's last segment equals
                    // companyId, for example a key ending "_42" when companyId is 42.
                    if (companyId == 0L)
                        return@forEach

                    if ("$companyId" != asRecyclerStateKey.substringAfterLast('_'))
                        return@forEach
                } else if (companyId > 0) {
                    return@forEach
                }

                list.add(0, project)
                addedAnywhere = true
            }
        }

        if (addedAnywhere) {
            // The created counter is bumped once per insert, however many lists received the
            // project, and only if the key already exists.
            if (getUserPreferences().contains("prefsKeyProjectsCreated"))
                getUserPreferences().putInt("prefsKeyProjectsCreated", getUserPreferences().getInt("prefsKeyProjectsCreated", 0) + 1)
        }

        // When no screen list qualifies, the project is still replaced wherever it is already
        // cached.
        if (listPairs.isEmpty())
            updateProjectInCache(project, prenotifyProjectsList, null)
    }

    // prenotifyNewProject is passed as false, so an insert always posts
    // cmdUpdateProjectInPageOrder.
    postProjectEvents(this, project, prenotifyProjectsList, false, alsoRefreshActivity)
}

fun Context.deleteAndNotify(project: Project) {
    val preferences = getUserPreferences()

    if (!project.isRawPdf) {
        // The project is removed from every cached list, and each list's paging counts are
        // adjusted.
        Cache.projectLists.forEach { (key, list) -> list.removeProjectFromList(key, project) }
        // project.path is overwritten with the stored PDF path, or with "" when there is none.
        project.path = getPdfPathForProject(project.getEncodedId()) ?: ""

        if (project.path.isNotEmpty()) {
            // The set is copied, edited and written back, not edited in place.
            val pdfProjects = HashSet<String>(preferences.getStringSetValue("prefsKeyPdfProjects"))
            // This drops entries that start with the id and are followed by a character that is
            // not a letter or digit. For id "ab12", "ab12|x" is removed but "ab123" is kept.
            // "ab12" alone is also kept, because getOrNull returns null and null == false is
            // false.
            pdfProjects.removeAll { it.startsWith(project.getEncodedId()) && it.getOrNull(project.getEncodedId().length)?.isLetterOrDigit() == false }
            preferences.putStringSetValue("prefsKeyPdfProjects", pdfProjects)
        }

        // The cancel intent goes out only while EditorSaveService is listed among the running
        // foreground services.
        if (NotificationService.foregroundServices.contains(EditorSaveService::class.java.name))
            startServiceCompat(
                intentFor<EditorSaveService>("item" to project.encodedId, "argProject" to project.cacheKey, "CANCEL" to true).setData(null)
            )
    } else if (project.originalPath != null) {
        // For a raw PDF that has an originalPath, the file at project.path is deleted through
        // launchIo instead of on the calling thread.
        preferences.launchIo {
            File(project.path).delete()
        }
    }

    // An absent value or "{}" means there is no status. Parse failures are logged and treated as
    // no status, while CancellationException is rethrown so cancellation still propagates.
    val uploadPdfStatus = try {
        preferences.getString("prefsKeyPdfImportStatus", null)?.takeIf { it != "{}" }
            ?.fromJson(object : TypeToken<ConversionStatus>() {}, "")
    } catch (t: Throwable) {
        if (t is CancellationException)
            throw t
        logException(6, t)
        null
    }

    // A stored import status is cleared only when its filePath equals one of the project's three
    // paths, and cmdPdfImportSuccess is then posted.
    if (uploadPdfStatus?.filePath != null && (uploadPdfStatus.filePath == project.rawPdfPath || uploadPdfStatus.filePath == project.path || uploadPdfStatus.filePath == project.originalPath)) {
        preferences.removeKey("prefsKeyPdfImportStatus")
        Event("cmdPdfImportSuccess").postDelayed(0L)
    }

    // This mirrors the import status handling above, for the conversion status under its own key
    // and event.
    val renderPdfStatus = try {
        preferences.getString("prefsKeyConvertStatus", null)?.takeIf { it != "{}" }
            ?.fromJson(object : TypeToken<ConversionStatus>() {}, "")
    } catch (t: Throwable) {
        if (t is CancellationException)
            throw t
        logException(6, t)
        null
    }

    if (renderPdfStatus?.filePath != null && (renderPdfStatus.filePath == project.rawPdfPath || renderPdfStatus.filePath == project.path || renderPdfStatus.filePath == project.originalPath)) {
        preferences.removeKey("prefsKeyConvertStatus")
        Event("cmdPdfConvertSuccess").postDelayed(0L)
    }

    Event("cmdDeleteProject", project = project).postDelayed(0L)

    // Deleting the last edited project refreshes the launcher shortcut.
    if (project.encodedId == preferences.getStringValue("prefsKeyLastEditedProject"))
        Project.updateLauncherShortcut(this)
}

private fun postProjectEvents(
    context: Context?,
    project: Project,
    prenotifyProjectsList: Boolean,
    prenotifyNewProject: Boolean,
    alsoRefreshActivity: Boolean
) {
    // The last-edited record is rewritten when a refresh is asked for, or when this project
    // already is the last edited one.
    if (alsoRefreshActivity || getUserPreferences().getStringValue("prefsKeyLastEditedProject") == project.encodedId)
        Project.saveLastEdited(context, project, project.encodedId)

    Event("cmdUpdateProject", project = project, flag = prenotifyProjectsList).postDelayed(0L)
    // Notifications for a new project skip the page-order update.
    if (!prenotifyNewProject) {
        Event(
            "cmdUpdateProjectInPageOrder",
            project = project,
            data = prenotifyProjectsList
        ).postDelayed(0L)
    }
    // The editor update is skipped when the activity is refreshed instead.
    if (!alsoRefreshActivity)
        Event("cmdUpdateProjectInEditor", project = project).postDelayed(0L)
}

/**
 * Replace [project] in the relevant caches and return whether it was found in the list associated with [asRecyclerStateKey].
 */
fun updateProjectInCache(project: Project, needsToBeMovedToTop: Boolean, asRecyclerStateKey: String? = null): Boolean {
    var found = false

    // Every cached list is searched, so the project is replaced wherever it appears. The return
    // value reports a hit only in the list named by asRecyclerStateKey, and a null key makes it
    // false.
    Cache.projectLists.forEach { (key, data) ->
        data.firstOrNull { it.encodedId == project.encodedId }?.let { itemFound ->
            if (project.pages.isEmpty())
                project.pages = itemFound.pages

            // Moving to the top removes the old entry and prepends the new one, while otherwise
            // the new project takes the old entry's index.
            if (needsToBeMovedToTop) {
                data.remove(itemFound)
                data.add(0, project)
            } else {
                data[data.indexOf(itemFound)] = project
            }

            if (key == asRecyclerStateKey)
                found = true
        }
    }

    return found
}

/**
 * A null result evicts the entry, and anything else is stored as its JSON string.
 */
fun String.setCachedResult(result: JSONObject?) {
    if (result != null)
        Cache.textCache[this] = result.toString()
    else
        Cache.textCache.remove(this)
}

fun String.getCachedResultForUrl(): String? {
    // Lookups normalise to https, then fall back to the same URL with /companies/1/ replaced by
    // /companies/dorderio/.
    val cacheLinkUpdated = replace("http://", "https://")

    return Cache.textCache[cacheLinkUpdated] ?:
            Cache.textCache[cacheLinkUpdated.replace("/companies/1/", "/companies/dorderio/")]
}

fun updateFollowStatus(
    followStatus: Int,
    userId: String,
    decrementFollowing: Boolean
): JSONObject? {
    // When the profile is cached, its count is adjusted first, because adjustFollowCount reads the
    // old "follow" value before it is overwritten below. The current user's opposite count changes
    // only if the profile's count actually changed. If the profile is not cached, only the current
    // user is adjusted and null is returned.
    return Cache.userProfileCache[userId]?.also { user ->
        if (adjustFollowCount(
                user,
                followStatus,
                if (decrementFollowing) "following" else "followers"
            )
        ) {
            val currentUser = Cache.userProfileCache[getUserId()]

            currentUser?.let {
                adjustFollowCount(
                    currentUser,
                    followStatus,
                    if (decrementFollowing) "followers" else "following"
                )
            }
        }

        val follow =
            when (followStatus) {
                // The stored "follow" value maps status 1 to "2", 2 to "0" and 3 to "1", and any
                // other status to "2".
                1 -> "2"
                2 -> "0"
                3 -> "1"
                else -> "2"
            }
        user.put("follow", follow)
    } ?: run {
        val currentUser = Cache.userProfileCache[getUserId()]
        currentUser?.also {
            adjustFollowCount(
                currentUser,
                followStatus,
                if (decrementFollowing) "followers" else "following"
            )
        }
        null
    }
}

/**
 * Status 1 lowers the count unless "follow" (default "2") is "0", and a missing or unparsable
 * count becomes 0. Status 3 adds one, so null becomes 1. Other statuses change nothing. The key is
 * written, and true returned, only when the new count differs; for example "10" with status 3
 * becomes "11".
 */
fun adjustFollowCount(user: JSONObject, followStatus: Int, key: String): Boolean {
    val value = user.optString(key)
    val currentCount = value.parseIntOrNull()
    var needsUpdate = false

    val followCount = when (followStatus) {
        1 ->
            if (user.optString("follow", "2") != "0") {
                if (currentCount != null) currentCount - 1 else 0
            } else {
                currentCount
            }
        3 -> (currentCount ?: 0) + 1
        else -> currentCount
    }

    if (followCount != null && followCount != currentCount) {
        user.put(key, followCount.toString())
        needsUpdate = true
    }

    return needsUpdate
}

/**
 * The result is one flat list in which each palette is a "SECTION" header followed by its colours.
 */
fun buildPaletteSections(palettes: List<BrandKitPalette>, onlyShowThoseSelected: List<BrandKitFolder>?, showColorsEvenIfEmpty: Boolean) =
    ArrayList<BrandKitColor>().apply {
        palettes.forEach { palette ->
            if (!showColorsEvenIfEmpty && palette.colors.isEmpty())
                return@forEach

            // A null selection keeps every palette. A non-null one keeps only palettes whose id it
            // lists, so an empty list drops them all.
            if (onlyShowThoseSelected?.any { it.id == palette.id } == false)
                return@forEach

            // Each palette contributes a SECTION header carrying its name and id, followed by its
            // colors; the colour list finds the header by its palette id.
            add(
                BrandKitColor("SECTION").also {
                    it.name = palette.name
                    it.id = palette.id
                    it.paletteId = palette.id
                }
            )
            addAll(palette.colors)
        }
    }

fun <T : FormatCategory> List<T>.sortLayoutFormats(folder: String): List<T> {
    if (isEmpty())
        return this

    val sortableFormats = toMutableList()
    // The loaded order is edited in place and written back with saveFormatOrder.
    val order = loadFormatOrder(folder)

    // With no saved order, the current order becomes the order, each category's nested formats are
    // sorted recursively, and units are noted for layout formats.
    if (order.isEmpty()) {
        val units = mutableMapOf<String, String>()

        sortableFormats.forEach {
            it.formats = it.formats.sortLayoutFormats(it.id)

            if (it is LayoutFormat) {
                val unit = it.unit

                if (unit != null)
                    units[it.id] = unit
            }

            // An empty folder records and saves nothing, so the categories keep their incoming
            // order.
            if (folder.isNotEmpty())
                order.add(it.id)
        }

        if (folder.isNotEmpty()) {
            val countryCodeOrAppLocale = getCountryCode() ?: getAppLocale().country
            val inchesFirst = countryCodeOrAppLocale.equals("US", true)
            // This collects the ids whose unit is "in" so they can be moved as a block.
            val inches = order.filter { units[it] == "in" }

            // Inch based formats go first in the US and last everywhere else
            if (inches.isNotEmpty()) {
                order.removeAll(inches)

                if (inchesFirst)
                    order.addAll(0, inches)
                else
                    order.addAll(inches)
            }

            if (sortableFormats.size > 1)
                sortableFormats.sortBy { order.indexOf(it.id) }

            saveFormatOrder(folder, order)
        }
    } else if (folder == "CUSTOM_FORMATS") {
        if (sortableFormats.size > 1)
            sortableFormats.sortBy { order.indexOf(it.id) }
    } else {
        var reorderSavedValue = false
        val itemsByFolder = mutableMapOf<String, FormatCategory>()

        sortableFormats.forEachIndexed { i, item ->
            itemsByFolder[item.id] = item

            // A new id is inserted at its current position, or appended past the end. For order
            // [a,b] and items [a,c,b], c goes in at index 1, giving [a,c,b].
            if (!order.contains(item.id)) {
                if (i < order.size)
                    order.add(i, item.id)
                else
                    order.add(item.id)

                reorderSavedValue = true
            }
        }

        order.iterator().run {
            forEach {
                // Ids that no longer match an item are removed, except "CUSTOM_FORMATS". Nested
                // formats are sorted for every id that remains.
                if (!itemsByFolder.containsKey(it) && it != "CUSTOM_FORMATS") {
                    remove()
                    reorderSavedValue = true
                    return@forEach
                }

                itemsByFolder[it]?.let { item -> item.formats = item.formats.sortLayoutFormats(item.id) }
            }
        }

        // The order is saved only when an id was added or removed.
        if (reorderSavedValue)
            saveFormatOrder(folder, order)

        if (sortableFormats.size > 1)
            sortableFormats.sortBy { order.indexOf(it.id) }
    }

    return sortableFormats
}
