package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.dorderio.app.DialogScreen
import com.dorderio.app.ServerConfig
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.BrandKitImage
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.UserPrefs
import com.dorderio.core.base.editDefaultPrefs
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.readString
import com.dorderio.core.base.removeKey
import com.dorderio.core.base.runDelayed
import com.dorderio.core.base.saveStringSet
import com.dorderio.core.base.sharedPrefs
import com.dorderio.core.util.createGetContentIntent
import com.dorderio.core.util.getLifecycleScopeFor
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.showToastRes
import com.dorderio.presentations.R
import com.dorderio.core.util.withArgs
import com.dorderio.presentations.R.string as StringRes2

/**
 * Dispatches on the event's command string, and a command that matches no branch does nothing. The
 * two dialog branches build a fragment from its DialogScreen entry, attach arguments and show it;
 * the two media branches resolve a Media and open an image viewer flow.
 */
fun ToolbarActivity.handleAutomationAndBackgroundRemovalEvents(event: Event) {
    when (event.command) {
        "cmdShowTemplateAutomationIntro" -> {
            val fragment = DialogScreen.TEMPLATE_AUTOMATION_INTRO.create()
            // Both "index" and "folder" receive event.value, and "item" takes event.delay.
            fragment.withArgs(
                "item" to event.delay,
                "index" to event.value,
                "argCampaignId" to event.text,
                "folder" to event.value
            )
            showDialogFragment(fragment, false)
        }
        "cmdShowTemplateOptions" -> {
            val fragment = DialogScreen.TEMPLATE_OPTIONS.create()
            // The two automation flags become true only when flag or obj is exactly true, so null
            // or any non-Boolean obj gives false.
            fragment.withArgs(
                "item" to event.delay,
                "index" to event.value,
                "argCampaignId" to event.text,
                "argAutomatedCollection" to (event.flag == true),
                "argAutomatedTemplate" to (event.obj == true)
            )
            showDialogFragment(fragment, false)
        }
        "cmdBrandKitElementSelected" -> {
            // A BrandKitImage is converted with toMedia(), a plain Media is cast directly, and any
            // other obj gives null, which makes this branch do nothing.
            val media = event.obj.let { it as? BrandKitImage }?.toMedia() ?: (event.obj as? Media)

            // If the plan check fails for a REMOVE_BACKGROUND pick, control falls to the else-if,
            // which only matches ADD_IMAGE, so the selection is ignored.
            if (event.pickingFlow == MediaPickingFlow.REMOVE_BACKGROUND && canUseBackgroundRemoverForPlan()) {
                if (media != null)
                    // The viewer opens after a 300 ms delay and is passed event.extra.
                    runDelayed(300L) { showImageViewerBackRemoverFlow(media, event.extra) }
            } else if (event.pickingFlow == MediaPickingFlow.ADD_IMAGE) {
                if (media != null)
                    runDelayed(300L) { showImageViewerAddFlow(media, event.extra) }
            }
        }
        "cmdMediaSelected" -> {
            // Same routing as the brand-kit branch, but the media comes straight from event.media
            // and no extra is passed to the viewer.
            val media = event.media

            if (event.pickingFlow == MediaPickingFlow.REMOVE_BACKGROUND && canUseBackgroundRemoverForPlan()) {
                if (media != null)
                    runDelayed(300L) { showImageViewerBackRemoverFlow(media, null) }
            } else if (event.pickingFlow == MediaPickingFlow.ADD_IMAGE) {
                if (media != null)
                    runDelayed(300L) { showImageViewerAddFlow(media, null) }
            }
        }
    }
}

fun Activity.selectTtfFile() {
    Analytics.logEvent("Add library Font", true, true)
    showToastRes(this, R.string.please_select_a_ttf_file)
    // The picker accepts any MIME type, and the result comes back to onActivityResult with request
    // code 9004.
    startActivityForResult(createGetContentIntent("*/*"), 9004)
}

fun Activity?.unlock(
    isUnlocked: () -> Boolean,
    onFailure: ((Throwable?) -> Unit)?,
    andDo: () -> Unit
) {
    // The three order-id keys are removed before any unlock check runs, on both paths below.
    val preferences = userPrefs
    preferences.removeKey("prefsKeyAccountHoldOrderIds")
    preferences.removeKey("prefsKeyCancelledOrderIds")
    preferences.removeKey("prefsKeyCancelledInApp")

    val companyId = activeCompanyIdLong

    // Any company id other than 1 re-checks isUnlocked right away in the lifecycle scope on the
    // main thread. Id 1 first refreshes roles through updateUserRoles and checks in its callback,
    // ignoring the callback's three arguments. In both cases a failure calls onFailure with a null
    // Throwable.
    if (companyId != 1L) {
        launchOnMain(getLifecycleScopeFor(this)) {
            if (isUnlocked()) andDo()
            else onFailure?.invoke(null)
        }
    } else {
        updateUserRoles(this, isUnlocked, { _, _, _ ->
            if (isUnlocked()) andDo()
            else onFailure?.invoke(null)
        })
    }
}

fun Context.clearUserSession(orSuggestLogin: Boolean = true) {
    // A non-empty environment override resets the config to DorderioApp. The override key itself
    // is removed with the other prefs below.
    if (sharedPrefs(null).readString("prefsKeyEnvironmentOverride").isNotEmpty()) {
        // Resets the server config and clears the change flag, then posts EnvironmentResetRunnable
        // to the main looper so it runs after this call returns.
        ServerConfig.config = ServerConfig.DorderioApp
        ServerConfig.changedEnvironmentOverride = false
        Handler(Looper.getMainLooper()).post(EnvironmentResetRunnable(this, 2))
    }

    // drop the signed-out user from the preference targets
    val removedTargets = arrayOf(userId())
    // userId() is read here, before changeUserId("") below clears it. The copy keeps the order of
    // the targets while the signed-out id is dropped.
    val targets = LinkedHashSet(UserPrefs.targets)
    targets.removeAll(removedTargets)
    sharedPrefs(null).saveStringSet(getTextResource(StringRes2.key_preference_targets), targets)

    UserPrefs.changeUserId("")
    UserPrefs.saveChangedUserId(this)
    CrashReporter.setUser(null)
    Analytics.setUserId(null)

    // Read before the editor is built, so the remember-me choice made at sign-in decides below
    // whether the credentials survive.
    val rememberMe = sharedPrefs(null).getBoolean("prefsKeyRememberMe", false)
    val editor = editDefaultPrefs()
        .remove("user_token")
        .remove("user_hash")
        .remove("user_id")
        .remove("userProfileKeyUserIdInCompany")
        .remove("username")
        .remove("profile_picture")
        .remove("userProfileKeyGoogleToken")
        .remove("userProfileKeyFacebookToken")
        .remove("prefsKeyPreSignInLanguageCode")
        .remove("prefsKeyPreSignInCountryCode")
        .remove("language_code")
        .remove("country_id")
        .remove("seen_pages")
        .remove("is_on_trial")
        .remove("validated")
        .remove("prefsKeyAvailableActions")
        .remove("prefsKeyCredit")
        .remove("prefsKeyFontLanguage")
        .remove("not_logged_in")
        .remove("offline_mode")
        .remove("prefsKeyLibraryUnlocked")
        .remove("prefsKeyRoles")
        .remove("prefsKeyProPlus")
        .remove("prefsKeyIsPremium295")
        .remove("prefsKeyPdfUnlocked")
        .remove("prefsKeyVideoUnlocked")
        .remove("prefsKeyProUnlocked")

    // Removes one per-app unlock key for each MicroApp value.
    MicroApp.values().forEach { editor.remove("prefsKeyProUnlockedForApp_" + it.name) }

    // Credentials are kept only when orSuggestLogin is false and rememberMe is true. For example,
    // (false, true) keeps email and password, while (true, true) or (false, false) removes them.
    if (orSuggestLogin || !rememberMe)
        editor.remove("user_email").remove("password").remove("userProfileKeyHashedPassword")

    // apply() writes every removal queued on this editor in one asynchronous batch, including the
    // conditional credential removals.
    editor.remove("prefsKeyPoweredUp").remove("prefsKeyPushRegistered").remove("member_permissions")
        .remove("prefsKeyCompaniesJsonString")
        .remove("prefsKeyEnvironmentOverride")
        .apply()

    // "prefsKeyDetails" lives in a different preferences file, named by "", which is why it is
    // checked and removed on its own.
    if (sharedPrefs("").contains("prefsKeyDetails"))
        sharedPrefs("").removeKey("prefsKeyDetails")

    // Posted with zero delay after the preferences have been cleared.
    Event("cmdCancelPushRegistration").postDelayed(0L)

    logOutOfFacebook()
}
