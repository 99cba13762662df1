/*
 * Migrates preferences, caches and files left by older app versions, step by step, by the version
 * code stored at the last run. portLegacyPreferences runs a chain of steps, each gated by a
 * threshold for each flavor, that move values between the default preferences (prefs) and the
 * signed-in user's preferences (userPrefs). Some steps only set request flags in prefs, such as
 * prefsKeyLegacyPortDisabledFormats. portLegacyUserData reads those flags and runs each cleanup
 * once on a set of user preferences, recording it with a matching marker. portFormatSectionEnabled
 * renames format keys for both, and handleAsyncPerformanceMigrations does the file work after the
 * stored version code is updated.
 */
package com.dorderio.app.utilities

import android.content.SharedPreferences
import android.os.Environment
import android.util.Base64
import com.dorderio.app.AppConfig
import com.dorderio.app.BuildConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.GoogleFontFamily
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.Project
import com.dorderio.core.base.UserPrefs
import com.dorderio.core.base.cacheFolder
import com.dorderio.core.base.defaultPrefs
import com.dorderio.core.base.editor
import com.dorderio.core.base.filesFolder
import com.dorderio.core.base.get
import com.dorderio.core.base.getBoolean
import com.dorderio.core.base.getStringSet
import com.dorderio.core.base.gson
import com.dorderio.core.base.postDelayed
import com.dorderio.core.base.putBoolean
import com.dorderio.core.base.putInt
import com.dorderio.core.base.putString
import com.dorderio.core.base.putStringSet
import com.dorderio.core.base.remove
import com.dorderio.core.base.stringResource
import com.dorderio.core.base.uniqueId
import com.dorderio.core.base.updateVersionCode
import com.dorderio.core.base.versionCode
import com.dorderio.core.util.fromJsonOrNull
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.languageCode
import com.dorderio.core.util.logException
import com.dorderio.core.util.logWarning
import com.dorderio.core.util.toUpperCaseUS
import com.dorderio.presentations.R
import com.onesignal.OneSignal
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Ports data that older versions kept in [prefs] into these user preferences. When [isUserSignedIn], the ports are
 * only marked as done.
 */
fun SharedPreferences.portLegacyUserData(
    isUserSignedIn: Boolean = false,
    prefs: SharedPreferences = defaultPrefs(null)
) {
    // A signed-in call changes no data and only sets markers, each one only when prefs requested
    // that step; the orders marker is set in every case. A later call with isUserSignedIn false on
    // the same preferences then finds those markers set and skips those steps.
    if (isUserSignedIn) {
        if (prefs.getBoolean("prefsKeyLegacyClearProjectsCache"))
            putBoolean("prefsKeyLegacyClearedProjectsCache", true)
        if (prefs.getBoolean("prefsKeyClearLastMarketplaceSearch"))
            putBoolean("prefsKeyClearedLastMarketplaceSearch", true)
        if (prefs.getBoolean("prefsKeyLegacyPortDisabledFormats"))
            putBoolean("prefsKeyLegacyPortedDisabledFormats", true)
        putBoolean("prefsKeyLegacyPortedOrders", true)
    } else {
        // One editor queues every change in this branch; changed records whether anything was
        // queued, so apply runs only when needed.
        val prefsEditor = editor()
        var changed = false

        if (
            prefs.getBoolean("prefsKeyLegacyClearProjectsCache") &&
            !getBoolean("prefsKeyLegacyClearedProjectsCache")
        ) {
            // Every project cache and pagination entry is removed. The marker is queued even when
            // no key matches, so the sweep runs only once for these preferences.
            all.keys
                .asSequence()
                .filter {
                    it.startsWith("prefsKeyProjectsCacheFor")
                            || it.startsWith("prefsKeyProjectsPaginationDataFor")
                }
                .forEach { prefsEditor.remove(it); changed = true }

            prefsEditor.putBoolean("prefsKeyLegacyClearedProjectsCache", true)
            // changed must be set for the marker alone, because the final apply depends on it when
            // the orders step has already run.
            changed = true
        }

        if (
            prefs.getBoolean("prefsKeyClearLastMarketplaceSearch") &&
            !getBoolean("prefsKeyClearedLastMarketplaceSearch")
        ) {
            // Same pattern as the project cache sweep: per-suffix entries under any of the five
            // marketplace search prefixes are removed, then the marker is queued.
            all.keys
                .asSequence()
                .filter {
                    it.startsWith("userPrefsKeyKeepEmptyProvidersFor_") ||
                    it.startsWith("prefsKeyLastSearchProvidersFor_") ||
                    it.startsWith("prefsKeyLastSearchCollectionsFor_") ||
                    it.startsWith("prefsKeyLastSearchCostsFor_") ||
                    it.startsWith("prefsKeyLastSearchOrientationsFor_")
                }
                .forEach { prefsEditor.remove(it); changed = true }

            prefsEditor.putBoolean("prefsKeyClearedLastMarketplaceSearch", true)
            changed = true
        }

        if (
            prefs.getBoolean("prefsKeyLegacyPortDisabledFormats") &&
            !getBoolean("prefsKeyLegacyPortedDisabledFormats")
        ) {
            // The flavor check is read once, outside the loop, and passed to each call.
            val isWattpad = isWattpadFlavor

            // Every entry is offered to portFormatSectionEnabled, which changes only keys with the
            // userPrefsKeyFormatEnabled prefix.
            all.forEach { (key, value) ->
                prefsEditor.portFormatSectionEnabled(key, value, isWattpad)
            }

            prefsEditor.putBoolean("prefsKeyLegacyPortedDisabledFormats", true)
            changed = true
        }

        // Orders are sorted again into one-off and subscription sets. For example, if
        // prefsKeyOrderIds holds "a" and "b", and prefs maps "a" to "credits_10" and "b" to
        // "monthly", then "a" moves to the one-off set and leaves the cancelled and account-hold
        // sets, while "b" stays a subscription.
        if (!getBoolean("prefsKeyLegacyPortedOrders")) {
            val ids = getStringSet("prefsKeyOneOffOrderIds").toMutableSet()
            val subscriptionIds = getStringSet("prefsKeyOrderIds").toMutableSet()
            val cancelledIds = getStringSet("prefsKeyCancelledOrderIds").toMutableSet()
            val accountHoldIds = getStringSet("prefsKeyAccountHoldOrderIds").toMutableSet()
            // This is the product id held for a pending account hold. It is cleared if that
            // product turns out to be a one-off purchase.
            val wasPendingAccountHoldCurrency = getString("prefsKeyPendingAccountHoldProduct", null)

            // An explicit iterator allows ids to be removed from subscriptionIds while looping
            // over it.
            val iterator = subscriptionIds.iterator()

            // Orders for credits and lifetime products are one-off purchases, not subscriptions
            while (iterator.hasNext()) {
                val s = iterator.next()
                // The product id for each order is read from prefs, not from these preferences.
                val productId = prefs["prefsKeyProductFor_$s"]

                // "credits_10" matches by prefix and "pro_lifetime" by containing "lifetime".
                // "monthly_pro" matches neither.
                if (productId.startsWith("credits") || "lifetime" in productId) {
                    iterator.remove()
                    ids.add(s)
                    cancelledIds.remove(s)
                    accountHoldIds.remove(s)

                    if (wasPendingAccountHoldCurrency == productId)
                        prefsEditor.remove("prefsKeyPendingAccountHoldProduct")
                }
            }

            // ids also holds the one-off ids stored before, so the four sets are rewritten
            // whenever any one-off id exists, whether it moved now or earlier.
            // prefsKeyCancelledInApp is then removed as well.
            if (ids.isNotEmpty()) {
                prefsEditor.putStringSet("prefsKeyOneOffOrderIds", ids)
                prefsEditor.putStringSet("prefsKeyOrderIds", subscriptionIds)
                prefsEditor.putStringSet("prefsKeyCancelledOrderIds", cancelledIds)
                prefsEditor.putStringSet("prefsKeyAccountHoldOrderIds", accountHoldIds)
                prefsEditor.remove("prefsKeyCancelledInApp")
            }

            // This apply also commits the cache, search and format changes queued above, so the
            // else branch applies only when this step is already done.
            prefsEditor.putBoolean("prefsKeyLegacyPortedOrders", true)
            prefsEditor.apply()
        } else if (changed) {
            prefsEditor.apply()
        }

        // Purchased products are moved from these preferences into [prefs]
        if (contains("prefsKeyPurchasedProducts")) {
            // The union of both sets is stored in prefs, and duplicates merge. No marker guards
            // this step; removing the key from these preferences is what keeps it from running
            // again.
            prefs.putStringSet(
                "prefsKeyPurchasedProducts",
                prefs.getStringSet("prefsKeyPurchasedProducts") + getStringSet("prefsKeyPurchasedProducts")
            )
            remove("prefsKeyPurchasedProducts")
        }
    }
}

/**
 * Migrates preferences written by older app versions.
 */
fun Dorderio.portLegacyPreferences() {
    // prefs is the default preferences, which hold the version code. userPrefs belongs to the
    // current user.
    val prefs = defaultPrefs(null)
    val userPrefs = userPreferences

    // This is the version code stored at the last run. Every step inside the next block runs only
    // when it is above zero. The int fallback gives 0 when the key is absent.
    val lastSAVersion: Long = try {
        prefs.versionCode
    } catch (e: ClassCastException) {
        // Older versions stored the version code as an int
        logWarning(e)
        // Reads the int under the key_version_code resource and widens it to Long, so all
        // threshold checks below compare Long values.
        prefs.getInt(stringResource(R.string.key_version_code), 0).toLong()
    }

    if (lastSAVersion > 0L) {
        // The sign-in state is captured once, so every step in this run sees the same value.
        val isSignedIn = isUserLoggedIn

        // Each flavor has its own version numbering, so thresholds differ per flavor. For example,
        // 5317 for the PDF flavor matches 319 for the Dorderio flavor in the password check below.
        if (isDorderioFlavor && lastSAVersion < 59) {
            // Only the first of the three password branches whose condition holds runs. For
            // example, with the Dorderio flavor a last version of 60 takes the decryption branch,
            // and 70 falls through to the hashed-password branch if "password" is in prefs.
            if (userId.isNotEmpty()) {
                userPrefs.putBoolean("prefsKeyIsBrandKitSetup", prefs.getBoolean("prefsKeyIsBrandKitSetup"))
            }

            if ("password" in prefs)
                savePassword(prefs["password"])
        } else if (isDorderioFlavor && lastSAVersion < 66) {
            // The password used to be stored encrypted
            val lastPassword = prefs["password"]

            // The key is built from the Base64 of uniqueId, or of "unknown" when it is null. The
            // last 3 characters are dropped, which include the newline that Base64.DEFAULT
            // appends. For example, a 25-character encoding becomes 22 characters and keeps its
            // last 16, while a 12-character encoding becomes 9 characters and is left-padded with
            // 7 'X's.
            if (lastPassword.isNotEmpty()) {
                try {
                    var key = Base64.encodeToString((uniqueId ?: "unknown").toByteArray(), Base64.DEFAULT)
                    key = key.substring(0, key.length - 3)

                    if (key.length > 16) {
                        key = key.substring(key.length - 16)
                    } else {
                        while (key.length < 16) key = "X$key"
                    }

                    val c = Cipher.getInstance("AES/CBC/PKCS5Padding")
                    val spec = SecretKeySpec(key.toByteArray(), "AES")
                    // The same 16 key bytes serve as both the AES key and the IV.
                    val iv = IvParameterSpec(key.toByteArray())

                    c.init(Cipher.DECRYPT_MODE, spec, iv)

                    // key_plne gives how many decoded bytes to decrypt, and key_pln gives how many
                    // characters of the result to keep. update writes cBytes bytes, and doFinal
                    // appends the rest at that offset.
                    val decBytesLength = prefs.getInt("key_plne", 0)
                    val decBytes = ByteArray(c.getOutputSize(decBytesLength))
                    val cBytes = c.update(Base64.decode(lastPassword + "==\n", Base64.DEFAULT), 0, decBytesLength, decBytes, 0)
                    c.doFinal(decBytes, cBytes)

                    savePassword(String(decBytes).substring(0, prefs.getInt("key_pln", 0)))
                } catch (e: Throwable) {
                    // Coroutine cancellation is rethrown so it is not swallowed. Any other failure
                    // is logged and no password is saved.
                    if (e is CancellationException) throw e

                    logException(6, e)
                }
            }
        } else if (
            "password" in prefs &&
            (
                if (isDorderioFlavor) lastSAVersion < 319
                else if (isPdfFlavor) lastSAVersion < 5317
                else isVideoFlavor && lastSAVersion < 16
            )
        ) {
            // For these older versions the current hashedPassword is stored again through
            // savePassword.
            savePassword(hashedPassword)
        }

        if (
            isDorderioFlavor && lastSAVersion < 62 && userId.isNotEmpty() &&
            userPrefs.contains("userPrefsKeyCustomFormats")
        ) {
            try {
                // The stored JSON uses one-letter keys mapped to LayoutFormat fields. A missing
                // key or malformed JSON throws, nothing is saved, and the stored entry is removed.
                val existingCustomFormatsArray = JSONArray(userPrefs["userPrefsKeyCustomFormats"])
                val list = mutableListOf<LayoutFormat>()

                for (i in 0 until existingCustomFormatsArray.length()) {
                    val joFormat = existingCustomFormatsArray.getJSONObject(i)
                    val format = LayoutFormat()

                    format.campaign = joFormat.getLong("a")
                    format.key = joFormat.getString("b")
                    format.title = joFormat.getString("c")
                    format.unit = joFormat.getString("e")
                    format.width = joFormat.getDouble("f").toFloat()
                    format.height = joFormat.getDouble("g").toFloat()
                    format.status = joFormat.getInt("j")
                    format.isCustom = true
                    list.add(format)
                }

                saveCustomFormats(list)
            } catch (t: Throwable) {
                if (t is CancellationException) throw t

                logException(6, t)
                userPrefs.remove("userPrefsKeyCustomFormats")
            }
        }

        if (isDorderioFlavor && lastSAVersion < 70 && userId.isNotEmpty()) {
            // Two flags are copied from prefs into the user's preferences, and only when a user id
            // is present.
            userPrefs.putBoolean(
                "prefsKeyDoNotShowImageLicenseDisclaimer",
                prefs.getBoolean("prefsKeyDoNotShowImageLicenseDisclaimer")
            )
            userPrefs.putBoolean("prefsKeyHasCreatedABook", prefs.getBoolean("prefsKeyHasCreatedABook"))
        }

        if (isDorderioFlavor && lastSAVersion < 94) {
            prefs.remove("prefsKeyInvalidOrderIds")
        }

        if (isDorderioFlavor && lastSAVersion < 96) {
            // The device locale's language becomes the pending language code. The country id is
            // copied only if one was stored.
            userPrefs.putString("prefsKeyPendingLanguageCode", Locale.getDefault().languageCode)

            val lastCountryId: String = prefs["country_id"]

            if (lastCountryId.isNotEmpty())
                userPrefs.putString("prefsKeyPendingCountryCode", lastCountryId)

            // Social flags move from the user preferences to the default preferences
            prefs.putBoolean("prefsKeyFacebookLiked", userPrefs.getBoolean("prefsKeyFacebookLiked"))
            prefs.putBoolean("prefsKeyFacebookShared", userPrefs.getBoolean("prefsKeyFacebookShared"))
            prefs.putBoolean("prefsKeyInstagramLiked", userPrefs.getBoolean("prefsKeyInstagramLiked"))
            prefs.putBoolean("prefsKeyInstagramShared", userPrefs.getBoolean("prefsKeyInstagramShared"))
            prefs.putBoolean("prefsKeyTwitterFollowing", userPrefs.getBoolean("prefsKeyTwitterFollowing"))
            prefs.putBoolean("prefsKeyTwitterShared", userPrefs.getBoolean("prefsKeyTwitterShared"))
            prefs.putBoolean("prefsKeyMiscInvited", userPrefs.getBoolean("prefsKeyMiscInvited"))

            // The user entries are removed only after all seven values have been copied into
            // prefs.
            userPrefs.remove("prefsKeyFacebookLiked")
            userPrefs.remove("prefsKeyFacebookShared")
            userPrefs.remove("prefsKeyInstagramLiked")
            userPrefs.remove("prefsKeyInstagramShared")
            userPrefs.remove("prefsKeyTwitterFollowing")
            userPrefs.remove("prefsKeyTwitterShared")
            userPrefs.remove("prefsKeyMiscInvited")
        }

        // The email is copied under user_email. Flavors other than Dorderio and PDF never take
        // this step.
        if ("email" in prefs && (if (isDorderioFlavor) lastSAVersion < 99 else isPdfFlavor && lastSAVersion < 12)) {
            try {
                prefs.putString("user_email", prefs["email"])
            } catch (e: Throwable) {
                if (e is CancellationException) throw e

                logException(6, e)
            }
        }

        if (isDorderioFlavor && lastSAVersion in 96L..99L) {
            // These values were saved wrapped in quotes
            userPrefs.putString(
                "prefsKeyPendingLanguageCode",
                userPrefs["prefsKeyPendingLanguageCode"].removeSurrounding("\"")
            )
            userPrefs.putString(
                "prefsKeyPendingCountryCode",
                userPrefs["prefsKeyPendingCountryCode"].removeSurrounding("\"").toUpperCaseUS()
            )
            prefs.putString("language_code", prefs["language_code"].removeSurrounding("\""))
            prefs.putString("country_id", prefs["country_id"].removeSurrounding("\"").toUpperCaseUS())
        }

        if (isDorderioFlavor && userPrefs.contains("prefsKeyDetails") && lastSAVersion < 201) {
            // The cached details array is saved through Cache.saveJson, paired with an empty
            // JSONObject.
            Cache.saveJson(JSONObject(), JSONArray(userPrefs["prefsKeyDetails"]), userPrefs)
        }

        // This step has no version threshold, so it runs on every start that has a stored version.
        if ("s3_secret" in prefs)
            prefs.remove("s3_secret")

        if (
            if (isDorderioFlavor) lastSAVersion < 314
            else if (isPdfFlavor) lastSAVersion < 5314
            else isVideoFlavor && lastSAVersion < 12
        ) {
            prefs.putBoolean("prefsKeyPushRegistered", false)
        }

        if (if (isDorderioFlavor) lastSAVersion < 212 else isPdfFlavor && lastSAVersion < 209) {
            userPrefs.remove("prefsKeyCancelledInApp")
        }

        // For PDF, the last three digits are compared below 5000. For example, 4220 gives 220 and
        // runs this step, 4221 does not, and 5220 is excluded by the 5000 bound.
        if (
            if (isDorderioFlavor) lastSAVersion < 242
            else isPdfFlavor && lastSAVersion < 5000 && lastSAVersion % 1000 < 221
        ) {
            prefs.editor()
                .remove("monthlyFreeTrial")
                .remove("annualFreeTrial")
                .apply()
        }

        if (isPdfFlavor && lastSAVersion < 5000 && lastSAVersion % 1000 < 222) {
            val prefsEditor = userPrefs.editor()
            var changed = false

            // Every per-URL import-prevention key is removed, and apply runs only if at least one
            // matched.
            userPrefs.all.keys
                .asSequence()
                .filter { it.startsWith("prefsKeyPdfPreventImportForUrl_") }
                .forEach { prefsEditor.remove(it); changed = true }

            if (changed)
                prefsEditor.apply()
        }

        if (
            userPrefs.getBoolean("prefsKeyHasBrandKitImages") &&
            (
                if (isDorderioFlavor) lastSAVersion < 249
                else isPdfFlavor && lastSAVersion < 5000 && lastSAVersion % 1000 < 229
            )
        )
            // The photo picker's last tab is preset for users who have brand kit images.
            userPrefs.putInt("prefsKeyLastTabFor_" + Screen.PULL_OUT_PHOTO_PICKER, 2)

        // This matches only the exact versions 300 or 5300, not a range.
        if (isSignedIn && (if (isDorderioFlavor) lastSAVersion == 300L else isPdfFlavor && lastSAVersion == 5300L))
            userPrefs.remove("prefsKeyOfferingDiscount")

        if (isSignedIn && (if (isDorderioFlavor) lastSAVersion < 305 else isPdfFlavor && lastSAVersion < 5306)) {
            try {
                // The stored companies JSON is processed again with false as the second argument.
                // Malformed JSON is logged and skipped.
                prefs["prefsKeyCompaniesJsonString"].let {
                    if (it.isNotEmpty()) {
                        val array = JSONArray(it)

                        processCompanies(array, false)
                    }
                }
            } catch (e: Throwable) {
                if (e is CancellationException) throw e

                logException(6, e)
            }
        }

        if (
            !isSignedIn &&
            (
                if (isDorderioFlavor) lastSAVersion < 316
                else if (isPdfFlavor) lastSAVersion < 5315
                else isVideoFlavor && lastSAVersion < 14
            ) &&
            prefs["user_email"].isNotEmpty()
        ) {
            // This runs only for signed-out users who still have a stored email.
            OneSignal.provideUserConsent(true)
            OneSignal.disablePush(false)
        }

        if (
            if (isDorderioFlavor) lastSAVersion < 321
            else if (isPdfFlavor) lastSAVersion < 5317
            else isVideoFlavor && lastSAVersion < 18
        ) {
            val isWattpad = isWattpadFlavor

            // The format port for user data is requested for every flavor except video, and with a
            // micro-app flavor only for grids or when isWattpad is true.
            if (!isVideoFlavor && (!hasMicroAppFlavor || isGridsMicroApp || isWattpad))
                prefs.putBoolean("prefsKeyLegacyPortDisabledFormats", true)

            // The guest preferences are ported here directly. Format order keys are dropped, and
            // their marker is set so that portLegacyUserData later skips the format step for them.
            val guestPrefs = UserPrefs.getPrefs(this, "")
            val prefsEditor = guestPrefs.editor()

            guestPrefs.all.forEach { (key, value) ->
                if (key.startsWith("userPrefsKeyFormatOrder"))
                    prefsEditor.remove(key)
                else
                    prefsEditor.portFormatSectionEnabled(key, value, isWattpad)
            }

            prefsEditor.putBoolean("prefsKeyLegacyPortedDisabledFormats", true)
            prefsEditor.apply()

            if (isSignedIn)
                // When signed in, the email token is copied from the user's preferences into
                // prefs.
                prefs.putString("email_token", userPrefs["prefsKeyEmailToken"])
        }

        if (
            isSignedIn &&
            (if (isDorderioFlavor) lastSAVersion < 329 else isPdfFlavor && lastSAVersion < 5319) &&
            userPrefs["prefsKeyLastEditedDesignProject"].isNotEmpty()
        ) {
            // The last edited project is restored from the values stored in the user's
            // preferences.
            Project.setLastEditedProject(
                this,
                null,
                userPrefs["prefsKeyLastEditedDesignProject"],
                userPrefs["prefsKeyLastEditedProjectName"]
            )
        }

        // Only one of these two branches runs. For example, a Dorderio last version of 510 skips
        // the first branch (not below 508) and takes the second (below 513). PDF has no threshold
        // in the second branch.
        if (
            if (isDorderioFlavor) lastSAVersion < 508
            else if (isPdfFlavor) lastSAVersion < 5524
            else if (isBackgroundRemoverFlavor) lastSAVersion < 20
            else isVideoFlavor && lastSAVersion < 85
        ) {
            // Format cache keys removed here are gone before handleAsyncPerformanceMigrations
            // looks for them, so for these versions no cache file is written.
            prefs.all.keys.forEach {
                if (it.startsWith("prefsKeyFormatsCacheFor_")) {
                    prefs.remove(it)
                }
            }

            if (isSignedIn)
                userPrefs.remove("userPrefsKeyFormatOrder")

            prefs.remove("prefsKeyFreePdfDownloads")
        } else if (
            if (isDorderioFlavor) lastSAVersion < 513
            else if (isBackgroundRemoverFlavor) lastSAVersion < 21
            else isVideoFlavor && lastSAVersion < 86
        ) {
            prefs.remove("prefsKeyFreePdfDownloads")
        }

        if (
            isSignedIn &&
            (
                if (isDorderioFlavor) lastSAVersion < 407
                else if (isPdfFlavor) lastSAVersion < 5403
                else isVideoFlavor && lastSAVersion < 29
            )
        ) {
            // The delay and the second sign-in check let the session refresh run after startup.
            // By then the user may have signed out.
            postDelayed(1000L) {
                if (isUserLoggedIn)
                    refreshAccount(null, null)
            }
        }

        if (
            isSignedIn &&
            (
                if (isDorderioFlavor) lastSAVersion < 417
                else if (isPdfFlavor) lastSAVersion < 5414
                else isVideoFlavor && lastSAVersion < 36
            ) &&
            "member_id" in prefs
        ) {
            // The member id moves into the user's preferences, with 0 if it cannot be read.
            userPrefs.putInt("member_id", prefs.getInt("member_id", 0))
        }

        if (
            (
                if (isDorderioFlavor) lastSAVersion < 429
                else if (isPdfFlavor) lastSAVersion < 5424
                else isVideoFlavor && lastSAVersion < 46
            ) &&
            prefs["prefsKeyCompaniesJsonString"] == "[]"
        ) {
            // The key is removed only when it holds exactly "[]".
            prefs.remove("prefsKeyCompaniesJsonString")
        }

        if (isPdfFlavor && lastSAVersion < 5317) {
            userPrefs.putBoolean("prefsKeyAcceptedPdfTerms", true)
        }

        if (
            if (isDorderioFlavor) lastSAVersion < 537
            else if (isPdfFlavor) lastSAVersion < 5542
            else if (isVideoFlavor) lastSAVersion < 96
            else isBackgroundRemoverFlavor && lastSAVersion < 32
        ) {
            // The cached config, its update time and the trial entries are removed together in one
            // apply.
            prefs.editor()
                .remove("prefsKeyConfig")
                .remove("prefsKeyLastConfigUpdate")
                .remove("monthlyFreeTrial")
                .remove("annualFreeTrial")
                .apply()

            // The cached config was dropped, so fetch it again
            Dorderio.appScope.launch(ioDispatcher) {
                // The refresh runs on the app scope with the IO dispatcher, so this function does
                // not wait for it.
                injectedConfigRepository.refresh(true)
            }
        }

        if (
            if (isDorderioFlavor) lastSAVersion < 447
            else if (isPdfFlavor) lastSAVersion < 5436
            else isVideoFlavor && lastSAVersion < 50
        ) {
            // Both flags are set before the portLegacyUserData call below, so a signed-in user's
            // data can be cleaned in this same run.
            prefs.putBoolean("prefsKeyClearLastMarketplaceSearch", true)
            prefs.putBoolean("prefsKeyLegacyPortDisabledFormats", true)
        }

        if (
            (if (isDorderioFlavor) lastSAVersion < 463 else isPdfFlavor && lastSAVersion < 5505) &&
            "prefsKeyLastEditedProject" in userPrefs
        ) {
            // The value stored under the old key is copied to the new key. The old key stays.
            userPrefs.putString("prefsKeyLastEditedDesignProject", userPrefs["prefsKeyLastEditedProject"])
        }

        if (
            if (isDorderioFlavor) lastSAVersion < 614
            else if (isPdfFlavor) lastSAVersion < 5596
            else if (isVideoFlavor) lastSAVersion < 112
            else isBackgroundRemoverFlavor && lastSAVersion < 50
        ) {
            // This is another request read by portLegacyUserData, set before that call for the
            // same reason.
            prefs.putBoolean("prefsKeyLegacyClearProjectsCache", true)
        }

        // This has no version threshold. The cache is copied only if the user's preferences lack
        // it and prefs has it.
        if (isSignedIn && "prefsKeyAutomationCache" !in userPrefs && "prefsKeyAutomationCache" in prefs) {
            userPrefs.putString("prefsKeyAutomationCache", prefs["prefsKeyAutomationCache"])
        }

        if (microApp == MicroApp.COLL && lastSAVersion < 599)
            com.dorderio.app.model.Cache.clearCaches(false)

        if (
            isSignedIn &&
            (
                if (isDorderioFlavor) lastSAVersion < 554
                else if (isPdfFlavor) lastSAVersion < 5561
                else if (isVideoFlavor) lastSAVersion < 101
                else isBackgroundRemoverFlavor && lastSAVersion < 37
            )
        ) {
            // isUserSignedIn takes its default of false here, so the requested cleanups are
            // actually applied to userPrefs rather than only marked.
            userPrefs.portLegacyUserData(prefs = prefs)
        }
    }

    // The range starts at 1, so a zero version triggers this removal only in builds that are not
    // live.
    if (lastSAVersion in 1L..630L || !AppConfig.isLiveBuild) {
        UserPrefs.getPrefs(this, "aboutLibraries", false).remove("autoDetectedLibraries")
    }

    // With a zero version, handleAsyncPerformanceMigrations receives 0, so every previousVersion
    // threshold in it holds.
    if (lastSAVersion < BuildConfig.VERSION_CODE) {
        prefs.updateVersionCode()

        handleAsyncPerformanceMigrations(lastSAVersion, prefs)
    }
}

/**
 * Ports the "enabled" flag of a legacy format key to its format section, unless that section is not ported.
 */
fun SharedPreferences.Editor.portFormatSectionEnabled(key: String, value: Any?, isWattpad: Boolean) {
    // For example, "userPrefsKeyFormatEnabledflyers" gives "flyers". That key is removed and
    // userPrefsKeyFormatSectionEnabledflyers is written. value != false is true for null or a
    // non-Boolean, so only a stored false stays false.
    if (key.startsWith("userPrefsKeyFormatEnabled")) {
        val format = key.substring("userPrefsKeyFormatEnabled".length)

        if (!isWattpad) {
            // The when has no else branch, so formats in neither list also keep their old key.
            when (format) {
                // Sections that are not ported
                "web_banners", "posters", "logo", "certificates" -> {}
                "business_cards",
                "album_covers",
                "invitations",
                "social_posts",
                "flyers",
                "adverts",
                "social_headers",
                "greeting_cards",
                "stationery",
                "docs",
                "presentations",
                "book_album_covers",
                "resumes",
                "planners",
                "price_lists",
                "magazines" -> {
                    remove(key)
                    putBoolean("userPrefsKeyFormatSectionEnabled" + format, value != false)
                }
            }
        } else if (!format.startsWith("wattpad_cover") && format != "22722" && format != "8517") {
            // When isWattpad is true, every format is ported except those starting with
            // wattpad_cover and the two listed ids.
            remove(key)
            putBoolean("userPrefsKeyFormatSectionEnabled" + format, value != false)
        }
    }
}

/**
 * Moves format caches to files and cleans up storage left behind by older versions, off the main thread.
 */
fun Dorderio.handleAsyncPerformanceMigrations(previousVersion: Long, prefs: SharedPreferences) {
    // Everything below runs inside the block passed to invokeAsync.
    Dorderio.invokeAsync {
        val prefsEditor = prefs.editor()

        // Each cache entry is written to filesDir as <key>.json, and its key is removed only after
        // the write succeeds. A non-String value throws at the cast and is logged, so that entry
        // stays in prefs.
        prefs.all.filter { it.key.startsWith("prefsKeyFormatsCacheFor_") }.forEach { (key, format) ->
            try {
                File(filesDir, "$key.json").apply {
                    createNewFile()

                    writeText(format as String)
                }

                prefsEditor.remove(key)
            } catch (t: Throwable) {
                if (t is CancellationException) throw t

                logException(6, t)
            }
        }

        if (prefs.contains("prefsKeyVersionedEndpointsCacheFor_")) {
            try {
                // The JSON is parsed into a raw LinkedHashMap and stored under the active company
                // id as a string. The key is removed only if parsing and the update both succeed.
                val endpoints = gson.fromJson(
                    prefs["prefsKeyVersionedEndpointsCacheFor_"],
                    LinkedHashMap<String, String>().javaClass
                )

                Dorderio.versionedEndpointsRepository.update(activeCompanyId.toString(), endpoints)

                prefsEditor.remove("prefsKeyVersionedEndpointsCacheFor_")
            } catch (t: Throwable) {
                if (t is CancellationException) throw t

                logException(6, t)
            }
        }

        // commit writes every queued removal in one synchronous write.
        prefsEditor.commit()

        // The fontCache folder in cacheFolder is deleted on every run. The one in filesFolder is
        // deleted only for the older versions below.
        File(cacheFolder, "fontCache").let {
            if (it.exists())
                it.deleteRecursively()
        }

        if (
            if (isDorderioFlavor) previousVersion < 560
            else if (isPdfFlavor) previousVersion < 5564
            else if (isVideoFlavor) previousVersion < 102
            else isBackgroundRemoverFlavor && previousVersion < 38
        ) {
            File(filesFolder, "fontCache").let {
                if (it.exists())
                    it.deleteRecursively()
            }
        }

        // Temporary content folders move out of the external documents folder
        if (isPdfFlavor && previousVersion < 5519) {
            // getExternalFilesDir can return null when the storage is unavailable, and then this
            // step is skipped.
            val docFolder = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)

            if (docFolder != null) {
                val tempFoldersPrefix = "temp_content_uri_folder" + File.pathSeparator

                // Matching names begin with the prefix followed by File.pathSeparator. Only
                // readable, non-empty directories are copied into filesFolder. Each matched folder
                // is then deleted, whether or not the copy succeeded.
                docFolder.list()?.asSequence()?.filter { it.startsWith(tempFoldersPrefix) }?.forEach { folderName ->
                    File(docFolder, folderName).let { folder ->
                        if (
                            folder.exists() &&
                            folder.isDirectory &&
                            folder.canRead() &&
                            !folder.list().isNullOrEmpty()
                        ) {
                            try {
                                folder.copyRecursively(File(filesFolder, folderName))
                            } catch (t: Throwable) {
                                if (t is CancellationException) throw t

                                logException(6, t)
                            }
                        }

                        try {
                            folder.deleteRecursively()
                        } catch (t: Throwable) {
                            if (t is CancellationException) throw t

                            logException(6, t)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Moves the Google fonts that older versions kept in the default preferences into the repository.
 */
suspend fun migrateGoogleFontsFromSharedPrefs() {
    // The preference read, the parse and the repository save all run on ioDispatcher.
    withContext(ioDispatcher) {
        val prefs = defaultPrefs(null)

        if (prefs.contains("prefsKeyGoogleFonts")) {
            try {
                val googleFontsJson = prefs["prefsKeyGoogleFonts"]

                // A null parse result skips every step, so the key stays. On success the fonts are
                // added and announced, the raw JSON is saved, and the key is removed last. A throw
                // before the removal leaves the key for a later call.
                fromJsonOrNull<List<GoogleFontFamily>>(googleFontsJson, GoogleFontsTypeToken(), "")?.let { list ->
                    Fonts.googleFonts.addAll(list)
                    Fonts.onGoogleFontsLoaded()

                    Dorderio.repository.saveGoogleFonts(googleFontsJson)

                    prefs.remove("prefsKeyGoogleFonts")
                }
            } catch (t: Throwable) {
                if (t is CancellationException) throw t

                logException(6, t)
            }
        }
    }
}
