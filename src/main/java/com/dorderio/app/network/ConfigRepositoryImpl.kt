/*
 * Keeps the app's remote launch config and spreads its settings across the app. fetchConfig
 * fetches it through ApiClient behind a mutex, unless a fetch happened within
 * properties.minFetchInterval and a local copy exists. setConfig stores the result in memory and
 * in Dorderio.launchData, copies many fields into preferences in one batched edit, and writes the
 * JSON to configFile in the background. fetchLocal looks in memory first, then configFile, then a
 * config held under "prefsKeyConfig". withConfig and isOldConfig judge freshness by the cache
 * file's last-update time.
 */
package com.dorderio.app.network

import android.content.SharedPreferences

import androidx.compose.runtime.internal.StabilityInferred
import androidx.core.content.edit

import com.dorderio.app.Dorderio
import com.dorderio.app.model.Cache
import com.dorderio.app.model.LimitedOffer
import com.dorderio.app.network.model.CacheFile
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.appName
import com.dorderio.app.utilities.flavour
import com.dorderio.app.utilities.hasMicroAppFlavor
import com.dorderio.app.utilities.isBackgroundRemoverFlavor
import com.dorderio.app.utilities.isDorderioFlavor
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.utilities.isPresentationsUnlocked
import com.dorderio.app.utilities.isVideoFlavor
import com.dorderio.app.utilities.mapObjectsTo
import com.dorderio.core.base.getPrefs
import com.dorderio.core.base.getString
import com.dorderio.core.base.prefsEditor
import com.dorderio.core.base.putDouble
import com.dorderio.core.base.putJson
import com.dorderio.core.base.putString
import com.dorderio.core.base.remove
import com.dorderio.core.util.fromJsonOrNull
import com.dorderio.core.util.jsonArrayContains
import com.dorderio.core.util.launchCatching
import com.dorderio.core.util.nameLowercase
import com.dorderio.core.util.optStringNull
import com.dorderio.core.util.withContextOrNull
import com.google.gson.reflect.TypeToken
import com.dorderio.app.coroutines.CoroutineDispatchers as AppDispatchers

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import org.json.JSONObject

@StabilityInferred(parameters = 0)
class ConfigRepositoryImpl(
    private val configFile: CacheFile,
    private val api: ApiClient,
    private val dispatchers: AppDispatchers,
    private val properties: ConfigProperties,
    private val prefs: SharedPreferences,
) : ConfigRepository {

    /**
     * In-memory copy shared by setConfig and fetchLocal; while it is non-null, fetchLocal returns
     * it without reading the file.
     */
    private var config: JSONObject? = null
    /**
     * Epoch millis of the last network fetch; it starts at 0, so on the first call the elapsed
     * time in fetchConfig is the whole current epoch time.
     */
    private var lastFetchTime = 0L
    /**
     * SupervisorJob keeps one failed background cache write from cancelling the scope for later
     * writes.
     */
    private val scope = CoroutineScope(dispatchers.io + SupervisorJob())
    /**
     * Serialises fetchConfig; a caller that waits behind a completed fetch sees the new
     * lastFetchTime and can be served locally.
     */
    private val mutex = Mutex()

    /**
     * Callers pass either a network result or the config held in preferences; a null config only
     * clears memory and launchData, and the preference block is skipped.
     */
    private fun setConfig(config: JSONObject?) {
        this.config = config
        Dorderio.launchData = config
        config?.let {
            // Every put here is batched in one editor and committed by the apply at the end of the
            // block; the scheduler scope keys instead go through getPrefs(null).
            with(prefsEditor()) {
                val emailBlacklist = it.optJSONObject("blacklist_emails")

                // If "android" is true but the provider array is missing, the stored list and
                // Dorderio.emailBlacklist are both left as they were.
                if (emailBlacklist != null && emailBlacklist.optBoolean("android")) {
                    it.optJSONArray("temporary_email_providers")?.let { temporaryEmailProviders ->
                        putString("prefsKeyEmailBlacklist", temporaryEmailProviders.toString())
                        Dorderio.emailBlacklist = null
                    }
                } else {
                    remove("prefsKeyEmailBlacklist")
                    Dorderio.emailBlacklist = null
                }

                // This mutates the same object already held in config and launchData, so neither
                // they nor the cache file keep the provider list.
                it.remove("temporary_email_providers")

                if (it.has("s3_key"))
                    putString("s3_key", it.getString("s3_key"))

                // optBoolean yields false when a key is missing, so absent flags overwrite earlier
                // true values.
                putBoolean("cautious", it.optBoolean("cautious"))
                putBoolean("font_cautious", it.optBoolean("font_cautious"))

                // Each ping key is written only when present, so older stored values survive a
                // config that omits them.
                it.optJSONObject("ping")?.let { ping ->
                    if (ping.has("external_ping"))
                        putString("prefsKeyExternalPingUrl", ping.getString("external_ping"))

                    if (ping.has("internal_ping"))
                        putString("prefsKeyInternalPingUrl", ping.getString("internal_ping"))

                    if (ping.has("s3_resolver"))
                        putString("prefsKeyS3PingResolver", ping.getString("s3_resolver"))

                    if (ping.has("s3_pdf_ttl"))
                        putLong("prefsKeyS3PdfTtl", ping.getLong("s3_pdf_ttl"))
                }

                // free_imports defaults to true inside a "pdf" object, but the result is false
                // when "pdf" is missing; enableCredits below reads it.
                val freePdfImports = it.optJSONObject("pdf")?.let { pdf ->
                    pdf.optBoolean("free_imports", true).also { freePdfImports ->
                        putBoolean("prefsKeyFreePdfImports", freePdfImports)
                        // Stored inverted: when the key is absent, downloads require a
                        // subscription, so free downloads are false.
                        putBoolean("prefsKeyFreePdfDownloads", !pdf.optBoolean("downloads_require_subscription", true))
                        putString("prefsKeyPspdfKitKey", pdf.optStringNull("pspdfkit_key"))
                    }
                } ?: false

                it.optJSONObject("ads")?.let { ads ->
                    putBoolean("prefsKeyProjectsAdsEnabled", ads.optBoolean("projects_own_ads_enabled", true))
                    // -1 is the "not given" sentinel; only values of 0 or more replace the stored
                    // interval.
                    ads.optInt("projects_ad_row_interval", -1).takeIf { i -> i > -1 }?.let { i ->
                        putInt("prefsKeyProjectsAdRowInterval", i)
                    }
                    putBoolean("prefsKeyTemplatesAdsEnabled", ads.optBoolean("templates_own_ads_enabled", true))
                    ads.optInt("templates_ad_row_interval", -1).takeIf { i -> i > -1 }?.let { i ->
                        putInt("prefsKeyTemplatesAdRowInterval", i)
                    }
                }

                // A missing app key enables scheduling for every supported app except PINTEREST,
                // which defaults to off.
                it.optJSONObject("scheduler")?.let { scheduler ->
                    for (app in App.values().filter { it.isSchedulingSupported() }) {
                        putBoolean("prefsKeySchedulingEnabledTo_${app.name}", scheduler.optBoolean(app.nameLowercase, app != App.PINTEREST))

                        val key = "${app.nameLowercase}_scope"
                        if (scheduler.has(key))
                            // A scope missing from the config removes the stored one, so a stale
                            // scope cannot outlive the config.
                            getPrefs(null).putString("prefsKeySignInScopeFor_${app.name}", scheduler.getString(key))
                        else
                            getPrefs(null).remove("prefsKeySignInScopeFor_${app.name}")
                    }
                }

                // The license URL is only overwritten when present; enabled defaults to true and
                // the modified time defaults to 0.
                it.optJSONObject("shutterstock")?.let { shutterstock ->
                    val licenseUrl = shutterstock.optStringNull("license_url")

                    putBoolean("prefsKeyShutterstockEnabled", shutterstock.optBoolean("enabled", true))
                    putLong("prefsKeyShutterstockLicenseLastUpdated", shutterstock.optLong("license_modified_at"))

                    if (licenseUrl != null)
                        putString("prefsKeyShutterstockLicenseUrl", licenseUrl)
                }

                it.optJSONObject("images")?.let { images ->
                    if (images.has("default_search_queries"))
                        putString("prefsKeyDefaultImageSearchQueries", images.getJSONArray("default_search_queries").toString())

                    if (images.has("default_element_search_queries"))
                        putString("prefsKeyDefaultElementSearchQueries", images.getJSONArray("default_element_search_queries").toString())
                }

                it.optJSONObject("constants")?.let { constants ->
                    putInt("prefsKeyStickersAndIcons", constants.optInt("icondexia_available_icons", 70_000))
                }

                // The array is re-parsed as a Set; if parsing fails, the previous language set
                // stays stored.
                it.optJSONArray("languages")?.let { languages ->
                    languages.toString().fromJsonOrNull<Set<String>>()?.let {
                        putStringSet("prefsKeySupportedLanguages", it)
                    }
                }

                it.optJSONObject("pricing")?.let { pricing ->
                    if (pricing.optJSONArray("replace_monthly_with_weekly_subscription")?.jsonArrayContains(if (hasMicroAppFlavor()) flavour else appName) == true)
                        putBoolean("replaceMonthlyWithWeeklySubscription", true)
                    else
                        remove("replaceMonthlyWithWeeklySubscription")

                    if (pricing.optJSONArray("replace_initial_annual_with_monthly")?.jsonArrayContains(if (hasMicroAppFlavor()) flavour else appName) == true)
                        putBoolean("replaceInitialAnnualWithMonthlySubscription", true)
                    else
                        remove("replaceInitialAnnualWithMonthlySubscription")

                    if (pricing.optJSONArray("replace_initial_annual_with_weekly")?.jsonArrayContains(if (hasMicroAppFlavor()) flavour else appName) == true)
                        putBoolean("replaceInitialAnnualWithWeeklySubscription", true)
                    else
                        remove("replaceInitialAnnualWithWeeklySubscription")

                    if (pricing.optJSONArray("preselect_alternative_billing_period")?.jsonArrayContains(if (hasMicroAppFlavor()) flavour else appName) == true)
                        putBoolean("preselectAlternativeBillingPeriod", true)
                    else
                        remove("preselectAlternativeBillingPeriod")

                    // Each price falls back to the built-in default when the server omits it.
                    putDouble("weeklySubscriptionPrice", pricing.optDouble("weekly_pro_plus", 4.95))
                    putDouble("monthlySubscriptionPrice", pricing.optDouble("monthly_pro_plus", 12.95))
                    putDouble("annualSubscriptionPrice", pricing.optDouble("annual_pro_plus", 89.95))
                    putDouble("monthlyDiscountSubscriptionPrice", pricing.optDouble("monthly_pro_plus_discount", 6.45))
                    putDouble("annualDiscountSubscriptionPrice", pricing.optDouble("annual_pro_plus_discount", 44.95))

                    // Business prices are stored only for the Dorderio build that is not a micro
                    // app.
                    if (isDorderioFlavor() && !hasMicroAppFlavor()) {
                        putDouble("monthlyBusinessSubscriptionPrice", pricing.optDouble("monthly_business", 14.99))
                        putDouble("annualBusinessSubscriptionPrice", pricing.optDouble("annual_business", 149.99))
                    }

                    // The order of checks matters. The PDF, video and background-remover flavours
                    // win over the Dorderio checks, and a micro app is checked before plain
                    // Dorderio. For example, the PDF flavour reads "annual_pro_plus_trial_pdf".
                    val maaToken = when {
                        isPdfFlavor() -> "_pdf"
                        isVideoFlavor() -> "_video"
                        isBackgroundRemoverFlavor() -> "_br"
                        hasMicroAppFlavor() && isDorderioFlavor() -> "_micro"
                        isDorderioFlavor() -> "_dorderio"
                        else -> ""
                    }

                    // For example, the video flavour reads "monthly_pro_plus_trial_video",
                    // defaulting to 0 days; annual defaults to 3, and the _stripe fallbacks
                    // default to 0, 0 and 7.
                    putInt("weeklyFreeTrial", pricing.optInt("weekly_pro_plus_trial$maaToken", 0))
                    putInt("monthlyFreeTrial", pricing.optInt("monthly_pro_plus_trial$maaToken", 0))
                    putInt("annualFreeTrial", pricing.optInt("annual_pro_plus_trial$maaToken", 3))
                    putInt("weeklyFreeTrialFallback", pricing.optInt("weekly_pro_plus_trial_stripe", 0))
                    putInt("monthlyFreeTrialFallback", pricing.optInt("monthly_pro_plus_trial_stripe", 0))
                    putInt("annualFreeTrialFallback", pricing.optInt("annual_pro_plus_trial_stripe", 7))

                    putInt("smallCreditPackAmount", pricing.optInt("credit_pack_1_size", 5))
                    putInt("mediumCreditPackAmount", pricing.optInt("credit_pack_2_size", 10))
                    putInt("largeCreditPackAmount", pricing.optInt("credit_pack_3_size", 30))

                    // Example: enable_credits true with presentations unlocked and no "pdf" object
                    // gives freePdfImports false, so credits are enabled.
                    val enableCredits = pricing.optBoolean("enable_credits") &&
                            (!isPresentationsUnlocked() || !freePdfImports)

                    putBoolean("prefsKeyEnableCredits", enableCredits)

                    // With credits enabled this gives "upgradeScrollable-upgrade-credits", used
                    // when an offer has no "types" of its own.
                    val limitedOfferTypes = "upgradeScrollable-upgrade${if (enableCredits) "-credits" else ""}"

                    // The offer is looked up per build key; a "types" of "none" or a missing entry
                    // stores null, and the retention offer carries a duration of 0.
                    putJson("limitedRetentionOffer", pricing.optJSONObject("limited_retention_offer")?.let {
                        it.optJSONObject(if (hasMicroAppFlavor()) flavour else appName)?.let { propertiesObject ->
                            val types = propertiesObject.optStringNull("types") ?: limitedOfferTypes

                            if (types != "none") {
                                LimitedOffer(
                                    types,
                                    propertiesObject.optStringNull("period") ?: "annual",
                                    0L
                                )
                            } else null
                        }
                    }, null)

                    putJson("limitedOfferRepeatIntervals", pricing.optJSONArray("limited_offer_repeat_intervals")?.mapObjectsTo(ArrayList<LimitedOffer?>()) {
                        // Without any explicit duration an interval lasts one day
                        val durationMillis = when {
                            // Any one unit key switches to summing all units, with missing ones
                            // read as 0: {"h":2,"m":30} gives 9,000,000 ms, and {"s":0} gives 0.
                            it.has("s") || it.has("m") || it.has("h") || it.has("d") -> (
                                    TimeUnit.SECONDS.toMillis(it.optLong("s"))
                                    + TimeUnit.MINUTES.toMillis(it.optLong("m"))
                                    + TimeUnit.HOURS.toMillis(it.optLong("h"))
                                    + TimeUnit.DAYS.toMillis(it.optLong("d"))
                            )
                            else -> TimeUnit.DAYS.toMillis(1)
                        }

                        val types = it.optStringNull("types") ?: limitedOfferTypes

                        // A "none" entry becomes a null element rather than being dropped, so list
                        // positions are preserved; a missing array stores an empty list.
                        if (types != "none") {
                            LimitedOffer(
                                types,
                                it.optStringNull("period") ?: "annual",
                                durationMillis
                            )
                        } else
                            null
                    } ?: emptyList<LimitedOffer?>(), object : TypeToken<List<LimitedOffer?>>() {})
                }

                // apply commits the batch asynchronously, so readers right after setConfig may not
                // yet see the new values.
                apply()
            }
        }

        // The write runs after the provider list was stripped, so the cache file holds the
        // stripped JSON.
        scope.launchCatching(block = { configFile.write(config.toString()) })
    }

    // A null result from the fetch is reported with status 999
    override suspend fun fetchConfig(ignore403: Boolean): Pair<JSONObject?, Int> =
        withContextOrNull(dispatchers.io) {
            // Concurrent callers queue here, so only one network request is in flight at a time.
            mutex.withLock {
                // Within the interval a local config is returned as status 200; if none exists,
                // control falls through to the network.
                if (System.currentTimeMillis() - lastFetchTime < properties.minFetchInterval)
                    fetchLocal()?.let { return@withLock Pair(it, 200) }

                // lastFetchTime is updated before setConfig, and a null value still reaches
                // setConfig and is returned with status 200.
                api.getAppDefaultConfig(ignore403).value.also {
                    lastFetchTime = System.currentTimeMillis()
                    setConfig(it as JSONObject?)
                } to 200
            }
        } ?: Pair(null, 999)

    /**
     * True when the cache file is older than properties.oldConfigAge, measured from its
     * last-update time.
     */
    override suspend fun isOldConfig(): Boolean = withContext(dispatchers.io) {
        System.currentTimeMillis() - configFile.lastUpdated() > properties.oldConfigAge
    }

    /**
     * A cache file younger than maxConfigAge counts as ready without any fetch; otherwise success
     * means the fetch returned a non-null config.
     */
    override suspend fun withConfig(maxConfigAge: Long, ignore403: Boolean): Boolean = withContextOrNull(dispatchers.io) {
        val elapsed = System.currentTimeMillis() - configFile.lastUpdated()

        if (elapsed < maxConfigAge)
            return@withContextOrNull true

        fetchConfig(ignore403).first != null
    } ?: false

    /**
     * Returns the first config found in memory, configFile or preferences, caching what it loads.
     */
    override suspend fun fetchLocal(): JSONObject? = withContext(dispatchers.io) {
        config?.let { return@withContext it }

        val config = configFile.read().let {
            // A null or empty file yields null without deleting the file or touching memory.
            if (!it.isNullOrEmpty())
                try {
                    JSONObject(it)
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    // A parse failure yields null, which deletes the file and also resets config
                    // and Dorderio.launchData to null.
                    null
                }.also { parsed ->
                    // An unreadable cache file is discarded
                    if (parsed == null) configFile.delete()
                }.also { this@ConfigRepositoryImpl.config = it; Dorderio.launchData = it }
            else null
        }

        // Falls back to a config that was stored in preferences
        config ?: runCatching {
            // The preference copy is removed only after it parses; setConfig then writes it to
            // configFile, so later reads find it there. Invalid JSON leaves the entry in place and
            // returns null.
            if (prefs.contains("prefsKeyConfig")) {
                JSONObject(prefs.getString("prefsKeyConfig")).also {
                    prefs.edit { remove("prefsKeyConfig") }
                    setConfig(it)
                }
            } else null
        }.getOrNull()
    }

}
