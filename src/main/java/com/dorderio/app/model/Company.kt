/*
 * Builds a workspace (company) from the server's JSON and answers what that workspace may use:
 * features, licence models and its business parent. The JSON constructor maps each field, falling
 * back on Dorderio.launchData and on Cache for the Shutterstock feature names, the earlier
 * paymentExpired value and cached preview collections. store() runs storeParentConfigs first,
 * which moves each parent's initial config into its own file. It then keeps the company in
 * Cache.companiesById and saves the JSON in prefs. fetchPreviewCollections later reads those files
 * for the business parent, so preview collections come from the cache, the JSON or disk, depending
 * on what was saved before.
 */
package com.dorderio.app.model

import com.dorderio.app.Dorderio
import com.dorderio.app.utilities.AppInfo
import com.dorderio.core.util.ignoreException
import com.dorderio.app.utilities.mapJO
import com.dorderio.app.utilities.toStringList
import com.dorderio.core.base.filesDir
import com.dorderio.core.base.getStringSet
import com.dorderio.core.base.isAndroidNougatOrLater
import com.dorderio.core.base.parseColorOrNull
import com.dorderio.core.base.prefs
import com.dorderio.core.base.putString
import com.dorderio.core.util.contains
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.logException
import com.dorderio.core.util.optStringNull
import com.dorderio.core.util.toUpperCaseUS
import com.dorderio.core.util.tryNullable
import com.dorderio.core.util.withContextCatching
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Represents an entity on the server
 */
data class Company(
    val id: Long,
    val name: String,
    val domain: String,
    val logoUrl: String? = null,
    val accentColor: Int? = null,
    var plan: String? = null,
    val hasAccountManager: Boolean? = false,
    val hasAnimation: Boolean? = true,
    val hasBackgroundRemover: Boolean? = true,
    val hasAiWrite: Boolean? = true,
    val hasPdfImport: Boolean? = true,
    val hasMarketplace: Boolean? = true,
    val hasShutterstock: Boolean? = true,
    val allowsUpselling: Boolean? = false,
    val allowsCustomFormats: Boolean? = true,
    val parentCompanies: List<Company>? = null,
    var mlsSearchTypes: Map<String, String>? = null,
    var mlsTitleFields: List<String>? = null,
    var mlsSubtitleFields: List<String>? = null,
    val customizationTrialExpiryMs: Long? = null,
    val customizationInProgress: Boolean = false,
    val paymentExpired: Boolean = false,
    val deleted: Boolean = false,
    val public: Boolean = false,
    val metadata: JSONObject? = null,
    private var previewCollections: Map<String, TemplateGroup>? = null
) {
    /** The company's id, as callers that hold several ids name it. */
    val companyId: Long get() = id

    /** The workspace is still being set up (its customisation has started and is not done). */
    val inSetup: Boolean get() = customizationInProgress

    /** The company's own order of its formats (format ids, metadata "formats_order"); null when it keeps the default order. */
    val formatsOrder: List<String>? get() = metadata?.optJSONArray("formats_order")?.toStringList()

    /**
     * @param previewCheck If `true` populates [previewCollections] from the cache or the initial config, otherwise leaves it `null`
     */
    constructor(joCompany: JSONObject, individual: Boolean = false, previewCheck: Boolean = false) : this(
        id = joCompany.getLong("id"),
        name = joCompany.getString("name"),
        domain = joCompany.getString("domain"),
        logoUrl = joCompany.optStringNull("logo"),
        accentColor = joCompany.optJSONObject("white_label_configuration")?.optJSONObject("colors")?.optStringNull("highlight")?.parseColorOrNull(),
        plan = joCompany.optStringNull("subscription_plan")?.let { plan ->
            when (plan) {
                "pro_team" -> "business"
                else -> plan
            }
        },
        hasAccountManager = joCompany.optBoolean("has_account_manager"),
        hasAnimation = joCompany.optJSONObject("features")?.optJSONArray("white_label")?.contains("show_animation"),
        hasBackgroundRemover = joCompany.optJSONObject("features")?.optJSONArray("brand_assets")?.contains("background_remover"),
        hasAiWrite = joCompany.optJSONObject("features")?.optJSONArray("extended_editing")?.contains("ai_write"),
        hasPdfImport = joCompany.optJSONObject("features")?.optJSONArray("my_designs")?.contains("create_from_pdf") == true,
        hasMarketplace = joCompany.optJSONObject("features")?.optJSONArray("white_label")?.contains("show_marketplace"),
        hasShutterstock = joCompany.optJSONObject("features")?.optJSONArray(Dorderio.launchData?.optJSONObject("shutterstock")?.optStringNull("feature_name")
            ?: "white_label")?.contains(Dorderio.launchData?.optJSONObject("shutterstock")?.optStringNull("flag_name")
            ?: "show_marketplace"),
        allowsUpselling = joCompany.optJSONObject("features")?.optJSONArray("users")?.contains("allows_user_upselling") == true,
        allowsCustomFormats = joCompany.optJSONObject("features")?.optJSONArray("my_designs")?.contains("create_from_blank") == true,
        parentCompanies = joCompany.optJSONArray("parent_companies")?.let { parentCompanies ->
            parentCompanies.mapJO {
                // Parents get individual passed down. Their preview collections are loaded only if
                // the parent is public, this company is a customisation preview and this company
                // has no account manager.
                Company(it, individual, it.optBoolean("is_public_company") && joCompany.optBoolean("is_customisation_preview") && !joCompany.optBoolean("has_account_manager"))
            }
        },
        mlsSearchTypes = joCompany.optJSONObject("metadata")?.optJSONArray("search_keys")?.let { jaSearchTypes ->
            val map: MutableMap<String, String> = mutableMapOf()

            (0 until jaSearchTypes.length()).mapNotNull { jaSearchTypes.optJSONObject(it) }.forEach { joSearchType ->
                if (joSearchType.has("key") && joSearchType.has("label"))
                    // Entries without both "key" and "label" are skipped, as are non-object
                    // entries. A repeated key keeps the label of its last entry.
                    map[joSearchType.getString("key")] = joSearchType.getString("label")
            }

            // When search_keys is present but has no valid entries, the result is an empty map,
            // not null.
            map
        },
        mlsTitleFields = joCompany.optJSONObject("placeholders_configuration")?.optJSONObject("feed")?.optJSONObject("display_fields")?.optJSONArray("primary")?.let { jaPrimaryFields ->
            jaPrimaryFields.toStringList()
        },
        mlsSubtitleFields = joCompany.optJSONObject("placeholders_configuration")?.optJSONObject("feed")?.optJSONObject("display_fields")?.optJSONArray("secondary")?.let { jaSecondaryFields ->
            jaSecondaryFields.toStringList()
        },
        customizationTrialExpiryMs = if (joCompany.optBoolean("is_customisation_preview")) {
            tryNullable {
                Calendar.getInstance().run {
                    val createdAt = joCompany.optString("created_at").run {
                        if (isAndroidNougatOrLater())
                            this
                        else
                            trim().replace(":", "").trim()
                    }

                    // dateFormat uses the pattern chosen for the running Android version, and the
                    // !! throws if parsing yields null.
                    time = dateFormat.parse(createdAt)!!
                    // preview_period counts minutes. For example, created at 10:00 with a period
                    // of 1440 gives an expiry of 10:00 the next day. A missing period adds 0, so
                    // the expiry equals the creation time.
                    add(Calendar.MINUTE, joCompany.optInt("preview_period"))
                    // Changing the time zone after the time is set keeps the same instant, so
                    // timeInMillis is still epoch milliseconds.
                    timeZone = TimeZone.getTimeZone("UTC")

                    timeInMillis
                }
            }
        } else null,
        customizationInProgress = joCompany.optBoolean("customisation_started"),
        paymentExpired = individual && !joCompany.has("subscription_plan") ||
            (joCompany.optJSONObject("payment_notifications")?.optBoolean("is_past_due") ?: individual) &&
            Cache.companies?.firstOrNull { it.id == joCompany.getLong("id") }?.paymentExpired == true,
        deleted = joCompany.optBoolean("is_deleted"),
        public = joCompany.optBoolean("is_public_company"),
        metadata = joCompany.optJSONObject("metadata"),
        previewCollections = if (!previewCheck) null else Cache.previewCollectionsByCompany[joCompany.getLong("id").toString()] ?: joCompany.optJSONObject("publish_configuration")?.optJSONObject("initial_config")?.let { parseIndustryConfig(it, joCompany.getLong("id")) }
    ) {
        // These are class-body properties, not constructor parameters. They are set only here, so
        // the primary constructor and copy() leave them null.
        permissions = joCompany.optJSONObject("permissions")
        val userFeatures = joCompany.optJSONObject("features")?.optJSONArray("users")
        // Null when features has no "users" array, as opposed to false when the array lacks the
        // entry.
        unlimitedUsers = userFeatures?.contains("unlimited_users")
        allowsFreeProUpgrades = userFeatures?.contains("allows_free_pro_upgrades")
        automationAdmin = joCompany.optJSONObject("permissions")?.optBoolean("is_automation_admin")
    }

    /** Any number of members may join (features "users" lists "unlimited_users"); null when the features were not sent. */
    var unlimitedUsers: Boolean? = null

    /** Members may be upgraded to Pro at no charge (features "users" lists "allows_free_pro_upgrades"); null when not sent. */
    var allowsFreeProUpgrades: Boolean? = null

    /** The user administers the workspace's automations (permissions "is_automation_admin"); null when not sent. */
    var automationAdmin: Boolean? = null

    /** What the user may do in the workspace ("can_rename" ...), as the company's "permissions" give it; null when not sent. */
    var permissions: JSONObject? = null

    /** The workspace holds the right to the licence [model] (see [hasModelAccess]). */
    fun containsRight(model: String): Boolean = hasModelAccess(model)

    /**
     * Works on the business parent, not on this company, so a company without one always gets
     * null. The result is kept in the parent's private previewCollections, so the file is read at
     * most once per parent instance. The work runs on ioDispatcher.
     */
    suspend fun fetchPreviewCollections(): Map<String, TemplateGroup>? = withContextCatching(ioDispatcher) {
        val company = getBusinessParent()

        if (company == null)
            null
        else {
            // If the file is missing, the value stays null and the file is checked again on the
            // next call.
            if (company.previewCollections == null) {
                val configFile = getConfigFile(company.id)

                company.previewCollections = if (configFile.exists())
                    // Parsing a file also fills Cache.previewCollectionsByCompany through parseIndustryConfig.
                    parseIndustryConfig(JSONObject(configFile.readText()), company.id)
                else
                    null
            }

            company.previewCollections
        }
    }

    /**
     * The domain with AppInfo.buildSuffix appended directly, with no separator.
     */
    fun getDomainWithSuffix() = "$domain${AppInfo.buildSuffix}"

    /**
     * A null plan or any plan other than "business" gives null. The constructor already maps
     * "pro_team" to "business". Among the parents, the first public one whose id is not 1 is
     * chosen.
     */
    fun getBusinessParent(): Company? =
        if (hasAccountManager == true || plan != "business")
            null
        else
            parentCompanies?.firstOrNull { it.id != 1L && it.public }

    /** Property form of [getBusinessParent]. */
    val businessParent: Company? @JvmName("businessParentValue") get() = getBusinessParent()

    /**
     * The default roles are read from prefs on every call that omits userRoles.
     */
    fun hasModelAccess(model: String, userRoles: Set<String> = prefs(null).getStringSet("prefsKeyRoles")): Boolean {
        // "subscription" is granted to every company, with no role or plan check.
        if (model == "subscription")
            return true

        // Company id 1, or any model listed under launchData's role_based models, is decided only
        // by the user's roles.
        if (id == 1L || Dorderio.launchData?.optJSONObject("shutterstock")?.optJSONObject("models")?.optJSONArray("role_based")?.contains(model) == true) {
            // Check the user's role
            val role = "ROLE_${model.toUpperCaseUS()}"
            // For example, model "pro" becomes "ROLE_PRO". It needs that role, and the plan must
            // also be null or "pro" (ignoring case). Any other role only needs to be in userRoles.
            return role in userRoles && (role != "ROLE_PRO" || plan == null || plan.equals(model, true))
        }

        // Null when launchData or any step of the path is absent. In that case both branches below
        // yield null and the plan decides.
        val jaCompanyModels = Dorderio.launchData?.optJSONObject("shutterstock")?.optJSONObject("models")?.optJSONArray("company")

        // Check the company's models, falling back to its plan
        return (if (allowsUpselling == true) {
            // With upselling allowed, only the entry at index 1 is compared. For example, with
            // ["basic","pro"] only "pro" matches. A list shorter than two gives null, so the plan
            // decides.
            jaCompanyModels?.optString(1, null)?.let { model == it }
        } else {
            // Null only when the list is absent. The fallback compares the plan with the model
            // ignoring case, and a null plan gives false.
            jaCompanyModels?.contains(model)
        }) ?: plan.equals(model, true)
    }

    /**
     * The order matters. storeParentConfigs removes each parent's initial_config from joCompany,
     * so the copy saved in prefs under the company's id no longer holds those configs; they live
     * only in the config files.
     */
    suspend fun store(joCompany: JSONObject) = withContextCatching(ioDispatcher) {
        storeParentConfigs(joCompany)
        Cache.companiesById?.put(id, this@Company)
        prefs(null).putString("prefsKeyCompanyByIdFor_$id", joCompany.toString())
    }

    companion object {
        /**
         * Nougat and later parse ISO offsets such as "+02:00" or "Z" with XXX. Earlier versions
         * use Z, which takes "+0200".
         */
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss${if (isAndroidNougatOrLater()) "XXX" else "Z"}", Locale.US)

        /**
         * One file per company id in the app's files directory. storeParentConfigs writes it and
         * fetchPreviewCollections reads it.
         */
        fun getConfigFile(companyId: Long) = File(filesDir, "industry_config_$companyId.json")

        /**
         * Returns null when "previews" or "all_campaigns" is absent. Otherwise it returns a map,
         * possibly empty, that keeps the key order in which the collections were read.
         */
        private fun parseIndustryConfig(joPreviews: JSONObject, companyId: Long): Map<String, TemplateGroup>? =
            joPreviews.optJSONObject("previews")?.let { jo ->
                jo.optJSONObject("all_campaigns")?.let { joAllCampaigns ->
                    LinkedHashMap<String, TemplateGroup>().apply {
                        for (collectionName in joAllCampaigns.keys()) {
                            ignoreException(6) {
                                val joPreviewCollection = joAllCampaigns.getJSONObject(collectionName)
                                // Each template needs id, thumbnail and format_size with width and
                                // height. A missing field throws inside the surrounding
                                // ignoreException block.
                                val previewTemplates = joPreviewCollection.getJSONArray("templates").mapJO { joTemplate ->
                                    val joFormatSize = joTemplate.getJSONObject("format_size")

                                    PreviewTemplate(
                                        joTemplate.getLong("id"),
                                        joTemplate.getString("thumbnail"),
                                        Size(
                                            joFormatSize.getDouble("width"),
                                            joFormatSize.getDouble("height")
                                        )
                                    )
                                }

                                val formatsObject = joPreviewCollection.getJSONObject("formats")

                                val formats = formatsObject.keys().asSequence().map { formatId ->
                                    LayoutFormat().apply {
                                        // Round-tripping through Long normalises the id, so "007"
                                        // becomes "7". A non-numeric key throws
                                        // NumberFormatException.
                                        id = formatId.toLong().toString()
                                        title = formatsObject.getString(formatId)
                                    }
                                }.toList()

                                // Keyed by the collection's name from all_campaigns, holding its
                                // templates and its formats.
                                put(collectionName, TemplateGroup(previewTemplates, formats))
                            }
                        }

                        // The map is cached even when empty, keyed by the id as a string. The
                        // constructor looks it up with that same key.
                        Cache.previewCollectionsByCompany[companyId.toString()] = this
                    }
                }
            }

        /**
         * Walks parent_companies recursively. Entries that are not objects are skipped, and
         * parents with id 1 are neither stored nor descended into.
         */
        private fun storeParentConfigs(joCompany: JSONObject) {
            joCompany.optJSONArray("parent_companies")?.let { jaParents ->
                val companies = (0 until jaParents.length()).mapNotNull { jaParents.optJSONObject(it) }

                for (parent in companies) {
                    val companyId = parent.getLong("id")

                    if (companyId != 1L) {
                        // Store the initial config

                        parent.optJSONObject("publish_configuration")?.optJSONObject("initial_config")?.let { jo ->
                            try {
                                getConfigFile(companyId).writeText(jo.toString())
                                // The config is removed only after the write succeeded. If the
                                // write throws, initial_config stays in the JSON saved to prefs.
                                parent.getJSONObject("publish_configuration").remove("initial_config")
                            } catch (e: Throwable) {
                                // Cancellation is rethrown so the calling coroutine can stop. Any
                                // other error is logged and the remaining parents are still
                                // processed.
                                if (e is CancellationException)
                                    throw e

                                logException(6, e)
                            }
                        }

                        // Handles the parent's own parents, so grandparents' configs are stored
                        // the same way.
                        storeParentConfigs(parent)
                    }
                }
            }
        }
    }
}
