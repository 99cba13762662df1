/*
 * Builds and applies the search filters of an online image picker: which providers, cost tiers,
 * license collections and orientations a search uses. Implementers supply the mutable selection
 * sets and screen state. restoreArguments and restorePreferences load a saved selection from user
 * preferences, and parseMarketplaceConfig turns the shutterstock launch data into provider and
 * collection-key sets, which it stores through setConfig. showSearchOptions builds a dialog whose
 * checkboxes edit the selection in place, persist it and rebuild the collection list through
 * refreshCollections, while saveSearchPrefs copies a changed selection to the sibling pages of an
 * IMAGES pager. RolesLoadState is shared by all implementers, so only one roles load runs at a
 * time.
 */
package com.dorderio.app.fragments.create

import com.dorderio.core.util.isVisibleToUser
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.allViews
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.Media
import com.dorderio.app.BuildConfig.FLAVOR as appFlavor
import com.dorderio.app.utilities.canUsePhotodexiaIllustrations
import com.dorderio.app.utilities.companyId
import com.dorderio.app.utilities.companyMillionImages
import com.dorderio.app.utilities.contactSupport
import com.dorderio.app.utilities.currentCompany
import com.dorderio.app.utilities.hasMagicAccess
import com.dorderio.app.utilities.hasUnlockedImages
import com.dorderio.app.utilities.isCompanyMember
import com.dorderio.app.utilities.isGuestUser
import com.dorderio.app.utilities.isPresentationsApp
import com.dorderio.app.utilities.isShutterstockOnly
import com.dorderio.app.utilities.remainingImageCredits
import com.dorderio.app.utilities.showAllCosts
import com.dorderio.app.utilities.showDisclaimer
import com.dorderio.app.utilities.showsShutterstockBranding
import com.dorderio.app.utilities.getShutterstockCount as shutterstockMillionImages
import com.dorderio.app.utilities.toStringList
import com.dorderio.app.utilities.test.popup
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.base.Pager
import com.dorderio.core.base.defaultPrefs
import com.dorderio.core.base.readStringSet
import com.dorderio.core.base.resFormat
import com.dorderio.core.base.resPlural
import com.dorderio.core.base.resString
import com.dorderio.core.base.writeBoolean
import com.dorderio.core.base.writeString
import com.dorderio.core.base.writeStringSet
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.capitalizeWords
import com.dorderio.core.util.fromJson
import com.dorderio.core.util.inflateChild
import com.dorderio.core.util.inflateView
import com.dorderio.core.util.jsonString
import com.dorderio.core.util.launchSafely
import com.dorderio.core.util.logException
import com.dorderio.core.util.styleDialog
import com.dorderio.presentations.R
import com.google.gson.reflect.TypeToken
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * Default methods here read and mutate the sets returned by the getters, so implementations must
 * return the same live mutable sets on each call; restorePreferences, refreshCollections and the
 * dialog all modify them in place.
 */
interface SearchOptions {
  /**
   * Result of parseMarketplaceConfig. The all* sets hold model or collection names read from the
   * launch config, some narrowed by company access. royaltyFree, rightsManaged, free, paid,
   * subscription and upsell hold collection keys of the supported providers' non-legacy
   * collections, which the dialog's filters compare against getCollectionKey values.
   */
  data class MarketplaceConfig(
    val type: String,
    val userRoles: Set<String>,
    val marketplaceConfig: JSONObject,
    val supportedProviders: Map<String, List<String>>,
    val preselectedProviders: Set<String>,
    val allRoyaltyFreeCollections: Set<String>,
    val allLegacyCollections: Set<String>,
    val allFreeModels: Set<String>,
    val allPaidModels: Set<String>,
    val allSubscriptionModels: Set<String>,
    val allUpsellModels: Set<String>,
    val allUpsoldModels: Set<String>,
    val allLegacyModels: Set<String>,
    val royaltyFree: Set<String>,
    val rightsManaged: Set<String>,
    val free: Set<String>,
    val paid: Set<String>,
    val subscription: Set<String> ,
    val upsell: Set<String>
  )

  /**
   * Only the cmdShowSearchOptions command opens the dialog. An implementer that is a
   * ScreenFragment opens it only while visible to the user, so one on a page the user cannot see
   * ignores the event; an implementer that is not a fragment always opens it.
   */
  fun onEventMainThread(event: Event) {
    if (event.command == "cmdShowSearchOptions") {
      val fragment = this as? ScreenFragment
      if (fragment == null || fragment.isVisibleToUser) showSearchOptions()
    }
  }

  fun shouldLoadAvailableProviders(): Boolean

  fun getHostActivity(): FragmentActivity?

  fun loadAvailableProviders()
  /**
   * Order matters: the search type is set first because parseMarketplaceConfig, reached through
   * getProvidersOrDefault below, reads it. A preset type from the arguments overrides the saved
   * one, which in turn overrides getDefaultSearchType. Every preference key is suffixed with
   * getSearchKey, so each search key keeps its own selection.
   */
  fun restorePreferences() {
    setSearchType(getPresetSearchType() ?: userPrefs().getString("prefsKeyLastSearchTypeFor_${getSearchKey()}", getDefaultSearchType())!!)
    setProviders(readStringSet(userPrefs(), "prefsKeyLastSearchProvidersFor_${getSearchKey()}").toHashSet())
    // With no saved choice (and none emptied on purpose) the launch config's preselected providers
    // are searched, as the options dialog shows them.
    if (getProviders().isEmpty() && !isGuestUser() && !userPrefs().getBoolean("userPrefsKeyKeepEmptyProvidersFor_${getSearchKey()}", false))
      parseMarketplaceConfig()?.let { getProviders().addAll(it.preselectedProviders) }
    // Drops saved providers that are cached but not supported for this type and company, while
    // names absent from the cache are left alone. E.g. cache {sstk, pixabay, google} with
    // supported {sstk, pixabay} removes only google.
    getProviders().removeAll(Cache.providerCollections.keys - getProvidersOrDefault().keys)
    // A customization workspace starts with an empty cost set, which the dialog treats as all
    // costs, instead of the saved one.
    setCosts(when {
      getCustomizationWorkspace().isNotEmpty() ->
        LinkedHashSet()
      else ->
        readStringSet(userPrefs(), "prefsKeyLastSearchCostsFor_${getSearchKey()}").toHashSet()
    })
    setCollections(readStringSet(userPrefs(), "prefsKeyLastSearchCollectionsFor_${getSearchKey()}").toHashSet())
    setOrientations(readStringSet(userPrefs(), "prefsKeyLastSearchOrientationsFor_${getSearchKey()}").toHashSet())
  }
  fun setCosts(costs: MutableSet<String>)
  fun getCosts(): MutableSet<String>
  fun setProviders(providers: HashSet<String>)
  fun getProviders(): MutableSet<String>
  fun setCollections(collections: HashSet<String>)
  fun getCollections(): MutableSet<String>
  fun setOrientations(orientations: HashSet<String>)
  fun getOrientations(): MutableSet<String>
  fun refreshSearch()
  fun onSearchOptionsChanged()
  fun isAutomationFlow(): Boolean
  fun setAutomationFlow(automationFlow: Boolean)
  fun getSearchScreen(): Screen
  fun getPresetSearchType(): String?
  fun setPresetSearchType(searchType: String?)
  fun isSuspendedForLoadingProviders(): Boolean
  fun setSuspendForIsLoadingAvailableProviders(suspend: Boolean)
  fun isShutterstockEnabled(): Boolean
  fun getCollectionKey(collection: String): String
  fun getCustomizationWorkspace(): String
  fun setCustomizationWorkspace(workspace: String)
  fun isTypeSelectable(): Boolean
  fun getSearchType(): String
  fun setSearchType(searchType: String)
  fun getDefaultSearchType(): String
  fun getSearchKey(): String

  /**
   * Process-wide and shared by every implementer. isLoading is read and set only under the
   * pendingCallbacks lock in refreshRoles, so two concurrent calls cannot both start a load; later
   * callers are queued here instead.
   */
  object RolesLoadState {
    var isLoading = false
    val pendingCallbacks = ArrayList<ProvidersCallbacks>()
  }
  class ProvidersCallbacks(val onProvidersLoaded: () -> Unit, val callback: (Boolean) -> Unit)

  /**
   * True only when a customization workspace is set, the item is paid, it has no priceCode and
   * enabled is true.
   */
  fun Licenseable.isCustomizationPurchase(enabled: Boolean): Boolean =
    getCustomizationWorkspace().isNotEmpty() && paid && priceCode == null && enabled

  /**
   * Returns a fresh LinkedHashMap, so the removals below never touch Cache.providerCollections.
   * Before the cache is filled, a signed-in user gets five fixed providers that all share one
   * single-element list; a guest with an empty cache gets an empty map.
   */
  fun getAvailableProviders(): LinkedHashMap<String, List<String>> {
    val availableProviders = (if (Cache.providerCollections.isEmpty() && !isGuestUser()) {
      arrayListOf("___").let {
        linkedMapOf(
          "sstk" to it,
          "pixabay" to it,
          "photodexia" to it,
          "unsplash" to it,
          "google" to it
        )
      }
    } else
      Cache.providerCollections
      ).let { LinkedHashMap(it) }

    // Shutterstock is removed when disabled, and photodexia is removed when an automation flow
    // searches illustrations without canUsePhotodexiaIllustrations.
    if (!isShutterstockEnabled())
      availableProviders.remove("sstk")

    if (getSearchType() == "business/marketplace/search/Illustration" && isAutomationFlow() && !canUsePhotodexiaIllustrations())
      availableProviders.remove("photodexia")

    return availableProviders
  }

  fun getKeySearchType(cacheKey: String) = cacheKey.split("_")[2]

  /**
   * Sets are joined with "-" and fields with "_". E.g. type Image, providers {sstk, pixabay}, no
   * collections, costs {free} and no orientations give
   * business/marketplace/search/Image_sstk-pixabay__free_, with providers in the set's iteration
   * order.
   */
  fun getCacheKey(): String =
    "${getSearchType()}_${getProviders().joinToString("-")}_${getCollections().joinToString("-")}_${getCosts().joinToString("-")}_${getOrientations().joinToString("-")}"
    // Key is based on type, providers, collections, costs and orientations

  fun getDefaultProviders(): Set<String> = if (isShutterstockEnabled()) {
    // With Shutterstock enabled this is sstk, plus photodexia unless isShutterstockOnly. Otherwise
    // it is pixabay and photodexia in a customization workspace, else photodexia alone.
    // parseMarketplaceConfig falls back to these when the launch config has no preselect list.
    mutableSetOf("sstk").apply { if (!isShutterstockOnly()) add("photodexia") }
  } else {
    if (getCustomizationWorkspace().isNotEmpty()) {
      mutableSetOf("pixabay", "photodexia")
    } else {
      setOf("photodexia")
    }
  }
  /**
   * A preset search type is used as-is; otherwise a fragment with a parent screen gets "<search
   * screen>_<parent screen>", else just the search screen name. Suffixes follow in fixed order,
   * e.g. a company member with id 7, Shutterstock disabled and an automation flow gives
   * <name>_company_7_no_shutterstock_automation.
   */
  fun getAnalyticsName(): String {
    val screenName = getPresetSearchType()
      ?: (this as? ScreenFragment)?.parentScreen?.screen?.let { "${getSearchScreen().name}_${it.name}" }
      ?: getSearchScreen().name

    return StringBuilder(screenName)
      .append(if (isCompanyMember()) "_company_${companyId()}" else "")
      .append(if (isShutterstockEnabled()) "" else "_no_shutterstock")
      .append(if (isAutomationFlow()) "_automation" else "")
      .append(if (getCustomizationWorkspace().isNotEmpty()) "_customization" else "")
      .toString()
  }

  /**
   * Returns null when the launch config is missing, lacks its collections or models object, lacks
   * a required array, or when no provider is supported at all. Required arrays are royalty_free,
   * free and pro, plus paid and company unless the company is business or enterprise. On success
   * the result is also stored through setConfig, so later getProvidersOrDefault calls reuse it.
   */
  fun parseMarketplaceConfig(
    allSupportedProviders: Map<String, List<String>> = getAvailableProviders(),
    marketplaceConfig: JSONObject? = Dorderio.launchData?.optJSONObject("shutterstock")
  ): MarketplaceConfig? {
    val roles = readStringSet(defaultPrefs(null), "prefsKeyRoles")
    val company = currentCompany()
    // Both flags need the same company id, and one needs hasMagicAccess while the other needs its
    // negation, so at most one of them is true.
    val isMagicEnabled = company.id == 1L && hasMagicAccess()
    val isBusinessOrEnterprise = company.id == 1L && !isMagicEnabled
    val isEnterpriseAutomationAdmin = company.automationAdmin == true

    val providers = marketplaceConfig?.optJSONObject("providers")
    val collectionsByAccessType = marketplaceConfig?.optJSONObject("collections") ?: return null
    val supportedModelsByAccessType = marketplaceConfig.optJSONObject("models") ?: return null

    // Providers are narrowed by the array for the current search type. With no providers object or
    // no such array, every available provider is kept, minus unsplash for illustration searches.
    val supportedProviderKeys =
      providers?.optJSONArray(
        when (getSearchType()) {
          "business/marketplace/search/Illustration" -> "vectors"
          "business/marketplace/search/Vector" -> "illustrations"
          else -> "photos"
        }
      )?.let { it.toStringList().toSet() }
        ?: if (getSearchType() == "business/marketplace/search/Illustration") allSupportedProviders.keys - "unsplash" else allSupportedProviders.keys
    val supportedProviders = allSupportedProviders.toMutableMap()
    // Iterates a copy of the keys because entries are removed from the map inside the loop.
    for (provider in supportedProviders.keys.toSet()) {
      if (provider !in supportedProviderKeys) supportedProviders.remove(provider)
    }

    // Preselect order is the flavor-specific array (dorderioPres in the presentations app), then
    // preselect_default, then getDefaultProviders. Unsupported names are dropped and order is
    // kept. E.g. a list [sstk, photodexia] with sstk removed for disabled Shutterstock yields
    // {photodexia}.
    val preselectedProviders = ((providers?.optJSONArray("preselect_${if (isPresentationsApp()) "dorderioPres" else appFlavor}")
      ?: providers?.optJSONArray("preselect_default"))
      ?.let { it.toStringList() }
      ?: getDefaultProviders())
      .filterTo(LinkedHashSet()) { supportedProviders.containsKey(it) }
    if (preselectedProviders.isEmpty()) {
      // Include at least the first supported provider if no dorderioPres or default providers are supported
      preselectedProviders.add(supportedProviders.keys.firstOrNull() ?: return null)
    }

    // Missing royalty_free, free or pro arrays abort parsing with null, while a missing legacy
    // array just means no legacy entries.
    val allRoyaltyFreeCollections =
      collectionsByAccessType.optJSONArray("royalty_free")?.toString()?.let { fromJson(it, object : TypeToken<Set<String>>() {}, "") } ?: return null
    val allLegacyCollections =
      collectionsByAccessType.optJSONArray("legacy")?.toString()?.let { fromJson(it, object : TypeToken<Set<String>>() {}, "") } ?: emptySet()
    val allFreeModels =
      supportedModelsByAccessType.optJSONArray("free")?.toString()?.let { fromJson(it, object : TypeToken<Set<String>>() {}, "") } ?: return null
    // Business or enterprise companies get no paid or company models, and for them these arrays
    // need not exist.
    val allPaidModels =
      if (isBusinessOrEnterprise) emptySet()
      else supportedModelsByAccessType.optJSONArray("paid")?.toString()?.let { fromJson(it, object : TypeToken<Set<String>>() {}, "") } ?: return null
    val proModels =
      supportedModelsByAccessType.optJSONArray("pro")?.toString()?.let { fromJson(it, object : TypeToken<Set<String>>() {}, "") } ?: return null
    val companyModels =
      if (isBusinessOrEnterprise) emptySet()
      else supportedModelsByAccessType.optJSONArray("company")?.toString()?.let { fromJson(it, object : TypeToken<Set<String>>() {}, "") } ?: return null
    // role_based models are read only for an automation admin outside business or enterprise;
    // otherwise the set is empty.
    val roleBasedModels =
      (if (isEnterpriseAutomationAdmin && !isBusinessOrEnterprise) supportedModelsByAccessType.optJSONArray("role_based")?.toString()?.let { fromJson(it, object : TypeToken<Set<String>>() {}, "") }
      else null) ?: emptySet()
    val allLegacyModels =
      supportedModelsByAccessType.optJSONArray("legacy")?.toString()?.let { fromJson(it, object : TypeToken<Set<String>>() {}, "") } ?: emptySet()

    // Since && binds tighter than ||, a model is kept when the company grants it under the user's
    // roles, or when a user who is not a company member looks at a pro model. Order is pro, then
    // company, then role-based.
    val allSubscriptionModels = (proModels + companyModels + roleBasedModels).filterTo(LinkedHashSet()) {
      company.hasModelAccess(it, roles) || !isCompanyMember() && it in proModels
    }
    // Upsell models are company models the user lacks access to, offered only to automation admins
    // or magic-enabled companies. For business or enterprise, companyModels is empty, so this set
    // is empty too.
    val allUpsellModels =
      if (!isEnterpriseAutomationAdmin && !isMagicEnabled) LinkedHashSet()
      else companyModels.filterTo(LinkedHashSet()) { !company.hasModelAccess(it, roles) }
    // Role-based models the user already holds through the subscription filter above.
    val allUpsoldModels = roleBasedModels intersect allSubscriptionModels

    // Keys of all supported providers' collections that are not legacy and match the predicate
    fun collectionKeys(collectionKey: (String) -> String, predicate: (String) -> Boolean): Set<String> = supportedProviders.asSequence()
      .flatMap { (_, collections) -> collections.asSequence().map(collectionKey) }
      .filter { it !in allLegacyCollections && it !in allLegacyModels && predicate(it) }
      .toSet()

    // The key sets are built in dependency order: subscription takes free, upsell takes
    // subscription, and paid takes both, so reordering these lines changes which keys each tier
    // gets.
    val royaltyFree = collectionKeys(RoyaltyFreeCollectionKey(this)) { it in allRoyaltyFreeCollections }
    val rightsManaged = collectionKeys(RightsManagedCollectionKey(this)) { it !in allRoyaltyFreeCollections }
    val free = collectionKeys(FreeCollectionKey(this)) { it in allFreeModels }
    val subscription = supportedProviders.asSequence().flatMap(SubscriptionEntries(this, allSubscriptionModels, allLegacyModels, free, allLegacyCollections)).toSet()
    // Business or enterprise companies get empty upsell and paid key sets.
    val upsell = if (isBusinessOrEnterprise) emptySet() else supportedProviders.asSequence().flatMap(UpsellEntries(this, allUpsellModels, allLegacyModels, subscription, allLegacyCollections)).toSet()
    val paid = if (isBusinessOrEnterprise) emptySet() else supportedProviders.asSequence()
      .flatMap { (_, collections) -> collections.asSequence().filter(PaidFilter(this, allPaidModels, allLegacyModels, free, subscription, allLegacyCollections)).map(PaidCollectionKey(this)) }
      .toSet()

    // The type field is always image, whatever the search type.
    return MarketplaceConfig(
      "image",
      roles,
      marketplaceConfig,
      supportedProviders,
      preselectedProviders,
      allRoyaltyFreeCollections,
      allLegacyCollections,
      allFreeModels,
      allPaidModels,
      allSubscriptionModels,
      allUpsellModels,
      allUpsoldModels,
      allLegacyModels,
      royaltyFree,
      rightsManaged,
      free,
      paid,
      subscription,
      upsell
    ).also { setConfig(it) }
  }
  fun setConfig(config: MarketplaceConfig)
  fun getConfig(): MarketplaceConfig?

  fun getProvidersOrDefault(): Map<String, List<String>> = getConfig()?.supportedProviders
    ?: getAvailableProviders()
    .let { parseMarketplaceConfig(it)?.supportedProviders ?: it }

  fun search(query: String? = null, refresh: Boolean = false)

  /**
   * Reads the automation flag, the customization workspace (keeping the current one when absent)
   * and a preset search type from the bundle. restorePreferences runs last because it checks both
   * the preset type and the workspace.
   */
  fun restoreArguments(savedInstanceState: Bundle?) {
    setAutomationFlow(savedInstanceState?.getBoolean("argAutomationFlow") ?: false)
    setCustomizationWorkspace(savedInstanceState?.getString("argOnboardingWorkspaceForCustomization") ?: getCustomizationWorkspace())
    setPresetSearchType(savedInstanceState?.getString("argSearchType"))

    restorePreferences()
  }
  /**
   * A null name means the filters changed, so listeners are told before the search refreshes; a
   * non-null name is a named search saved for sibling pages. Propagation runs only for a preset
   * search type when searchForScreen is set, and it needs the parent screen to be a Pager.
   */
  fun saveSearchPrefs(searchForScreen: Boolean, name: String?) {
    if (name == null)
      onSearchOptionsChanged()
    refreshSearch()
    if (getPresetSearchType() != null && searchForScreen) {
      (this as? ScreenFragment)?.parentScreen?.let { parent ->
        val pager = parent as Pager
        // For an IMAGES parent, the selection is written under each other page's search key, so
        // that sibling reads it on its next restorePreferences. A page whose fragment does not
        // exist gets its key rebuilt from its position, e.g. the photo picker page for company 7
        // with Shutterstock enabled gives business/marketplace/search/Image_company_7.
        for (index in 0 until pager.getCount()) {
          val options = pager.fragments[index] as? SearchOptions
          if (parent.screen == Screen.IMAGES && (options == null || options != this)) {
            val keyScreen = options?.getSearchKey() ?: run {
              "business/marketplace/search/${
                when {
                  pager.pages[index] == Screen.ONLINE_ELEMENT_PICKER -> "Vector"
                  index == pager.getPageIndex(Screen.ONLINE_PHOTO_PICKER) -> "Image"
                  else -> "Illustration"
                }
              }${if (isCompanyMember()) "_company_${companyId()}" else ""}${if (isShutterstockEnabled()) "" else "_no_shutterstock"}"
            }
            if (name != null)
              writeString(userPrefs(), "prefsKeyLastSearchFor_$keyScreen", name)
            else {
              if (getProviders().isEmpty())
                // The keep-empty flag is only ever set to true here, so restorePreferences does
                // not refill an emptied provider list with preselected ones.
                writeBoolean(userPrefs(), "userPrefsKeyKeepEmptyProvidersFor_$keyScreen", true)
              writeStringSet(userPrefs(), "prefsKeyLastSearchProvidersFor_$keyScreen", getProviders())
              writeStringSet(userPrefs(), "prefsKeyLastSearchCostsFor_$keyScreen", getCosts())
              writeStringSet(userPrefs(), "prefsKeyLastSearchCollectionsFor_$keyScreen", getCollections())
              writeStringSet(userPrefs(), "prefsKeyLastSearchOrientationsFor_$keyScreen", getOrientations())
            }
          }

          // Live sibling pages reload the preferences just written and notify their listeners
          // before refreshing, so they show the same filters without reopening.
          if (options != null && options != this) {
            if (name == null) {
              options.restorePreferences()
              options.onSearchOptionsChanged()
            }
            options.refreshSearch()
          }
        }
      }
    }
  }

  fun encodeQuery(q: String): String

  fun showPaidDisclaimer(paid: Set<String>, upsell: Set<String>) {
    // At least 1, so the million-image count in the text is never zero or negative.
    val max = maxOf(1, companyMillionImages(null))
    val shutterstock = isShutterstockEnabled()
    val activity = getHostActivity() ?: return
    showDisclaimer(
      activity,
      "prefsKeyDoNotShowPaidImageLicenseDisclaimer",
      when {
        // The title is the unlimited text for a company member with no paid tier, otherwise an
        // attention title when Shutterstock is on, else empty.
        paid.isEmpty() && isCompanyMember() -> resString(R.string.unlimited_chatgpt_and_premium_images)
        shutterstock -> resString(R.string.attention)
        else -> ""
      },
      if (shutterstock) {
        StringBuilder().run {
          if (paid.isEmpty()) {
            // With no paid tier, the upgrade target is the first upsell model whose name lacks
            // "content" and which the company cannot access, capitalized, falling back to
            // Business.
            append(resFormat(R.string.by_enabling_this_filter_purchase_any_of_our_d1_million_images_from_s2_etc,
              max,
              upsell.firstOrNull { !it.contains("content") && !currentCompany().hasModelAccess(it) }?.let { capitalizeWords(it) } ?: "Business"))
          } else {
            // The million count comes from million_images_included_in_paid in the shutterstock
            // launch data, and is 200 when absent.
            append(resFormat(R.string.by_enabling_this_filter_you_will_have_the_option_to_purchase_from_d_million_images,
              (Dorderio.launchData?.optJSONObject("shutterstock")?.optInt("million_images_included_in_paid", 200) ?: 200)))
            if (upsell.isNotEmpty()) {
              append('\n')
              append(resFormat(R.string.additionally_you_may_access_an_extra_d_million_images_etc,
                max))
            }
          }

          append('\n')
          append(resString(R.string.you_can_hide_the_paid_content_any_time_etc))

          toString()
        }
      } else {
        if (isCompanyMember())
          resString(R.string.unlimited_access_to_millions_of_professional_partner_stock_images)
        else
          resFormat(R.string.try_s_for_free_to_get_access_to_millions_more_etc, "Acme Teams")
      },
      null
    )
  }

  /**
   * Returns Unit only when an error was caught and passed to contactSupport; every other path,
   * including an early exit or a shown dialog, returns null. The labeled run lets each early exit
   * skip to the null result without leaving the try.
   */
  fun showSearchOptions(): Unit? {
    val error: Throwable? = try {
      run options@{
        // A guest with no cached providers cannot build the dialog yet, so the flag is set and
        // providers may be loaded instead; no dialog appears on this call.
        setSuspendForIsLoadingAvailableProviders(isGuestUser() && Cache.providerCollections.isEmpty())

        if (isSuspendedForLoadingProviders()) {
          if (shouldLoadAvailableProviders())
            loadAvailableProviders()

          return@options
        }

        val activity = getHostActivity() ?: return@options
        val builder = AlertDialog.Builder(activity)
        // Assigned only after the dialog shows, so listeners that dismiss it do nothing before
        // then; it is reset to null on dismiss.
        var dialog: AlertDialog? = null
        // The unlocked layout is used in a customization workspace or when images are unlocked;
        // the other layout is for locked users, whose filters are disabled further down.
        val view = inflateView(
          if (getCustomizationWorkspace().isNotEmpty() || hasUnlockedImages())
            R.layout.dialog_online_image_filter_unlocked
          else
            R.layout.dialog_online_image_filter_pro_plus, activity)

        val tvShutterstock = view.findViewById<View>(R.id.tvShutterstock) as? TextView
        if (showsShutterstockBranding()) {
          val millionImages = shutterstockMillionImages(false)
          if (millionImages > 0)
            tvShutterstock?.text = resPlural(R.plurals.p_unlimited_access_to_over_d_million_professional_shutterstock_images, millionImages)
        } else {
          tvShutterstock?.setText(R.string.unlimited_access_to_millions_of_professional_partner_stock_images)
        }

        val bUpgrade = view.findViewById<View>(R.id.bUpgrade) as? TextView
        // The upgrade button changes its label only when no image credits remain; both buttons
        // just close the dialog.
        if (remainingImageCredits(false) == 0)
          bUpgrade?.setText(R.string.upgrade_now)
        bUpgrade?.setOnClickListener { dialog?.dismiss() }
        view.findViewById<View>(R.id.bApply).setOnClickListener { dialog?.dismiss() }

        // If parsing returns null, no dialog is shown, even though the header views are already
        // filled.
        val config = parseMarketplaceConfig() ?: return@options
        val supportedProviders = config.supportedProviders

        // Providers that offer at least one non-legacy collection of the given keys
        fun providersWith(matcher: (Map.Entry<String, List<String>>) -> Boolean, providerKey: (Map.Entry<String, List<String>>) -> String): Set<String> = supportedProviders.asSequence()
          .filter(matcher)
          .map(providerKey)
          .toSet()

        // Providers per tier, used by the cost checkbox listener to decide which provider boxes to
        // turn on.
        val royaltyFreeProviders = providersWith(RoyaltyFreeMatcher(config.royaltyFree, this, config.allLegacyModels), EntryKey)
        val rightsManagedProviders = providersWith(RightsManagedMatcher(config.rightsManaged, this, config.allLegacyModels), RightsManagedEntryKey)
        val freeProviders = providersWith(FreeEntryCheck(config.free, this, config.allLegacyModels), FreeEntryKey)
        val subscriptionProviders = providersWith(SubscriptionMatcher(config.subscription, this, config.allLegacyModels), SubscriptionEntryKey)
        val paidProviders = providersWith(PaidEntryCheck(config.paid, this, config.upsell, config.allLegacyModels), PaidEntryKey)

        if (!isTypeSelectable()) {
          view.findViewById<View>(R.id.tvType).visibility = View.GONE
          view.findViewById<View>(R.id.rgType).visibility = View.GONE
        } else {
          val group = view.findViewById<RadioGroup>(R.id.rgType)

          group.check(
            if (getSearchType() == "business/marketplace/search/Illustration")
              R.id.rbIllustrations
            else
              R.id.rbPhotos
          )

          // Changing the type saves it and closes the dialog, since the provider and tier sets
          // built above belong to the old type.
          group.setOnCheckedChangeListener { _, checkedId ->
            setSearchType(
              if (checkedId == R.id.rbIllustrations) "business/marketplace/search/Illustration"
              else "business/marketplace/search/Image"
            )
            dialog?.dismiss()
          }
        }

        // Set while applyProviders checks provider boxes in code, so their listeners neither edit
        // selectedProviders nor re-apply filters during that sync.
        var ignoreProviderChanges = false
        val llProviders = view.findViewById<ViewGroup>(R.id.llProviders)
        val cbFree = view.findViewById<CompoundButton>(R.id.cbFree)
        val cbSubscription = view.findViewById<CompoundButton>(R.id.cbSubscription)
        val cbPaid = view.findViewById<CompoundButton>(R.id.cbPaid)
        val cbRoyaltyFree = view.findViewById<CompoundButton>(R.id.cbRoyaltyFree)
        val cbRightsManaged = view.findViewById<CompoundButton>(R.id.cbRightsManaged)

        // A single pro model keeps the layout's label; any other non-empty subscription set gets
        // the unlocked, included-in-plan label.
        if (config.allSubscriptionModels.isNotEmpty() && config.allSubscriptionModels.singleOrNull() != "pro")
          cbSubscription.text = resFormat(R.string.s1_s2_in_brackets, resString(R.string.unlocked), resString(R.string.included_in_plan))

        if (config.allPaidModels.isEmpty() && config.allUpsellModels.isNotEmpty() && !isCompanyMember() && !isShutterstockEnabled())
          cbPaid.text = "Business"

        // A copy edited by the provider boxes; an empty saved selection shows the preselected
        // providers to signed-in users.
        val selectedProviders = getProviders().toHashSet()
        if (selectedProviders.isEmpty() && !isGuestUser())
          selectedProviders.addAll(config.preselectedProviders)

        fun applyFilters(
          isFreeChecked: Boolean,
          isSubscriptionChecked: Boolean,
          isPaidChecked: Boolean,
          isRoyaltyFreeChecked: Boolean,
          isRightsManagedChecked: Boolean
        ) {
          // Costs are the union of the checked tiers, with paid including upsell; null means no
          // cost box is checked. Collections are null when both or neither license box is checked,
          // meaning no license restriction.
          var costs: Collection<String>? =
            if (!isFreeChecked && !isSubscriptionChecked && !isPaidChecked) null
            else (if (isPaidChecked) config.paid + config.upsell else emptyList()) +
              ((if (isSubscriptionChecked) config.subscription else emptyList()) + (if (isFreeChecked) config.free else emptyList()))
          val collections = when {
            isRoyaltyFreeChecked && isRightsManagedChecked -> null
            isRoyaltyFreeChecked -> config.royaltyFree
            isRightsManagedChecked -> config.rightsManaged
            else -> null
          }
          // E.g. free plus royalty free gives free intersect royaltyFree, and royalty free alone
          // gives royaltyFree. With nothing checked both stay null, and refreshCollections then
          // keeps every collection.
          if (costs != null && collections != null)
            costs = (costs intersect collections).toList()
          else if (costs == null)
            costs = collections

          refreshCollections(costs, config.allLegacyCollections)
        }

        // Replaces the shared provider set with a copy and persists it, flagging an empty choice
        // as intended. With refreshCheckboxes the boxes are synced to the new set and the caller
        // applies filters itself; without it, filters are applied here from the current cost and
        // license boxes.
        fun applyProviders(providers: Set<String>, refreshCheckboxes: Boolean) {
          with (getProviders()) {
            clear()
            addAll(providers)
          }

          if (providers.isEmpty())
            writeBoolean(userPrefs(), "userPrefsKeyKeepEmptyProvidersFor_${getSearchKey()}", true)

          writeStringSet(userPrefs(), "prefsKeyLastSearchProvidersFor_${getSearchKey()}", providers)

          if (refreshCheckboxes) {
            ignoreProviderChanges = true
            for ((provider, _) in supportedProviders)
              // Every supported provider got a box tagged with its name in the loop below, so this
              // lookup finds one.
              llProviders.findViewWithTag<CompoundButton>(provider).isChecked = providers.contains(provider)
            ignoreProviderChanges = false
          } else {
            applyFilters(cbFree.isChecked, cbSubscription.isChecked, cbPaid.isChecked, cbRoyaltyFree.isChecked, cbRightsManaged.isChecked)
          }
        }

        // Every model of every cost box set up so far; a cost selection that contains all of them
        // is stored as empty, meaning all costs.
        val costModels = LinkedHashSet<String>()

        fun setUpCost(button: CompoundButton, collections: Set<String>, vararg models: String) {
          // A box with models is checked when costs are empty (all) or contain one of its models.
          // A license box passes no models, so it is checked when a selected collection is in its
          // set. showAllCosts checks every box.
          button.isChecked = showAllCosts() || (
            if (models.isNotEmpty()) getCosts().isEmpty() || models.any { it in getCosts() }
            else collections.any { it in getCollections() }
            )
          costModels.addAll(models)
          button.setOnCheckedChangeListener { _, isChecked ->
            val costs = getCosts()
            // License boxes pass no models, so for them the cost set is unchanged.
            if (isChecked) costs.addAll(models) else costs.removeAll(models.toSet())
            // An empty selection means all costs
            if (costs.containsAll(costModels)) costs.clear()
            // Provider boxes are then recomputed from all five boxes: a provider stays on when any
            // checked box's tier includes it, so unchecking every box clears all providers.
            val providers = supportedProviders.keys.filterTo(HashSet()) { provider ->
              cbFree.isChecked && provider in freeProviders ||
                cbSubscription.isChecked && provider in subscriptionProviders ||
                cbPaid.isChecked && provider in paidProviders ||
                cbRoyaltyFree.isChecked && provider in royaltyFreeProviders ||
                cbRightsManaged.isChecked && provider in rightsManagedProviders
            }
            selectedProviders.clear()
            selectedProviders.addAll(providers)
            // Refresh mode only syncs the provider boxes, hence the explicit applyFilters call
            // after it.
            applyProviders(providers, true)
            applyFilters(cbFree.isChecked, cbSubscription.isChecked, cbPaid.isChecked, cbRoyaltyFree.isChecked, cbRightsManaged.isChecked)
          }
        }

        for ((provider, _) in supportedProviders) {
          val cbProvider = inflateChild(llProviders, R.layout.item_search_provider, false) as CompoundButton
          cbProvider.tag = provider
          // Labels: sstk shows as Shutterstock, photodexia in vector searches shows as Icondexia,
          // and any other key is capitalized.
          cbProvider.text = when {
            provider == "sstk" -> "Shutterstock"
            getSearchType() == "business/marketplace/search/Vector" && provider == "photodexia" -> "Icondexia"
            else -> capitalizeWords(provider)
          }
          cbProvider.isChecked = selectedProviders.contains(provider)
          cbProvider.setOnCheckedChangeListener { _, isChecked ->
            if (!ignoreProviderChanges) {
              if (isChecked) selectedProviders.add(provider) else selectedProviders.remove(provider)
              // Passes the dialog's copy; applyProviders copies it into getProviders instead of
              // sharing it.
              applyProviders(selectedProviders, false)
            }
          }
          llProviders.addView(cbProvider)
        }

        // Cost boxes are interactive only with Shutterstock enabled outside a customization
        // workspace, and a tier with no models hides its box.
        if (isShutterstockEnabled() && getCustomizationWorkspace().isEmpty()) {
          if (config.allFreeModels.isNotEmpty())
            setUpCost(cbFree, config.free, *config.allFreeModels.toTypedArray())
          else
            cbFree.visibility = View.GONE

          if (config.allSubscriptionModels.isNotEmpty())
            setUpCost(cbSubscription, config.subscription, *config.allSubscriptionModels.toTypedArray())
          else
            cbSubscription.visibility = View.GONE

          val paidModels = (config.allPaidModels + config.allUpsellModels).toMutableSet()
          if (isCompanyMember())
            // For company members, the config's upsell_content_pack entry, when present, is added
            // to the paid box's models.
            jsonString("upsell_content_pack", null, config.marketplaceConfig)?.let { paidModels.add(it) }

          if (paidModels.isNotEmpty())
            setUpCost(cbPaid, (config.paid + config.upsell).toMutableSet(), *paidModels.toTypedArray())
          else
            cbPaid.visibility = View.GONE
        } else {
          // Otherwise the cost row is hidden and its boxes are set without listeners: free and
          // subscription always on, paid only in a customization workspace, which also counts paid
          // and upsell models as cost models.
          costModels.addAll(config.allFreeModels + config.allSubscriptionModels)
          if (getCustomizationWorkspace().isNotEmpty() && isShutterstockEnabled())
            costModels.addAll(config.allPaidModels + config.allUpsellModels)

          cbFree.isChecked = true
          cbSubscription.isChecked = true
          cbPaid.isChecked = getCustomizationWorkspace().isNotEmpty()
          view.findViewById<View>(R.id.llCost).visibility = View.GONE

          if (getCustomizationWorkspace().isEmpty())
            // Without a workspace, the apply button is labelled as cancel.
            view.findViewById<TextView>(R.id.bApply).setText(android.R.string.cancel)
        }

        // License boxes are set up in both branches.
        setUpCost(cbRoyaltyFree, config.royaltyFree)
        setUpCost(cbRightsManaged, config.rightsManaged)

        val orientations = LinkedHashSet<String>()

        fun setUpOrientation(button: CompoundButton, orientation: String) {
          orientations.add(orientation)
          button.isChecked = getOrientations().isEmpty() || getOrientations().contains(orientation)
          button.setOnCheckedChangeListener { _, isChecked ->
            val selected = getOrientations()
            // An empty selection means all orientations
            if (selected.isEmpty()) selected.addAll(orientations)
            // An empty set means all, so it is expanded before editing. E.g. from empty,
            // unchecking portrait leaves {landscape}; checking it again completes the set, which
            // is stored as empty.
            if (isChecked) selected.add(orientation) else selected.remove(orientation)
            if (selected.containsAll(orientations)) selected.clear()
          }
        }

        setUpOrientation(view.findViewById(R.id.cbPortrait), "portrait")
        setUpOrientation(view.findViewById(R.id.cbLandscape), "landscape")

        // Locked users get read-only filters: every compound button in the scroll view is disabled
        // except the type controls and the paid box.
        if (getCustomizationWorkspace().isEmpty() && !hasUnlockedImages()) {
          for (button in view.findViewById<View>(R.id.sv).allViews.filterIsInstance<CompoundButton>()) {
            if (button.id != R.id.tvType && button.id != R.id.rgType && button.id != R.id.rbPhotos &&
              button.id != R.id.rbIllustrations && button.id != R.id.cbPaid)
              button.isEnabled = false
          }
        }

        builder.setView(view)

        // A failure to show is logged and leaves dialog null; cancellation is rethrown.
        val shownDialog = try {
          builder.show().also { styleDialog(it, null) }
        } catch (t: Throwable) {
          if (t is CancellationException) throw t
          logException(3, t)
          null
        }

        if (shownDialog != null) {
          dialog = shownDialog
          // Clearing the reference makes later dismiss calls from listeners do nothing.
          shownDialog.setOnDismissListener { dialog = null }
          popup.button.ok.set(shownDialog.getButton(DialogInterface.BUTTON_POSITIVE))
        }
      }
      null
    } catch (t: Throwable) {
      if (t is CancellationException) throw t
      logException(6, t)
      t
    }

    // Errors are reported only when a host activity exists; otherwise null is returned as if
    // nothing failed.
    if (error != null) {
      val activity = getHostActivity()
      if (activity != null) {
        contactSupport(activity, exception = error)
        return Unit
      }
    }
    return null
  }

  /**
   * Rebuilds getCollections from the cached collections of each selected provider, keyed by
   * getCollectionKey. It keeps keys that are in paid (null keeps all) and not in disabled, which
   * by default holds the legacy collections from launch data. A non-empty result is persisted.
   */
  fun refreshCollections(
    paid: Collection<String>? = null,
    disabled: Collection<String>? = Dorderio.launchData?.optJSONObject("shutterstock")
      ?.optJSONObject("collections")?.optJSONArray("legacy")?.toString()
      ?.let { fromJson(it, object : TypeToken<Set<String>>() {}, "") }
  ) {
    getCollections().clear()
    for (provider in getProviders()) {
      val availableCollections = Cache.providerCollections
      val collections = availableCollections[provider]
      if (collections != null) {
        collections.mapNotNullTo(getCollections()) { collection ->
          val cacheKey = getCollectionKey(collection)

          cacheKey.takeIf { (paid == null || it in paid) && (disabled == null || it !in disabled) }
        }
      }
    }

    if (getCollections().isNotEmpty())
      writeStringSet(userPrefs(), "prefsKeyLastSearchCollectionsFor_${getSearchKey()}", getCollections())
    else if (paid != null && Cache.providerCollections.isNotEmpty())
      refreshCollections()
  }

  /**
   * The first caller marks a load in progress and launches searchProvidersAndLicenses in the host
   * activity's lifecycle scope; callers arriving while it runs are queued with their callbacks.
   * onProvidersLoaded compares against the roles read at call time and re-parses the marketplace
   * config only when they changed.
   */
  fun refreshRoles(callback: (Boolean) -> Unit) {
    val roles = readStringSet(defaultPrefs(null), "prefsKeyRoles")
    val onProvidersLoaded: () -> Unit = {
      if (readStringSet(defaultPrefs(null), "prefsKeyRoles") != roles) parseMarketplaceConfig()
    }
    val shouldLoad = synchronized(RolesLoadState.pendingCallbacks) {
      if (RolesLoadState.isLoading) {
        RolesLoadState.pendingCallbacks.add(ProvidersCallbacks(onProvidersLoaded, callback))
        false
      } else {
        RolesLoadState.isLoading = true
        true
      }
    }

    if (shouldLoad) {
      getHostActivity()?.let { activity ->
        launchSafely(activity.lifecycleScope) { searchProvidersAndLicenses(onProvidersLoaded, callback) }
      }
    }
  }

  // region LICENSES

  fun Collection<Licenseable>.withLicenses(clazz: Class<*>): List<Any> =
    mutableListOf<Any>().apply {
      // Each media with a cached license list is replaced by the entries of that list that are of
      // clazz, each added once; when the list has none of that class, the media is dropped. Media
      // without a list is added as-is, without the duplicate check.
      for (media in this@withLicenses) {
        val list = Cache.getLicensedMedia()[media.licenseId]

        if (list != null) {
          for (licensed in list.asSequence().filterIsInstance(clazz).map { it as Media })
            if (licensed !in this) add(licensed)
          continue
        }

        add(media)
      }
    }

  // endregion
}
