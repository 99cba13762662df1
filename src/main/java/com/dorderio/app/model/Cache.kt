/*
 * Holds the app's process-wide caches in one singleton: values loaded on first use from
 * SharedPreferences (member permissions, companies, user details), in-memory maps and lists keyed
 * by string or id, and brand kit state. The lazy getters keep what they read in a private field,
 * and their setters write both the field and the stored copy so the two stay in step. clearCaches
 * resets a long list of these caches and also calls into Fonts, the formats repository,
 * PendingDesignWsPinger and Project. saveUser normalises a details array, stores it, then derives
 * language, country, name and picture from it and applies the locale. Many members near the end
 * are aliases that call the same getters or return the same collections.
 */
package com.dorderio.app.model

import android.content.SharedPreferences
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.ServerConfig
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.network.ws.PendingDesignWsPinger
import com.dorderio.app.utilities.AppInfo
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.applyToSdk
import com.dorderio.app.utilities.applyLocaleCodes
import com.dorderio.app.utilities.parseLocale
import com.dorderio.app.utilities.getActiveCompany
import com.dorderio.app.utilities.getAppLocale
import com.dorderio.app.utilities.getCompanyById
import com.dorderio.app.utilities.getUserHash
import com.dorderio.app.utilities.getUserId
import com.dorderio.app.utilities.getUserPreferences
import com.dorderio.app.utilities.hasCompanySubscriptionDate
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.utilities.isLogoMicroApp
import com.dorderio.app.utilities.isNotLoggedIn
import com.dorderio.app.utilities.isOfflineMode
import com.dorderio.app.utilities.isOfflineOrCustomFlavor
import com.dorderio.app.utilities.mapObjectsTo
import com.dorderio.app.utilities.refreshLocale
import com.dorderio.app.utilities.toDetailsMap
import com.dorderio.app.utilities.toStringList
import com.dorderio.core.base.Prefs
import com.dorderio.core.util.getLanguageCode
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.logException
import com.dorderio.core.util.nullIfEmpty
import com.dorderio.core.util.snakeToTitle
import com.dorderio.core.util.toLowerCaseUS
import com.dorderio.core.util.toUpperCaseUS
import java.io.File
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

object Cache {
    private var memberPermissions: JSONObject? = null
    private var storedIndustries: List<Industry>? = null
    private var storedIndustryOptions: java.util.ArrayList<IndustryOption>? = null
    /**
     * Set only as a side effect of setIndustries: the options of industries that have no
     * parentDomain. In production and staging, getDefaultIndustryOptions returns this list.
     */
    var topIndustryOptions: List<IndustryOption>? = null

    fun getMemberPermissions(): JSONObject? {
        // Reads the stored JSON only while the field is null and the key exists, so the prefs are
        // parsed at most once until setMemberPermissions changes the value.
        if (memberPermissions == null && Prefs.defaultPrefs(null).contains("member_permissions"))
            memberPermissions = JSONObject(
                Prefs.getString(
                    Prefs.defaultPrefs(null),
                    "member_permissions"
                )
            )

        return memberPermissions
    }

    /**
     * Built once, when the object is first initialised, as a one-element list.
     */
    val userProjectsScreenKeys = listOf(Screen.USER_PROJECTS.name.snakeToTitle())

    /**
     * Templates, formats and generated templates survive when keepTemplates is true. The
     * persistent caches, design cache, brand kit folder and audio caches, subscriber and category lists and
     * company list are not cleared here.
     */
    fun clearCaches(keepTemplates: Boolean) {
        // Members that this method sets to null or clears become empty or null at once. Readers
        // that reload lazily, such as getMemberPermissions, then find nothing stored, because
        // setMemberPermissions(null) also removes the prefs key.
        projectLists.clear()
        folderLists.clear()
        folderStacks.clear()
        if (!keepTemplates)
            generatedTemplates.clear()
        pickerElements.clear()
        industryCache.clear()
        paginationStates.clear()
        userProfileCache.clear()
        industryMembers.clear()
        campaignAutomationCache.clear()
        workspaceAutomationSections.clear()
        collectionAutomationSections.clear()
        templateAutomationSections.clear()
        audioCache.clear()
        textCache.clear()
        listeners.clear()
        pendingRequests.clear()
        elementProviderCollections.clear()
        recentTemplates.clear()
        if (!keepTemplates)
            Dorderio.formatsRepository.clearFormats(false, null)
        // Passing null sets cachedScheduledPosts to null; it does not store an empty list.
        setCachedScheduledPosts(null)
        setMemberPermissions(null)
        unitFilter = null
        brandKitFontsCache.clear()
        companyBrandKitLookupMap.clear()
        brandKitColorCache.clear()
        brandKitPaletteCache.clear()
        brandKitContentCache.clear()
        brandKitCache.clear()
        companyBrandKitColorLookup.clear()
        userBrandKitColorLookup.clear()
        companyBrandKitFontLookup.clear()
        userBrandKitFontLookup.clear()
        brandKitFonts = null
        brandKitFontsAll = null
        brandKitLogos = null
        brandKitLogosAll = null
        brandKitPalettes = null
        brandKitPalettesAll = null
        brandKitContents = null
        brandKitContentsAll = null
        userFontFamilies = null
        companyFontFamilies = null
        userBrandKitAssets = null
        companyBrandKitAssets = null
        brandKitCacheMap = null
        savedSearches = null
        userLimit = null
        teamSize = null
        Fonts.usedFonts.clear()
        Fonts.googleFonts.clear()
        Fonts.fontCache.clear()
        Fonts.fonts = emptyList()
        // Clears state held by other singletons (Fonts, PendingDesignWsPinger, Project), so one
        // call resets those as well.
        PendingDesignWsPinger.pendingRequest = null
        Project.pagesByKey.clear()
    }

    /**
     * Drops the cached generated templates of every format and the generated fonts stylesheet, only in the logo micro app.
     */
    fun clearGeneratedTemplates() {
        if (isLogoMicroApp())
            // The removal and the file delete run on the IO dispatcher, so this returns before
            // they finish. Outside the logo micro app nothing is removed.
            Dorderio.appScope.launch(ioDispatcher) {
                // Keys are "GENERATED_TEMPLATES_" plus each format key, so only entries of formats
                // the repository currently holds are removed.
                Dorderio.formatsRepository.formats.forEach { generatedTemplates.remove("GENERATED_TEMPLATES_" + it.key) }

                File(RestrictedTemplate.cacheFolder(), "fonts.css").delete()
            }
    }

    private var storedCompanies: List<Company>? = null

    fun getCompanies(): List<Company>? {
        if (storedCompanies == null) {
            val sCompanies = Prefs.getString(Prefs.defaultPrefs(null), "prefsKeyCompaniesJsonString")

            // An empty or missing string leaves storedCompanies null, so the next call reads prefs
            // again.
            if (sCompanies.isNotEmpty()) {
                try {
                    // storedCompanies is assigned only after the whole array maps without error. A
                    // parse failure leaves it null and is logged.
                    storedCompanies = ArrayList<Company>().apply {
                        JSONArray(sCompanies).mapObjectsTo(this) { joCompany ->
                            Company(joCompany)
                        }
                    }
                } catch (e: Throwable) {
                    // Cancellation is rethrown so a cancelled coroutine still stops; any other
                    // error is only logged.
                    if (e is CancellationException)
                        throw e
                    else
                        logException(6, e)
                }
            }

        }

        return storedCompanies
    }

    fun setCompanies(companies: java.util.ArrayList<Company>?) {
        Cache.storedCompanies = companies

        // Only a null or empty list clears the by-id map and the stored JSON; a non-empty list
        // replaces just the in-memory list.
        if (companies.isNullOrEmpty()) {
            storedCompaniesById = null

            Prefs.remove(Prefs.defaultPrefs(null), "prefsKeyCompaniesJsonString")
        }
    }

    private var storedCompaniesById: LinkedHashMap<Long, Company>? = null

    fun getCompaniesById(): LinkedHashMap<Long, Company>? {
        if (storedCompaniesById == null) {
            // Each listed company is looked up again with getCompanyById, and the result of that
            // lookup is stored under its own companyId; companies the lookup does not find are
            // left out. The LinkedHashMap keeps the order of the list. The map is built once and
            // reused until setCompanies receives a null or empty list.
            storedCompaniesById = (getCompanies() ?: emptyList()).fold(LinkedHashMap<Long, Company>()) { companiesById, company ->
                getCompanyById(company.companyId, true)?.let { company ->
                    companiesById[company.companyId] = company
                }
                companiesById
            }
        }

        return storedCompaniesById
    }

    fun getNextMemberNumber(): Int? {
        return when {
            // A company with an account manager always gets 0, before teamSize or any limit is
            // checked.
            getActiveCompany()?.hasAccountManager == true -> 0
            else -> {
                // A non-null teamSize is returned as is. Otherwise the member count is used only
                // when the limit equals the free allowance plus one. Example: freeTeamMembers()
                // returns 4, so currentUsers is 5; outside the company flow the max is also 5, and
                // a company with 3 cached members gives 4. If the limit is userLimit 10, the
                // result is null.
                teamSize ?: getMaxTeamMembers()?.let {
                    val currentUsers = AppInfo.freeTeamMembers() + 1

                    if (it == currentUsers) {
                        getActiveCompany()?.let { company ->
                            industryMembers[company.companyId]?.size
                        }?.plus(1)
                    } else {
                        null
                    }
                }
            }
        }
    }

    fun getMaxTeamMembers(): Int? {
        return when {
            // Int.MAX_VALUE stands for no cap when the active company has an account manager.
            getActiveCompany()?.hasAccountManager == true -> Int.MAX_VALUE
            // In the company flow without a subscription date the limit is whatever was last
            // stored in userLimit (memberLimit writes the same field), and it is null until that
            // is set.
            isInCompanyFlow() && !hasCompanySubscriptionDate() -> userLimit
            else -> AppInfo.freeTeamMembers() + 1
        }
    }

    /**
     * Gives "_dev" only when the server is neither production nor staging; otherwise the suffix is
     * empty.
     */
    fun getBuildSuffix() = if (!ServerConfig.production && !ServerConfig.staging) "_dev" else ""

    /**
     * Outside production and staging this returns two fixed entries and ignores whatever
     * setIndustries stored.
     */
    fun getIndustries() = if (ServerConfig.production || ServerConfig.staging)
        storedIndustries
    else
        listOf(Industry(subDomain = "qa-industries"), Industry(subDomain = "industry-one"))

    fun setIndustries(industries: java.util.ArrayList<Industry>?) {
        this.storedIndustries = industries
        // This line must run before the next one, because getDefaultIndustryOptions returns
        // topIndustryOptions in production and staging.
        topIndustryOptions = industries?.asSequence()?.filter { it.parentDomain == null }?.map { it.option }?.toList()
        // Child industries contribute their own option. A top-level industry contributes the
        // default option whose value equals its subDomain, and is dropped when none matches.
        // Example: in production, a top-level industry whose subDomain matches its own option's
        // value keeps that option.
        storedIndustryOptions = industries?.mapNotNull { if (it.parentDomain != null) it.option else getDefaultIndustryOptions()?.find { o -> o.value == it.subDomain } }?.let { ArrayList(it) }
    }

    fun getIndustryOptions() = if (ServerConfig.production || ServerConfig.staging) storedIndustryOptions else getDefaultIndustryOptions()

    fun setMemberPermissions(memberPermissions: JSONObject?) {
        if (memberPermissions != null)
            // The prefs copy is written before the field, so a later lazy read after a restart
            // returns the same JSON.
            Prefs.putString(Prefs.defaultPrefs(null), "member_permissions", memberPermissions.toString())
        else
            Prefs.remove(Prefs.defaultPrefs(null), "member_permissions")

        this.memberPermissions = memberPermissions
    }

    var savedSearches: List<Ad>? = null
        set(value) {
            // Copying into a CopyOnWriteArrayList lets readers iterate while others write, without
            // a ConcurrentModificationException; later changes to the caller's list are not seen.
            field = if (value != null) CopyOnWriteArrayList(value) else value
        }

    var userLimit: Int? = null

    var teamSize: Int? = null

    var cachedScheduledPosts: MutableList<ScheduledPost>? = null
        private set

    fun setCachedScheduledPosts(posts: java.util.ArrayList<ScheduledPost>?) {
        Cache.cachedScheduledPosts = if (posts != null) CopyOnWriteArrayList(posts) else posts
    }

    var unitFilter: UnitFilter? = null
        get() = if (isOfflineOrCustomFlavor()) UnitFilter.ALL_SIZES else field

    /**
     * ConcurrentHashMap rejects null keys and values, so callers must skip nulls before putting
     * them here. persistentCache, previewCollectionsByCompany, persistentDataCache and
     * projectSubscribers are not touched by clearCaches.
     */
    val projectLists = ConcurrentHashMap<String, MutableList<Project>>()
    val folderLists = ConcurrentHashMap<String, List<Folder>>()
    val folderStacks = ConcurrentHashMap<String, java.util.Stack<Folder>>()
    val generatedTemplates = ConcurrentHashMap<String, MutableList<Template>>()
    val persistentCache = ConcurrentHashMap<String, Any>()
    val pickerElements = ConcurrentHashMap<String, MutableList<Licenseable>>()
    val industryCache = ConcurrentHashMap<String, Any>()
    val paginationStates = ConcurrentHashMap<String, Any>()
    val userProfileCache = ConcurrentHashMap<String, org.json.JSONObject>()
    val industryMembers = ConcurrentHashMap<Long, MutableList<TeamMember>>()
    val previewCollectionsByCompany = ConcurrentHashMap<String, Map<String, TemplateGroup>>()
    val campaignAutomationCache = ConcurrentHashMap<String, Any>()
    val workspaceAutomationSections = ConcurrentHashMap<String, Any>()
    val collectionAutomationSections = ConcurrentHashMap<String, Any>()
    val templateAutomationSections = ConcurrentHashMap<String, Any>()
    val audioCache = ConcurrentHashMap<String, Any>()
    val persistentDataCache = ConcurrentHashMap<String, Any>()
    val textCache = ConcurrentHashMap<String, String>()
    val listeners = CopyOnWriteArrayList<Any>()
    /**
     * Unlike the maps above, this is a plain HashMap. setPendingRequests and clearCaches empty it
     * in place, so the reference stays the same.
     */
    val pendingRequests = HashMap<String, Any>()
    val elementProviderCollections = LinkedHashMap<String, MutableList<String>>()
    val recentTemplates = LinkedHashMap<String, Any>()
    val projectSubscribers = CopyOnWriteArrayList<String>()
    /** Every business category, subcategories included, as addToCache lists them (pickers search it). */
    val flatBusinessCategories = CopyOnWriteArrayList<BusinessCategory>()

    /**
     * clearCaches does not reset this field.
     */
    private var storedBrandKitAssetMap: MutableMap<String, MutableList<BrandKitSmartText>>? = null

    fun getBrandKitAssetMap(): MutableMap<String, MutableList<BrandKitSmartText>>? = storedBrandKitAssetMap

    fun setBrandKitAssetMap(brandKitAssetMap: LinkedHashMap<String, MutableList<BrandKitSmartText>>) {
        // The entries are copied into a ConcurrentHashMap, so the insertion order of the
        // LinkedHashMap is not kept. The lists inside are shared with the caller, not copied.
        Cache.storedBrandKitAssetMap = ConcurrentHashMap(brandKitAssetMap)
    }

    // Property forms of the accessors above, as callers read and write them.
    var companies: List<Company>?
        @JvmName("companiesValue") get() = getCompanies()
        /**
         * Copies the list into an ArrayList because setCompanies takes that type. The same
         * null-or-empty rule applies.
         */
        @JvmName("companiesValue") set(value) = setCompanies(value?.let { ArrayList(it) })

    val companiesById: LinkedHashMap<Long, Company>? @JvmName("companiesByIdValue") get() = getCompaniesById()

    val industries: List<Industry>? @JvmName("industriesValue") get() = getIndustries()

    val industryOptions: List<IndustryOption>? @JvmName("industryOptionsValue") get() = getIndustryOptions()

    val brandKitAssetMap: MutableMap<String, MutableList<BrandKitSmartText>>?
        @JvmName("brandKitAssetMapValue") get() = getBrandKitAssetMap()

    val brandKitFontsCache = ConcurrentHashMap<String, MutableList<Licenseable>>()
    val companyBrandKitLookupMap = ConcurrentHashMap<String, Any>()
    val brandKitColorCache = ConcurrentHashMap<String, Any>()
    val brandKitPaletteCache = ConcurrentHashMap<String, Any>()
    val brandKitContentCache = ConcurrentHashMap<String, Any>()
    val brandKitCache = ConcurrentHashMap<String, Any>()
    val brandKitFolderCache= ConcurrentHashMap<String, Any>()
    val brandKitAudioCache= ConcurrentHashMap<String, Any>()
    val companyBrandKitColorLookup= ConcurrentHashMap<String, Any>()
    val userBrandKitColorLookup= ConcurrentHashMap<String, Any>()
    val companyBrandKitFontLookup= ConcurrentHashMap<String, Any>()
    val userBrandKitFontLookup= ConcurrentHashMap<String, Any>()

    var brandKitFonts: List<BrandKitFont>? = null
    var brandKitFontsAll: List<BrandKitFont>? = null
    var brandKitLogos: MutableList<BrandKitColor>? = null
    var brandKitLogosAll: MutableList<BrandKitColor>? = null
    var brandKitPalettes: MutableList<BrandKitPalette>? = null
    var brandKitPalettesAll: MutableList<BrandKitPalette>? = null
    var brandKitContents: MutableList<BrandKitContent>? = null
    var brandKitContentsAll: MutableList<BrandKitContent>? = null
    var userFontFamilies: List<FontFamily>? = null
    var companyFontFamilies: List<FontFamily>? = null
    /** Brand kit assets obtained under a licence, by licence id (BrandKitContext.addToCache groups them here). */
    var userBrandKitAssets: MutableMap<String, MutableList<BrandKitAsset>>? = ConcurrentHashMap()
    /**
     * Both asset maps start as empty ConcurrentHashMaps, but clearCaches sets them to null, so
     * readers must handle null after a clear.
     */
    var companyBrandKitAssets: MutableMap<String, MutableList<BrandKitAsset>>? = ConcurrentHashMap()

    // User assets first, company assets override entries with the same key
    val allBrandKitAssets: Map<String, List<BrandKitAsset>>
        get() = (getBrandKitAssets(BrandKitContext.USER_ASSETS) ?: emptyMap()) +
                (getBrandKitAssets(BrandKitContext.COMPANY_ASSETS) ?: emptyMap())

    /**
     * Set to null by clearCaches and not created again here.
     */
    var brandKitCacheMap: ConcurrentHashMap<String, Any>? = null

    val details
        get() = if ((getUserId().isNotEmpty() || isOfflineMode()) && getUserPreferences().contains("prefsKeyDetails"))
            JSONArray(Prefs.getString(getUserPreferences(), "prefsKeyDetails")).toDetailsMap()
        else
            null

    /**
     * Outside production and staging this gives the options of two fixed industries, matching what
     * getIndustries returns there.
     */
    fun getDefaultIndustryOptions() = if (ServerConfig.production || ServerConfig.staging)
        topIndustryOptions
    else
        listOf(Industry(subDomain = "qa-industries").option, Industry(subDomain = "industry-one").option)

    fun saveUser(
        joUser: JSONObject,
        details: JSONArray = joUser.getJSONArray("details"),
        userPrefs: SharedPreferences = getUserPreferences(),
        hash: String = ""
    ) {
        // optJSONObject skips entries that are not objects and returns the objects held by the
        // array itself. The put calls below therefore change details in place, and the stored
        // string carries the normalised values.
        val detailModels = (0 until details.length()).mapNotNull { details.optJSONObject(it) }

        detailModels.forEach {
            val type = it.optString("type")

            if (type == "language_code") {
                // Other codes are lowercased and their surrounding quotes removed: "\"EN\""
                // becomes "en".
                val languageCode = it.optString("content")
                // Legacy ISO 639 codes are replaced by their current form
                it.put("content", when (languageCode) {
                    "ji" -> "yi"
                    "iw" -> "he"
                    "in" -> "id"
                    else -> languageCode.toLowerCaseUS().removeSurrounding("\"")
                })
            }

            if (type == "country_code") {
                // Uppercased and unquoted the same way: "\"us\"" becomes "US".
                it.put("content", it.optString("content").toUpperCaseUS().removeSurrounding("\""))
            }
        }

        if (userPrefs == getUserPreferences()) {
            // Seen pages are recorded only when saving into the current user's prefs.
            joUser.optJSONArray("seen_pages")?.let { Prefs.putStringSet(Prefs.defaultPrefs(null), "seen_pages", it.toStringList().toSet()) }
        }

        // Details are stored before the hash check below, so another account's prefs receive them
        // even when the rest is skipped.
        Prefs.putString(userPrefs, "prefsKeyDetails", details.toString())

        var error: Throwable? = null

        val detailsMap = details.toDetailsMap()

        // For another user's prefs with a different hash, the method stops here, and the app-wide
        // language, country, name, picture and locale are left unchanged.
        if (userPrefs != getUserPreferences() && hash != getUserHash())
            return

        try {
            // Falls back in order: the details, then a pending code in the user prefs, then the
            // app-wide stored code.
            var sLanguageCode = (detailsMap["language_code"] as Collection<String>?)?.firstOrNull()
            if (sLanguageCode == null) {
                sLanguageCode = userPrefs.getString("prefsKeyPendingLanguageCode", null)
                if (sLanguageCode == null)
                    sLanguageCode = Prefs.defaultPrefs(null).getString("language_code", null)
            }

            var sCountryCode = (detailsMap["country_code"] as Collection<String>?)?.firstOrNull()
            if (sCountryCode == null) {
                sCountryCode = userPrefs.getString("prefsKeyPendingCountryCode", null)
                if (sCountryCode == null)
                    sCountryCode = Prefs.defaultPrefs(null).getString("country_id", null)
            }

            if (sLanguageCode != null) {
                // The first time the server returns a language after a pending one was saved, the
                // setup incentive is marked done, a credit-changed event is posted and the pending
                // value is removed.
                if (detailsMap.containsKey("language_code") && userPrefs.contains("prefsKeyPendingLanguageCode")) {
                    IncentiveProgress.setIncentiveDone(Incentive.SETUP)
                    Event("cmdNotifyCreditChanged").postDelayed(0L)
                    Prefs.remove(userPrefs, "prefsKeyPendingLanguageCode")
                }
                if (sLanguageCode != Prefs.getString(Prefs.defaultPrefs(null), "language_code"))
                    Prefs.putString(Prefs.defaultPrefs(null), "language_code", sLanguageCode)
            } else if (isNotLoggedIn()) {
                if (!userPrefs.contains("prefsKeyPendingLanguageCode"))
                    Prefs.putString(userPrefs, "prefsKeyPendingLanguageCode", getAppLocale().getLanguageCode())
            }

            if (sCountryCode != null) {
                // Country follows the same pending rule as language, without the incentive or
                // event.
                if (detailsMap.containsKey("country_code") && userPrefs.contains("prefsKeyPendingCountryCode"))
                    Prefs.remove(userPrefs, "prefsKeyPendingCountryCode")
                if (sCountryCode != Prefs.getString(Prefs.defaultPrefs(null), "country_id"))
                    Prefs.putString(Prefs.defaultPrefs(null), "country_id", sCountryCode)
            } else if (isNotLoggedIn()) {
                if (!userPrefs.contains("prefsKeyPendingCountryCode"))
                    Prefs.putString(userPrefs, "prefsKeyPendingCountryCode", getAppLocale().country)
            }

            // Name assembly: first "Ann" and last "Lee" give "Ann Lee"; only a last name gives
            // "Lee" with no leading space. An empty last name counts as absent.
            val firstName = (detailsMap[BrandKitField.FIRST_NAME.key] as Collection<String>?)?.firstOrNull()
            var name = ""

            if (firstName != null)
                name += firstName

            val lastName = (detailsMap[BrandKitField.LAST_NAME.key] as Collection<String>?)?.firstOrNull()?.nullIfEmpty()

            if (lastName != null) {
                if (name.isNotEmpty())
                    name += " "

                name += lastName
            }

            val picture = (detailsMap["profile_picture"] as Collection<String>?)?.firstOrNull()
            var profilePictureChanged = false

            if (picture != null) {
                // The picture is written, and the changed flag set, only when it differs from the
                // stored value.
                if (picture != Prefs.getString(Prefs.defaultPrefs(null), "profile_picture")) {
                    profilePictureChanged = true

                    Prefs.putString(Prefs.defaultPrefs(null), "profile_picture", picture)
                }
            }

            // An empty name leaves the stored username as it was.
            if (name.isNotEmpty())
                Prefs.putString(Prefs.defaultPrefs(null), "username", name)

            // Posted on every save that reaches this point; the flag tells receivers whether the
            // picture changed.
            Event("cmdNotifyProfileChanged", flag = profilePictureChanged)
                .postDelayed(0L)

            // Signed-out users get both codes applied directly. Signed-in users get a locale
            // parsed from language and country when a language is known, and refreshLocale runs
            // either way.
            if (isNotLoggedIn()) {
                applyLocaleCodes(sLanguageCode, sCountryCode)
            } else {
                if (sLanguageCode != null)
                    parseLocale(sLanguageCode, sCountryCode)?.applyToSdk()
                refreshLocale()
            }
        } catch (e: Throwable) {
            // Cancellation propagates. Other failures are logged and remembered so the stored
            // details can be dropped below.
            if (e is CancellationException)
                throw e
            else
                logException(6, e)

            error = e
        }

        if (error != null)
            // After a failure the stored details are removed, so details reads as null. Prefs
            // values written before the failure stay.
            Prefs.remove(userPrefs, "prefsKeyDetails")
    }

    //region Names the callers use for the caches above, and the caches they alone use

    /** The key suffix of this build's caches ("_dev" off the production and staging servers). */
    @get:JvmName("buildSuffixValue")
    val buildSuffix: String get() = getBuildSuffix()

    /**
     * The JvmName annotations here give each getter its own JVM name; without one, the buildSuffix
     * getter would clash with the function getBuildSuffix of the same signature. Every read checks
     * the server flags again.
     */
    @get:JvmName("buildSuffixConstant")
    val BUILD_SUFFIX: String get() = getBuildSuffix()

    @get:JvmName("nextMemberNumberValue")
    val nextMemberNumber: Int? get() = getNextMemberNumber()

    @get:JvmName("maxTeamMembersValue")
    val maxTeamMembers: Int? get() = getMaxTeamMembers()

    @get:JvmName("defaultIndustryOptionsValue")
    val defaultIndustryOptions: List<IndustryOption>? get() = getDefaultIndustryOptions()

    /**
     * Returns the property's getter, so the offline and custom-flavor override applies here as
     * well.
     */
    @JvmName("unitFilterValue")
    fun getUnitFilter(): UnitFilter? = unitFilter

    /** The signed-in user's stored details (type -> values), as [details] reads them. */
    @Suppress("UNCHECKED_CAST")
    @JvmName("detailsMap")
    fun getDetails(): Map<String, Collection<String>>? = details as Map<String, Collection<String>>?

    val userDetails: Map<String, Collection<String>>? get() = getDetails()

    /**
     * Each of these is an alias of getDetails.
     */
    @get:JvmName("detailsConstant")
    val DETAILS: Map<String, Collection<String>>? get() = getDetails()

    /** The answers given in the setup screens, kept with the user's details. */
    val setupAnswers: Map<String, Collection<String>>? get() = getDetails()

    /**
     * detailsOrNull, placeholderDetails, getAll and the properties above all call getDetails, so
     * each read parses the stored JSON again and is null under the same conditions as details.
     */
    val detailsOrNull: Map<String, Collection<String>>? get() = getDetails()

    val placeholderDetails: Map<String, Collection<String>>? get() = getDetails()

    fun getAll(): Map<String, Collection<String>>? = getDetails()

    /** The country code of the user's details, null when none is stored. */
    fun countryCode(): String? = getDetails()?.get("country_code")?.firstOrNull()

    /** Drops the stored details, so the next step fetches them again. */
    fun reset() {
        // Only the details key is removed. Username, picture and locale values already copied into
        // the default prefs stay.
        Prefs.remove(getUserPreferences(), "prefsKeyDetails")
    }

    /**
     * Same arguments and defaults as saveUser, passed through unchanged.
     */
    fun storeUser(
        joUser: JSONObject,
        details: JSONArray = joUser.getJSONArray("details"),
        userPrefs: SharedPreferences = getUserPreferences(),
        hash: String = ""
    ) = saveUser(joUser, details, userPrefs, hash)

    /**
     * Passes no hash, so saveUser uses its default for it, and the details of the given prefs are
     * stored either way.
     */
    fun saveJson(joUser: JSONObject, details: JSONArray, userPrefs: SharedPreferences) =
        saveUser(joUser, details, userPrefs)

    fun updateDetails(joUser: JSONObject, details: JSONArray, userPrefs: SharedPreferences) =
        saveUser(joUser, details, userPrefs)

    /** Saves the user of a sign-in response with the details array sent along (the response's own when null). */
    fun setSavedSearches(joUser: JSONObject, details: JSONArray?) =
        if (details != null) saveUser(joUser, details) else saveUser(joUser)

    /** The member permissions as a map of permission name to its value. */
    fun permissionMap(): Map<String, Any> {
        // Returns an empty map when there are no permissions. The result is a snapshot of the keys
        // at call time, and values are as JSONObject.get returns them.
        val permissions = getMemberPermissions() ?: return emptyMap()
        return permissions.keys().asSequence().associateWith { permissions.get(it) }
    }

    fun setPendingRequests(requests: Map<String, Any>?) {
        // The map is emptied and refilled in place, so holders of pendingRequests see the new
        // contents. A null argument leaves it empty.
        pendingRequests.clear()
        requests?.let { pendingRequests.putAll(it) }
    }

    fun setFolderStacks(stacks: Map<String, java.util.Stack<Folder>>?) {
        // The same in-place replacement as setPendingRequests, applied to the folder stacks.
        folderStacks.clear()
        stacks?.let { folderStacks.putAll(it) }
    }

    /** Members of each company, by company id. */
    val companyMembers: ConcurrentHashMap<Long, MutableList<TeamMember>> get() = industryMembers

    /** The server's member limit of the active workspace. */
    var memberLimit: Int?
        get() = userLimit
        set(value) {
            // getMaxTeamMembers returns this value in the company flow without a subscription
            // date.
            userLimit = value
        }

    var memberCount: Int? = null

    /** The ads the app keeps for its own slots (the [savedSearches] list, which is copy-on-write). */
    val cachedSearches: MutableList<Ad>? get() = savedSearches as MutableList<Ad>?

    /** Purchased template ids from affiliation/expense (kept in [listeners]; -1 marks an empty answer). */
    val expenses: MutableList<Any> get() = listeners
    /**
     * These aliases all return the one listeners list, so a write through any of them shows in all
     * of them, and clearCaches empties it.
     */
    val ownedTemplateIds: MutableList<Any> get() = listeners
    val cachedProjectIds: MutableList<Any> get() = listeners
    val purchasedTemplates: MutableList<Any> get() = listeners

    /** Project lists by data key, as cacheProjects stores them. */
    val cachedProjects: Map<String, List<*>>
        get() = projectLists.entries.filter { it.value is List<*> }.associate { it.key to it.value as List<*> }

    /**
     * Builds new maps on each read and keeps only Project elements; changing the result does not
     * change projectLists.
     */
    val projects: Map<String, List<Project>>
        get() = cachedProjects.mapValues { it.value.filterIsInstance<Project>() }

    /** Lists by screen key, as cacheProjectFolders stores them. */
    val screenLists: Map<String, List<*>>
        get() = folderLists.entries.filter { it.value is List<*> }.associate { it.key to it.value as List<*> }

    /** User profiles (JSON) by user id, as the follow updates read them. */
    val userProfiles: Map<String, JSONObject>
        get() = userProfileCache.entries.filter { it.value is JSONObject }.associate { it.key to it.value as JSONObject }

    /**
     * A separate map from elementProviderCollections, and clearCaches does not clear it.
     */
    val providerCollections = LinkedHashMap<String, List<String>>()

    /** One-off prices (usd) by product, as the marketplace states them; the products that can be bought */
    val WORKING_PROVIDERS = ConcurrentHashMap<String, Double>()

    /** Campaigns (JSON) by id, as read with the server's cache allowed */
    val campaigns = ConcurrentHashMap<Long, org.json.JSONObject>()
    /**
     * clearCaches does not clear these template and folder caches; they persist until callers
     * change them.
     */
    val sectionTemplates = ConcurrentHashMap<String, List<TemplateListEntry>>()
    val templatesByKey = ConcurrentHashMap<String, MutableList<TemplateItem>>()
    val templates = ConcurrentHashMap<String, List<TemplateListEntry>>()
    val templatesByFormat = ConcurrentHashMap<String, List<TemplateListEntry>>()
    val templateLists = ConcurrentHashMap<String, MutableList<RestrictedTemplate>>()
    val gridItems = ConcurrentHashMap<String, MutableList<TemplateItem>>()
    val folders = ConcurrentHashMap<String, List<Folder>>()
    val businessCategories = CopyOnWriteArrayList<BusinessCategory>()

    /** Every business category, the subcategories included. */
    val allBusinessCategories: List<BusinessCategory>
        get() {
            // Depth-first, each parent before its subcategories. Example: A with subcategories A1
            // and A2, where A1 holds A1a, followed by B, gives A, A1, A1a, A2, B. A new list is
            // built on every read.
            val all = ArrayList<BusinessCategory>()
            fun addAll(categories: List<BusinessCategory>) {
                categories.forEach {
                    all.add(it)
                    addAll(it.subcategories)
                }
            }
            addAll(businessCategories)
            return all
        }

    val searchFilterOptions = CopyOnWriteArrayList<Any>()
    val searchResults = ConcurrentHashMap<String, List<Any>>()
    /**
     * getLicensedMedia returns this map itself, not a copy, so callers change the cache directly.
     */
    private val licensedMedia = ConcurrentHashMap<String, List<Any>>()

    /** Licensed items by licence id. */
    fun getLicensedMedia(): MutableMap<String, List<Any>> = licensedMedia

    /**
     * None of the collections or fields from here to the end is reset by clearCaches.
     */
    val addressSuggestionsCache = ConcurrentHashMap<String, Any>()
    val pdfsToMerge = CopyOnWriteArrayList<Any>()
    val brandKitContentCacheAll = ConcurrentHashMap<String, Any>()
    val userBrandKitLookupMap = ConcurrentHashMap<String, Any>()

    /**
     * A separate field from cachedScheduledPosts; setCachedScheduledPosts and clearCaches do not
     * change it.
     */
    var scheduledPosts: List<ScheduledPost>? = null
    var pendingScheduleIds: List<Long>? = null
    var profileCountryName: String? = null
    var accountData: JSONObject? = null
    var cachedScreenKeys: List<String>? = null
    var userColors: List<BrandKitColor>? = null
    var companyColors: List<BrandKitColor>? = null

    //endregion
}
