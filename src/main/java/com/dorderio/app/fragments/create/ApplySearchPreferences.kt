/*
 * Rebuilds a search's selected providers and costs from launch data, unless the stored state still
 * matches, and then saves the result. The stored roles and stored config JSON are compared with
 * userRoles and with the launch data's shutterstock object. Only on a mismatch is the provider
 * selection cleared and refilled, either from the object createConfig builds or from defaults.
 * Collections are then applied, and providers, costs, roles and config are written back under keys
 * suffixed with the search key.
 */
package com.dorderio.app.fragments.create

import com.dorderio.app.Dorderio
import com.dorderio.app.utilities.getUserPreferences
import com.dorderio.app.utilities.hasCompaniesOrBusinessRole
import com.dorderio.app.utilities.showContactErrorDialog
import com.dorderio.core.base.prefsGetBoolean
import com.dorderio.core.base.prefsGetList
import com.dorderio.core.base.prefsWriteList
import com.dorderio.core.base.prefsWriteString
import com.dorderio.core.util.logException
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal class ApplySearchPreferences(private val options: SearchOptions, private val userRoles: Set<String>) : () -> Unit {
    override fun invoke() {
        val currentProviders = options.getAvailableProviders()
        // True when the roles stored for this search differ from userRoles; this alone forces a
        // rebuild, and only then are the roles rewritten.
        val shouldUpdateUserRoles = getUserPreferences().prefsGetList("prefsKeyLastSearchRolesFor_${options.getSearchKey()}") != userRoles
        // With nothing stored, the default gives an empty object, so each section lookup below
        // yields null.
        val config = JSONObject(getUserPreferences().getString("prefsKeyLastSearchConfigFor_${options.getSearchKey()}", "{}")!!)
        // Null when launch data is missing or lacks this object.
        val shutterstockConfig = Dorderio.launchData?.optJSONObject("shutterstock")
        // Keeps the current selection only when all of these hold: roles are unchanged; the
        // selection is non-empty, or empty is allowed by the keep-empty flag; every selected
        // provider is still available; and the providers, collections and models sections
        // serialize the same in the stored and launch configs. Example: roles match and the
        // selection is {a}, but a is missing from currentProviders, so this is false and the
        // selection is rebuilt.
        val ignoreConfig = !shouldUpdateUserRoles && run {
            (options.getProviders().isNotEmpty() ||
                    getUserPreferences().prefsGetBoolean("userPrefsKeyKeepEmptyProvidersFor_${options.getSearchKey()}")) &&
                    (options.getProviders().isEmpty() || options.getProviders().all { currentProviders.containsKey(it) })
        } && config.optJSONObject("providers")?.toString() == shutterstockConfig?.optJSONObject("providers")?.toString() &&
                config.optJSONObject("collections")?.toString() == shutterstockConfig?.optJSONObject("collections")?.toString() &&
                config.optJSONObject("models")?.toString() == shutterstockConfig?.optJSONObject("models")?.toString()

        if (!ignoreConfig) {
            try {
                // The selection is cleared and refilled in place; the block's value is the list of
                // collections to apply, or null.
                val legacyCollections = options.getProviders().run {
                    clear()
                    // A null result sends control to the default-provider branch.
                    val shutterstockLegacyModels = options.createConfig(currentProviders, shutterstockConfig)
                    if (shutterstockLegacyModels != null) {
                        val defaultProviders = shutterstockLegacyModels.defaultProviders
                        val allFreeModels = shutterstockLegacyModels.allFreeModels
                        val allPaidModels = shutterstockLegacyModels.allPaidModels
                        val allSubscriptionModels = shutterstockLegacyModels.allSubscriptionModels
                        val allUpsellModels = shutterstockLegacyModels.allUpsellModels
                        val freeConfig = shutterstockLegacyModels.freeConfig
                        val paidConfig = shutterstockLegacyModels.paidConfig
                        val subscriptionConfig = shutterstockLegacyModels.subscriptionConfig
                        val upSellConfig = shutterstockLegacyModels.upSellConfig
                        addAll(defaultProviders)

                        // Costs start as the free plus subscription models only.
                        options.setCosts((allFreeModels + allSubscriptionModels).toMutableSet())

                        if (options.getCosts().isNotEmpty()) {
                            // A tier's config joins only if its models overlap the costs. Example:
                            // free {f}, subscription {s} and paid {p} give the free and
                            // subscription configs, with paid empty.
                            val freeConfigIfSelected = if (!allFreeModels.intersect(options.getCosts()).isEmpty()) freeConfig else emptyList()
                            val paidConfigIfSelected = if (!allPaidModels.intersect(options.getCosts()).isEmpty()) paidConfig else emptyList()
                            val subscriptionConfigIfSelected = if (!allSubscriptionModels.intersect(options.getCosts()).isEmpty()) subscriptionConfig else emptyList()
                            val upsellConfigIfSelected = if (!allUpsellModels.intersect(options.getCosts()).isEmpty()) upSellConfig else emptyList()
                            freeConfigIfSelected + paidConfigIfSelected + subscriptionConfigIfSelected + upsellConfigIfSelected
                        } else null
                    } else {
                        val defaultProviders = options.getDefaultProviders()

                        // Keeps the keys of getProvidersOrDefault() that are also defaults, in
                        // that map's order.
                        options.getProvidersOrDefault().keys.filterTo(this) { defaultProviders.contains(it) }

                        if (isEmpty())
                            // first() throws if no provider is available; the catch below reports
                            // it.
                            add(currentProviders.keys.first())

                        // Users with a company or business role get only free; others also get
                        // pro.
                        options.setCosts(
                            if (hasCompaniesOrBusinessRole()) mutableSetOf("free")
                            else mutableSetOf("free", "pro")
                        )

                        null
                    }
                }
                // Receives null from the fallback branch, or when no costs were chosen.
                options.applyLegacyCollections(legacyCollections)

                getUserPreferences().prefsWriteList(
                    "prefsKeyLastSearchProvidersFor_${options.getSearchKey()}",
                    options.getProviders()
                )
                getUserPreferences().prefsWriteList(
                    "prefsKeyLastSearchCostsFor_${options.getSearchKey()}",
                    options.getCosts()
                )
                if (shouldUpdateUserRoles)
                    getUserPreferences().prefsWriteList(
                        "prefsKeyLastSearchRolesFor_${options.getSearchKey()}",
                        userRoles
                    )
                // Without launch config the old stored config stays, so the next comparison still
                // uses it.
                if (shutterstockConfig != null)
                    getUserPreferences().prefsWriteString(
                        "prefsKeyLastSearchConfigFor_${options.getSearchKey()}",
                        shutterstockConfig.toString()
                    )
            } catch (throwable: Throwable) {
                // Cancellation is rethrown so cancelled coroutines are not reported; other
                // failures are logged, and the dialog shows only if a host activity exists.
                if (throwable is CancellationException)
                    throw throwable
                logException(6, throwable)
                options.getHostActivity()?.showContactErrorDialog(throwable = throwable)
            }
        }
    }
}
