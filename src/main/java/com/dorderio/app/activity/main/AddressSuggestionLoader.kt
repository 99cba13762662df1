/*
 * Fetches address autocomplete suggestions for one query and shows them in the activity's
 * etAddress dropdown. Invoking it builds a suggest.json URL from the encoded query, a proximity
 * point taken from activity.location and the app language. It sends the request through
 * FirestarterK on the activity's lifecycleScope against ServerConfig.geocoderUrl. The callback
 * acts only if etAddress still holds the same trimmed query. It then switches to full address
 * entry on an error status, shows a search error when no suggestions array came back, or parses,
 * caches and displays the suggestions. activity.location is written here when empty and reused by
 * later calls.
 */
package com.dorderio.app.activity.main

import android.view.View
import androidx.core.view.marginEnd
import androidx.lifecycle.lifecycleScope
import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.app.ServerConfig
import com.dorderio.app.model.AddressSuggestion
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Country
import com.dorderio.app.model.CountryCenterListParser
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.getAppLocale
import com.dorderio.app.utilities.mapJsonArrayTo
import com.dorderio.app.utilities.showSearchError
import com.dorderio.core.util.AsyncContext
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.fromJsonOrNull
import com.dorderio.core.util.trimmedText
import com.dorderio.core.util.optStringNull
import com.dorderio.core.util.readStreamText
import com.dorderio.core.util.setVisibilityWithTint
import com.dorderio.core.view.AutoCompleteEditText
import com.dorderio.core.view.Button
import com.dorderio.core.view.SuggestionAdapter
import com.dorderio.core.view.TextInputEditText
import com.google.android.gms.maps.model.LatLng
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * query is the raw text: it is sent encoded, compared with the field and used in the cache key.
 */
class AddressSuggestionLoader(val query: String, val activity: OrderPrintAddressActivity, val countryCode: String) {

    /**
     * Must be called from a coroutine; CancellationException is rethrown wherever this code
     * catches Throwable, so cancellation is never swallowed.
     */
    suspend operator fun invoke(asyncContext: AsyncContext<OrderPrintAddressActivity>) {
        // The query is URL-encoded as UTF-8, so a space becomes "+" and "&" becomes "%26" and
        // cannot break the parameter list.
        val url = StringBuilder(@Suppress("SpellCheckingInspection") "suggest.json?apiKey=YOUR_HERE_API_KEY&query=" +
                URLEncoder.encode(query, "utf-8"))

        with(activity) {
            // A proximity point is looked up only when the activity has none yet; once set, it is
            // kept for later queries.
            if (location == null)  {
                // Any read or parse failure leaves countries null, and so does a released
                // activity, since weakRef gives null and the asset is never opened; the fallback
                // below then applies.
                val countries = try {
                    asyncContext.weakRef.get()?.assets?.open("country_center_locations.json")?.let { asset ->
                        fromJsonOrNull<List<Country>>(readStreamText(asset), CountryCenterListParser(), "")
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    null
                }

                // The first entry whose countryCode equals this loader's countryCode supplies the
                // point; with no match, location stays null.
                countries?.firstOrNull { it.countryCode == countryCode }?.let { country ->
                    location = LatLng(country.latitude, country.longitude)
                }

                if (location == null) {
                    // The missing center is logged before the fallback, so unknown country codes
                    // show up in logs.
                    Logger2.log(Exception("Unable to get center of country $countryCode"))

                    // Use the center of the United States
                    location = LatLng(37.09024, -95.712891)
                }
            }

            // Appended as prox=lat,lon, e.g. "prox=37.09024,-95.712891" for the fallback point; an
            // earlier location is reused unchanged.
            url.append("&prox=${location!!.latitude},${location!!.longitude}")
            @Suppress("SpellCheckingInspection")
            url.append("&language=${getAppLocale().language}")
        }

        // If the activity is already gone, no request is sent.
        asyncContext.weakRef.get()?.let { current ->
            FirestarterK<JSONObject>(current.lifecycleScope, url.toString(), env = ServerConfig.geocoderUrl) { response ->
                with(activity.findViewById<AutoCompleteEditText>(ViewIds.etAddress)) {
                    // Replies for a query the user has since changed are ignored, e.g. a reply for
                    // "12 Ma" after the field reads "12 Mai", so older results never replace the
                    // current text's.
                    if (query == trimmedText) {
                        // Hides the autocomplete progress view; the end padding set next is start
                        // padding + bEnterFullAddress width + its end margin, e.g. 16 + 120 + 8 =
                        // 144 px.
                        setVisibilityWithTint(View.GONE, activity.findViewById<View>(ViewIds.progressAutocomplete))
                        // Leave room for the full address button at the end of the field
                        setPaddingRelative(
                            paddingStart,
                            paddingTop,
                            paddingStart + activity.findViewById<Button>(ViewIds.bEnterFullAddress).width +
                                    activity.findViewById<Button>(ViewIds.bEnterFullAddress).marginEnd,
                            paddingBottom
                        )

                        // Inside this block, this is the suggestions array; it is null when
                        // response.json is null or has no suggestions array.
                        with<org.json.JSONArray?, Unit>(response.json?.optJSONArray("suggestions")) {
                            // A fresh read through the weak reference, which may be null if the
                            // activity has been released.
                            val currentActivity = asyncContext()
                            // The status is checked before the array, so any status in the
                            // inclusive range 400..503 takes the fallback even with a body: 429
                            // and 503 do, while 504 goes on to the array checks.
                            if (response.code in 400..503)
                                (Exception("Here API autocomplete ${response.code}")).let { ex ->
                                    Logger2.log(ex)

                                    activity.findViewById<TextInputEditText>(ViewIds.etAddressLine1).setText(query)
                                    activity.enterFullAddress("autocomplete_${response.code}", true)
                                    activity.findViewById<TextInputEditText>(ViewIds.etAddressLine1).requestFocus()
                                }
                            else if (this == null)
                                // Called even when currentActivity is null, which the nullable
                                // receiver allows.
                                currentActivity.showSearchError()
                            else if (currentActivity != null)
                                // Reached only with a live activity; with none, a returned array
                                // is dropped.
                                try {
                                    val suggestions = ArrayList<AddressSuggestion>()
                                    mapJsonArrayTo(this, suggestions) { j ->
                                        try {
                                            // optJSONObject gives null when "address" is absent,
                                            // which leaves every address part null; getString
                                            // throws for a missing locationId or label, sending
                                            // that entry to the catch below.
                                            val address = j.optJSONObject("address")
                                            AddressSuggestion(
                                                locationId = j.getString("locationId"),
                                                label = j.getString("label"),
                                                country = address?.optStringNull("country", null),
                                                state = address?.optStringNull("state", null),
                                                county = address?.optStringNull("county", null),
                                                postalCode = address?.optStringNull("postalCode", null),
                                                city = address?.optStringNull("city", null),
                                                district = address?.optStringNull("district", null),
                                                street = address?.optStringNull("street", null),
                                                houseNumber = address?.optStringNull("houseNumber", null)
                                            )
                                        } catch (e: CancellationException) {
                                            throw e
                                        } catch (e: Throwable) {
                                            // The bad entry is logged and the lambda yields null
                                            // for it.
                                            Logger2.log(Exception("Unable to parse address $j", e))
                                            null
                                        }
                                    }
                                    // The same list instance is stored on the activity, put in the
                                    // cache and handed to the adapter.
                                    currentActivity.addressSuggestions = suggestions

                                    // The key joins app language, country code and raw query, e.g.
                                    // "en_US_12 Main", so a change of language or country does not
                                    // reuse old results.
                                    Cache.addressSuggestionsCache.put("${getAppLocale().language}_${countryCode}_$query", currentActivity.addressSuggestions!!)

                                    currentActivity.findViewById<AutoCompleteEditText>(ViewIds.etAddress)
                                        .setAdapter(SuggestionAdapter(currentActivity, query, currentActivity.addressSuggestions!!))
                                    currentActivity.findViewById<AutoCompleteEditText>(ViewIds.etAddress).showDropDown()
                                } catch (e: Throwable) {
                                    // Apart from cancellation, a failure while building or showing
                                    // the list is only logged; the user sees no error.
                                    if (e is CancellationException) throw e
                                    Logger2.logWithPriority(6, e)
                                }
                        }
                    }
                }
            }
        }
    }
}

/** The owner while it still exists (the form `asyncContext()` reads it in). */
private operator fun <T> AsyncContext<T>.invoke(): T? = weakRef.get()
