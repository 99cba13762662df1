/*
 * Routes an incoming deep link or web URL to the matching screen of the app and then closes
 * itself. onCreate either opens a RedirectTarget chosen by itemIndex right away, or shows a
 * loading dialog and resolves a dynamic link. A resolved link enters redirect. App-scheme links
 * are checked against the signed-in user there, and web URLs are matched by path substrings.
 * Patterns that redirect does not claim fall through to redirectGeneric. Upgrade, credit and
 * company links go through showUpgradeOffer, redirectToCompanyCustomization or
 * startOnTopOfMainActivity, and unmatched links end in forceUpdateOrOpenElsewhere or
 * showOpenElsewhere.
 */
package com.dorderio.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.activity.AppReopenActivity
import com.dorderio.app.activity.CreditOfferActivity
import com.dorderio.app.activity.CreditPacksActivity
import com.dorderio.app.activity.MoreAppsActivity
import com.dorderio.app.activity.ScrollableUpgradeOfferActivity
import com.dorderio.app.activity.UpgradeOfferActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.activity.main.TeamActivity
import com.dorderio.app.model.Incentive
import com.dorderio.app.model.LimitedOffer
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.checkIfNeedsUpdate
import com.dorderio.app.utilities.getDynamicLink
import com.dorderio.app.utilities.getUserId
import com.dorderio.app.utilities.getUserPreferences
import com.dorderio.app.utilities.hasFullAccess
import com.dorderio.app.utilities.hasMicroAppFlavor
import com.dorderio.app.utilities.installApp
import com.dorderio.app.utilities.isBackgroundRemoverFlavor
import com.dorderio.app.utilities.isCompaniesUser
import com.dorderio.app.utilities.isCreditsEnabled
import com.dorderio.app.utilities.isDorderioFlavor
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.utilities.isPresentationsUnlocked
import com.dorderio.app.utilities.isProPlusActive
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.app.utilities.isVideoFlavor
import com.dorderio.app.utilities.isWattMicroApp
import com.dorderio.app.utilities.openInApp
import com.dorderio.app.utilities.projectFromIntent
import com.dorderio.app.utilities.signUpRedirect as showSignInDialog
import com.dorderio.app.utilities.signUpRedirect as showSignInMessage
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.putPreference
import com.dorderio.core.util.ClipboardUrlHost
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.alertCompatMessage
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.logException
import com.dorderio.core.util.nameLowercase
import com.dorderio.core.util.nullIfEmpty
import com.dorderio.core.util.showAlertDialog
import com.dorderio.core.util.toJson
import com.dorderio.core.util.toUpperCaseUS
import com.dorderio.presentations.R
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.jetbrains.anko.intentFor
import kotlin.jvm.internal.Ref

/**
 * Paths through this activity end in one of three ways: another screen starts with a finishing
 * action, a dialog whose dismissal finishes the activity is shown, or finish is called directly.
 */
class RedirectActivity : ToolbarActivity(), ClipboardUrlHost {

    /**
     * Container layout without a toolbar; the visible UI during routing is the progress dialog and
     * the alerts raised by the methods below.
     */
    override val layoutRes = R.layout.activity_container_no_toolbar

    /**
     * Fallback for links that could not be handled. It checks for a newer app version and asks the
     * user to update if one exists; otherwise it offers to open the URL elsewhere through
     * showOpenElsewhere.
     */
    fun forceUpdateOrOpenElsewhere(url: String) {
        showProgressDialog(R.string.loading)

        // Until the version check answers, dismissing the loading dialog finishes the activity
        // rather than leaving an empty screen.
        progressDialog?.setOnDismissListener { finish() }

        checkIfNeedsUpdate { needsUpdate ->
            progressDialog?.setOnDismissListener(null)

            // Continues only when dismissProgressDialog() returns true; otherwise this callback
            // does nothing more.
            if (dismissProgressDialog()) {
                // Mutable flag shared with the alert builder. The dismiss listener finishes the
                // activity only while the flag is still true, so whoever holds the flag decides
                // whether dismissal ends the activity.
                val finishOnDismiss = Ref.BooleanRef().apply { element = true }
                if (needsUpdate) {
                    val dialog = showAlertDialog(alertCompat(
                        R.string.please_update_to_continue_with_this_action,
                        R.string.you_are_not_using_the_latest_version_of_the_app,
                        ForceUpdateAlert(finishOnDismiss, this)
                    ))

                    // showAlertDialog can return null. In that case the update prompt is skipped
                    // and the open-elsewhere dialog is shown instead.
                    if (dialog != null) {
                        dialog.setOnDismissListener {
                            if (finishOnDismiss.element)
                                finish()
                        }
                    } else {
                        showOpenElsewhere(url)
                    }
                } else {
                    showOpenElsewhere(url)
                }
            }
        }
    }

    /**
     * Entry point for a resolved link: url is the full text, uri its parsed form and scheme the
     * URI scheme. The three app schemes are treated as in-app links. Any other scheme is treated
     * as a web URL and matched by substring, in a fixed order where earlier branches win.
     */
    fun redirect(url: String, uri: Uri, scheme: String?) {
        when (scheme) {
            getTextResource(R.string.app_scheme),
            getTextResource(R.string.app_scheme_pdf_or_micro_app),
            getTextResource(R.string.app_scheme_any_app) -> {
                // Records a failure so that the fallback runs after the try block, not inside the
                // catch.
                var error: Throwable? = null

                try {
                    val host = uri.host
                    // The user_id query parameter takes precedence; the path is consulted only
                    // when the host is app.
                    val userId = uri.getQueryParameter("user_id") ?: if (host == "app")
                        uri.path?.replace("/", "")?.substringBefore('/', "")
                    else null
                    val finishOnDismiss = Ref.BooleanRef().apply { element = true }

                    // A non-empty id that differs from the current user's id means the link
                    // belongs to another account, so the user is asked to sign in with the same
                    // account. An absent or empty id, or the user's own id, goes to
                    // redirectGeneric.
                    if (userId != null && userId.isNotEmpty() && userId != com.dorderio.app.utilities.getUserId()) {
                        // When no progress dialog was dismissed, or no alert could be shown, the
                        // activity simply finishes.
                        if (dismissProgressDialog()) {
                            val dialog = showAlertDialog(alertCompatMessage(
                                com.dorderio.core.base.getString(
                                    R.string.please_sign_in_to_s_with_the_same_account,
                                    getTextResource(R.string.app_name_full)
                                ),
                                null,
                                RedirectAlert(finishOnDismiss, this, url)
                            ))

                            if (dialog != null) {
                                dialog.setOnDismissListener {
                                    if (finishOnDismiss.element)
                                        finish()
                                }
                            } else {
                                finish()
                            }
                        } else {
                            finish()
                        }
                    } else {
                        redirectGeneric(uri, url)
                    }
                } catch (t: Throwable) {
                    error = t
                    // Coroutine cancellation is rethrown so it can propagate. Any other error,
                    // such as an unknown Incentive name thrown from redirectGeneric, is logged and
                    // then handled by forceUpdateOrOpenElsewhere.
                    if (t is CancellationException) throw t
                    logException(6, t)
                }

                if (error != null) {
                    forceUpdateOrOpenElsewhere(url)
                }
            }

            else -> {
                // Order matters because the tests overlap. For example, /create/print/format/5 is
                // taken by the print branch before the generic format branch sees it. A root path
                // reaches the sign-in branch when signed out, before the default-tab branch.
                when {
                    url.contains("/create/print") -> {
                        // Create screens open here only when presentations are unlocked or in the
                        // background-remover flavor. Otherwise the same target is requested from
                        // the Dorderio app through openInApp.
                        if (isPresentationsUnlocked() || isBackgroundRemoverFlavor) {
                            RedirectTarget.CREATE_PRINT.go(this, andDo = RedirectFinishAfterCreatePrint(this))
                        } else {
                            openInApp(App.DORDERIO, RedirectTarget.CREATE_PRINT.nameLowercase, RedirectFinishAfterCreatePrintInApp(this))
                        }
                    }
                    url.contains("/create/social") || url.contains("/create/web") -> {
                        if (isPresentationsUnlocked() || isBackgroundRemoverFlavor) {
                            RedirectTarget.CREATE_SOCIAL.go(this, andDo = RedirectFinishAfterCreateSocial(this))
                        } else {
                            openInApp(App.DORDERIO, RedirectTarget.CREATE_SOCIAL.nameLowercase, RedirectFinishAfterCreateSocialInApp(this))
                        }
                    }
                    url.contains("/create/brand-assets") -> {
                        // Brand assets open only when that bottom tab is displayed; otherwise the
                        // link is offered for opening elsewhere.
                        if (BottomTab.BRAND_ASSETS.isDisplayed()) {
                            RedirectTarget.TAB.go(this, "BRAND_ASSETS", andDo = RedirectFinishAfterBrandAssetsTab(this))
                        } else {
                            showOpenElsewhere(url)
                        }
                    }
                    url.contains("/create/marketplace") -> {
                        // Outside the company flow the images tab is always used; inside it, only
                        // when that tab is displayed.
                        if (!isInCompanyFlow() || BottomTab.IMAGES.isDisplayed()) {
                            RedirectTarget.TAB.go(this, BottomTab.IMAGES.name, andDo = RedirectFinishAfterImagesTab(this))
                        } else {
                            showOpenElsewhere(url)
                        }
                    }
                    url.contains("/pricing/?upgrade") -> {
                        // Example: /pricing/?upgrade&reason=Winter gives reason Winter, passed on
                        // as Campaign Winter. A link without a reason gives unspecified.
                        val reason = uri.getQueryParameter("reason") ?: "unspecified"

                        // Offers are skipped in the company flow, and for Pro Plus users unless
                        // the reason mentions Retention; a skipped link just finishes.
                        if (!isInCompanyFlow() && (!isProPlusActive() || reason.contains("Retention"))) {
                            val flow = uri.getQueryParameter("flow")

                            // A flow containing discount goes to showUpgradeOffer instead of the
                            // UPGRADE target.
                            if (flow?.contains("discount") == true) {
                                showUpgradeOffer(uri, "Discount campaign $reason")
                            } else {
                                RedirectTarget.UPGRADE.go(this, "Campaign $reason", flow, andDo = RedirectFinishAfterCampaignUpgrade(this))
                            }
                        } else {
                            finish()
                        }
                    }
                    // Because && binds tighter than ||, the third test reads as "path equals / and
                    // not signed in". Signed-in users with the login or register markers are sent
                    // to AppReopenActivity; everyone else gets the sign-in dialog.
                    url.contains("/?post_load=login")
                    || url.contains("/?post_load=register")
                    || uri.path == "/" && !isSignedIn() -> {
                        if (isSignedIn()) {
                            startScreen(intentFor<AppReopenActivity>("ACTIVITIES_ABOUT_TO_CLOSE" to 1), RedirectFinishAfterAppReopen(this))
                        } else {
                            showSignInDialog(null, RedirectFinishAfterSignInScreen(this))
                        }
                    }
                    // A root path reaches this branch only when signed in, because the signed-out
                    // case matched above.
                    uri.path == "/" -> {
                        RedirectTarget.TAB.go(this, BottomTab.pickDefaultTab().name, andDo = RedirectFinishAfterDefaultTab(this))
                    }
                    url.contains("create/") && url.contains("format/") -> {
                        // Removes everything up to format/, then anything from the next slash or
                        // query onward. For example, .../create/social/format/123?template_id=9
                        // yields 123, and the template id is read separately from the query.
                        val formatId = url.replace(Regex(".+create/.+?format/"), "").replace(Regex("(/|/?\\?).*"), "")

                        // An empty id, as in a URL ending in format/, cannot be opened and falls
                        // back to showOpenElsewhere.
                        if (formatId.isNotEmpty() && !formatId.contains('/')) {
                            RedirectTarget.FORMAT.go(
                                this,
                                formatId,
                                uri.getQueryParameter("template_id"),
                                andDo = RedirectFinishAfterCreateFormat(this)
                            )
                        } else {
                            showOpenElsewhere(url)
                        }
                    }
                    url.contains("create/campaign/") -> {
                        // Same extraction for campaign links: create/campaign/summer?x=1 yields
                        // summer, which is passed as the format id.
                        val formatId = url.replace(Regex(".+create/campaign/"), "").replace(Regex("(/|/?\\?).*"), "")

                        if (formatId.isNotEmpty() && !formatId.contains('/')) {
                            RedirectTarget.FORMAT.go(
                                this,
                                formatId,
                                uri.getQueryParameter("template_id"),
                                andDo = RedirectFinishAfterCampaignFormat(this)
                            )
                        } else {
                            showOpenElsewhere(url)
                        }
                    }
                    url.contains("create/?customise") -> {
                        // customise becomes null when empty, so no empty segment is appended later
                        // in redirectToCompanyCustomization.
                        redirectToCompanyCustomization(
                            url,
                            customise = uri.getQueryParameter("customise").nullIfEmpty(),
                            campaign = uri.getQueryParameter("campaign")
                        )
                    }
                    else -> {
                        redirectGeneric(uri, url)
                    }
                }
            }
        }
    }

    /**
     * Handles link patterns that redirect does not claim, and is also used for app-scheme links.
     * Tests run in order and the first match wins, so more specific substrings (trailing slash,
     * /collection/, /credits/, /create/designs) come before their shorter forms.
     */
    fun redirectGeneric(uri: Uri, url: String) {
        // URL up to the first query value, used to detect flags like "?team_up"
        val beforeFirstValue = url.substringBefore('=')
        val flagUrl = beforeFirstValue.substringBefore('&')
        val path = uri.path

        when {
            path?.startsWith("/editor/") == true -> {
                // Editor links need an id parameter; without one, the URL is offered for opening
                // elsewhere.
                val templateId = uri.getQueryParameter("id")

                if (templateId == null) {
                    showOpenElsewhere(uri.toString())
                } else {
                    showProgressDialog(R.string.loading)

                    // The editor opens in a coroutine; dismissing the loading dialog in the
                    // meantime finishes the activity.
                    progressDialog?.setOnDismissListener { finish() }

                    // Tied to lifecycleScope, so the job is cancelled if the activity is destroyed
                    // first.
                    lifecycleScope.launch {
                        redirectToEditorJob(templateId, uri)
                    }
                }
            }
            url.contains("/${RedirectTarget.INCENTIVE.nameLowercase}/") -> {
                // The last path segment is upper-cased and looked up in Incentive, so
                // .../some_name becomes SOME_NAME. A name with no matching constant makes valueOf
                // throw IllegalArgumentException.
                RedirectTarget.INCENTIVE.go(
                    this,
                    Incentive.valueOf(url.substring(url.lastIndexOf('/')).substring(1).toUpperCaseUS()).name,
                    andDo = RedirectGenericFinishAfterIncentive(this)
                )
            }
            else -> {
                // Discount flows on an upgrade path with a trailing slash are handled first and
                // return early. Their reason is the last segment with underscores turned into
                // spaces.
                if (url.contains("/${RedirectTarget.UPGRADE.nameLowercase}/")) {
                    val flow = uri.getQueryParameter("flow")

                    if (flow?.contains("discount") == true) {
                        showUpgradeOffer(uri, "Email discount campaign ${url.substring(url.lastIndexOf('/')).substring(1).replace('_', ' ')}")
                        return
                    }
                }

                when {
                    url.contains("/${RedirectTarget.UPGRADE.nameLowercase}/") -> {
                        // Business flows go to company customization, using the industry parameter
                        // and the cleaned last segment as the campaign. For example, a last
                        // segment of spring_sale?flow=business gives spring sale.
                        if (uri.getQueryParameter("flow") == "business") {
                            redirectToCompanyCustomization(
                                url,
                                customise = uri.getQueryParameter("industry"),
                                campaign = url.substring(url.lastIndexOf('/')).substring(1).substringBefore('?').replace('_', ' ')
                            )
                        } else if (!isInCompanyFlow() && (!isProPlusActive() || url.contains("Retention"))) {
                            RedirectTarget.UPGRADE.go(
                                this,
                                "Email campaign ${url.substring(url.lastIndexOf('/')).substring(1).substringBefore('?').replace('_', ' ')}",
                                uri.getQueryParameter("flow"),
                                andDo = RedirectGenericFinishAfterCampaignUpgrade(this)
                            )
                        }
                    }
                    // Without a trailing slash, the campaign comes from the reason query parameter
                    // instead of the path.
                    url.contains("/${RedirectTarget.UPGRADE.nameLowercase}") -> {
                        if (uri.getQueryParameter("flow") == "business") {
                            redirectToCompanyCustomization(url,
                                customise = uri.getQueryParameter("industry"),
                                campaign = uri.getQueryParameter("reason")
                            )
                        } else if (!isInCompanyFlow() && (!isProPlusActive() || uri.getQueryParameter("reason")?.contains("Retention") == true)) {
                            RedirectTarget.UPGRADE.go(
                                this,
                                "Email campaign ${uri.getQueryParameter("reason") ?: "unspecified"}",
                                uri.getQueryParameter("flow"),
                                andDo = RedirectGenericFinishAfterReasonUpgrade(this)
                            )
                        }
                    }
                    else -> {
                        // A discount flow under /credits/ with credits enabled returns here even
                        // when a companies user gets no screen, so the credit packs branch below
                        // is never reached for it.
                        if (url.contains("/credits/")) {
                            val flow = uri.getQueryParameter("flow")

                            if (flow?.contains("discount") == true && isCreditsEnabled()) {
                                if (!isCompaniesUser())
                                    startOnTopOfMainActivity(
                                        intentFor<CreditOfferActivity>(
                                            "FROM_REDIRECT" to true,
                                            "argReason" to "Email discount campaign ${url.substring(url.lastIndexOf('/')).substring(1).replace('_', ' ')}",
                                            "OFFER" to LimitedOffer("credits", "", 0L).toJson()
                                        )
                                    )
                                return
                            }
                        }

                        // Credit packs open over MainActivity only when credits are enabled and
                        // the user is not a companies user. The slash form uses the last path
                        // segment as the reason, and the slash-less form uses the reason
                        // parameter.
                        if (url.contains("/credits/") && isCreditsEnabled()) {
                            if (!isCompaniesUser() && !isCompaniesUser())
                                startOnTopOfMainActivity(
                                    intentFor<CreditPacksActivity>(
                                        "argReason" to "Email campaign ${url.substring(url.lastIndexOf('/')).substring(1).replace('_', ' ')}"
                                    )
                                )
                        } else if (url.contains("/credits") && isCreditsEnabled()) {
                            if (!isCompaniesUser())
                                startOnTopOfMainActivity(
                                    intentFor<CreditPacksActivity>(
                                        "argReason" to ("Email campaign " + (uri.getQueryParameter("reason") ?: "unspecified"))
                                    )
                                )
                        } else {
                            when {
                                url.contains("/${RedirectTarget.DOWNGRADE.nameLowercase}") -> {
                                    RedirectTarget.DOWNGRADE.go(this, andDo = RedirectGenericFinishAfterDowngrade(this))
                                }
                                url.contains("/${RedirectTarget.CREATE_PRINT.nameLowercase}") -> {
                                    RedirectTarget.CREATE_PRINT.go(this, andDo = RedirectGenericFinishAfterCreatePrint(this))
                                }
                                url.contains("/${RedirectTarget.CREATE_SOCIAL.nameLowercase}") || url.contains("/create_web") -> {
                                    RedirectTarget.CREATE_SOCIAL.go(this, andDo = RedirectGenericFinishAfterCreateSocial(this))
                                }
                                url.contains("/${RedirectTarget.TAB.nameLowercase}/") -> {
                                    // The raw last path segment is passed as the tab name with no
                                    // case change, unlike the incentive lookup.
                                    RedirectTarget.TAB.go(this, url.substring(url.lastIndexOf('/')).substring(1), andDo = RedirectGenericFinishAfterPathTab(this))
                                }
                                // Matches only when this key directly follows the ?, that is, when
                                // it is the first query parameter; the value is read from the tab
                                // query parameter.
                                url.contains("?${RedirectTarget.TAB.nameLowercase}=") -> {
                                    RedirectTarget.TAB.go(this, uri.getQueryParameter("tab"), andDo = RedirectGenericFinishAfterQueryTab(this))
                                }
                                url.contains("/wattpad/create") -> {
                                    if (isWattMicroApp) {
                                        // Only a URL with a query is recorded: the event is logged
                                        // and the text after the first ? is saved under
                                        // prefsKeyWattpadParams.
                                        if (url.contains("/create?")) {
                                            Analytics.logEvent("Wattpad create", true, true)

                                            putPreference(getUserPreferences(), "prefsKeyWattpadParams", url.substringAfter('?', url))
                                        }

                                        RedirectTarget.TAB.go(this, BottomTab.CREATE.name, andDo = RedirectGenericFinishAfterWattpadCreateTab(this))
                                    } else {
                                        // Outside the Watt micro app, installApp is called with
                                        // that app's package name and the wattpad/create route.
                                        installApp(App.WATT.packageName, "wattpad/create", RedirectGenericFinishAfterWattpadInstall(this))
                                    }
                                }
                                url.contains("/new_format") || url.contains("/${RedirectTarget.FORMAT.nameLowercase}") -> {
                                    // Both format_id and template_id may be null; FORMAT.go
                                    // receives them as they are.
                                    RedirectTarget.FORMAT.go(this, uri.getQueryParameter("format_id"), uri.getQueryParameter("template_id"), andDo = RedirectGenericFinishAfterFormat(this))
                                }
                                url.contains("/${RedirectTarget.ADD_VIDEO.nameLowercase}") -> {
                                    // The two parameters are joined as company:type; a missing one
                                    // appears as the text null because of string interpolation.
                                    RedirectTarget.ADD_VIDEO.go(this, "${uri.getQueryParameter("company")}:${uri.getQueryParameter("type")}", andDo = RedirectGenericFinishAfterAddVideo(this))
                                }
                                // Signed-in users without full access get no screen from this
                                // branch. Signed-out users see a message, with
                                // RedirectGenericTeamStart passed as the follow-up action.
                                url.contains("/team_up") || flagUrl.endsWith("?team_up") -> {
                                    if (isSignedIn()) {
                                        if (hasFullAccess())
                                            startOnTopOfMainActivity(intentFor<TeamActivity>())
                                    } else {
                                        showSignInMessage(
                                            R.string.you_will_be_taken_to_the_right_screen_after_you_sign_in,
                                            RedirectGenericFinishAfterTeamSignIn(this),
                                            RedirectGenericTeamStart()
                                        )
                                    }
                                }
                                url.contains("/ads") || flagUrl.endsWith("?ads") -> {
                                    startOnTopOfMainActivity(intentFor<MoreAppsActivity>())
                                }
                                url.contains("/remove_background") || url.contains("/background-remover") || flagUrl.endsWith("?remove_background") -> {
                                    RedirectTarget.REMOVE_BACKGROUND.go(this, andDo = RedirectGenericFinishAfterRemoveBackground(this))
                                }
                                url.contains("/collection/") -> {
                                    // Everything after /collection/, including any query, is used
                                    // as the collection value, so .../collection/abc gives abc. An
                                    // empty remainder becomes null.
                                    RedirectTarget.TEMPLATE_COLLECTION.go(this, url.substringAfter("/collection/", url).nullIfEmpty(), andDo = RedirectGenericFinishAfterCollectionPath(this))
                                }
                                url.contains("/collection") -> {
                                    RedirectTarget.TEMPLATE_COLLECTION.go(this, uri.getQueryParameter("type"), andDo = RedirectGenericFinishAfterCollectionType(this))
                                }
                                flagUrl.endsWith("?collection") -> {
                                    RedirectTarget.TEMPLATE_COLLECTION.go(this, uri.getQueryParameter("collection"), andDo = RedirectGenericFinishAfterCollectionQuery(this))
                                }
                                flagUrl.endsWith("?import_pdf") -> {
                                    RedirectTarget.TAB.go(this, "IMPORT_PDF", andDo = RedirectGenericFinishAfterImportPdfTab(this))
                                }
                                flagUrl.endsWith("?convert") -> {
                                    RedirectTarget.TAB.go(this, BottomTab.CONVERT.name, andDo = RedirectGenericFinishAfterConvertTab(this))
                                }
                                url.contains("/create/designs") -> {
                                    RedirectTarget.TAB.go(this, DrawerItem.designsItem().name, andDo = RedirectGenericFinishAfterDesignsTab(this))
                                }
                                url.contains("/create/templates") -> {
                                    // Templates open MORE in micro-app or video flavors and CREATE
                                    // otherwise; plain /create/ links switch to MORE only for
                                    // video.
                                    RedirectTarget.TAB.go(this, (if (hasMicroAppFlavor || isVideoFlavor) BottomTab.MORE else BottomTab.CREATE).name, andDo = RedirectGenericFinishAfterTemplatesTab(this))
                                }
                                url.contains("/create/") -> {
                                    RedirectTarget.TAB.go(this, (if (isVideoFlavor) BottomTab.MORE else BottomTab.CREATE).name, andDo = RedirectGenericFinishAfterCreateTab(this))
                                }
                                else -> {
                                    // Unrecognised links go through the update check before the
                                    // open-elsewhere dialog.
                                    forceUpdateOrOpenElsewhere(url)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles business upgrade links. In the Dorderio flavor without a micro-app flavor, the offer
     * screen opens here. Otherwise the Dorderio app is asked for its upgrade route, and this
     * activity finishes in openInApp's callback.
     */
    fun redirectToCompanyCustomization(url: String, customise: String?, campaign: String?) {
        if (isDorderioFlavor && !hasMicroAppFlavor) {
            lifecycleScope.launchOnMain {
                showUpgradeOffer(Uri.parse(url), campaign ?: "unspecified")
            }
        } else {
            openInApp(
                App.DORDERIO,
                "${RedirectTarget.UPGRADE.nameLowercase}?flow=business${campaign?.let { "&$it" } ?: ""}${customise?.let { "&$it" } ?: ""}"
            ) {
                finish()
            }
        }
    }

    /**
     * Starts the scrollable or the regular upgrade offer over MainActivity, choosing the layout
     * and price period from the flow parameter.
     */
    fun showUpgradeOffer(uri: Uri, reason: String) {
        // && binds tighter, so this returns without a screen in the company flow, or for Pro Plus
        // users whose reason lacks Retention.
        if (isInCompanyFlow() || isProPlusActive() && !reason.contains("Retention"))
            return

        val proPlusFlow = uri.getQueryParameter("flow")?.contains("pro_plus") == true

        // The scrollable layout is honoured only in the Dorderio and background-remover flavors;
        // every other flavor gets upgrade.
        val type = (
            if (isDorderioFlavor || isBackgroundRemoverFlavor)
                uri.getQueryParameter("flow")
            else null
        ).let {
            if (it?.contains("scrollable") == true)
                "upgradeScrollable"
            else
                "upgrade"
        }

        // Example: flow monthly_discount gives monthly, and flow discount gives annual.
        val period = uri.getQueryParameter("flow")?.let {
            if (it.contains("monthly"))
                "monthly"
            else
                "annual"
        } ?: "annual" // Default to show annual prices by default

        val offer = LimitedOffer(type, period, 0L)

        // Dispatches on offer.types; a value matching neither string starts no screen.
        when (offer.types) {
            "upgradeScrollable" -> {
                startOnTopOfMainActivity(
                    intentFor<ScrollableUpgradeOfferActivity>(
                        "FROM_REDIRECT" to true,
                        "argReason" to reason,
                        "PRO_PLUS_FLOW" to proPlusFlow,
                        "OFFER" to offer.toJson()
                    )
                )
            }
            "upgrade" -> {
                startOnTopOfMainActivity(
                    intentFor<UpgradeOfferActivity>(
                        "FROM_REDIRECT" to true,
                        "argReason" to reason,
                        "PRO_PLUS_FLOW" to proPlusFlow,
                        "OFFER" to offer.toJson()
                    )
                )
            }
        }
    }

    /**
     * Shows the could-not-load alert and passes the URL to its builder. As with the other alerts,
     * dismissal finishes the activity unless the flag was cleared. The activity finishes at once
     * when no progress dialog was dismissed or no alert could be shown.
     */
    fun showOpenElsewhere(url: String) {
        val finishOnDismiss = Ref.BooleanRef().apply { element = true }

        if (dismissProgressDialog()) {
            val dialog = showAlertDialog(alertCompat(
                R.string.could_not_load_url,
                R.string.error,
                OpenElsewhereDialogBuilder(finishOnDismiss, this, url)
            ))

            if (dialog != null) {
                dialog.setOnDismissListener {
                    if (finishOnDismiss.element)
                        finish()
                }
            } else {
                finish()
            }
        } else {
            finish()
        }
    }

    /**
     * MainActivity is brought to the front first: reused, reordered and without animation. The
     * target starts only in the callback given to startScreen, so it lands above MainActivity,
     * with StartOnTopFinishAction as its finishing action.
     */
    fun startOnTopOfMainActivity(intent: Intent) {
        startScreen(
            intentFor<MainActivity>().addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_NO_ANIMATION
            )
        ) {
            startScreen(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), StartOnTopFinishAction(this))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // An itemIndex of 0 or more selects a RedirectTarget constant. That target opens directly
        // with itemName, the argAction extra and any project from the intent, and the activity
        // finishes immediately.
        itemIndex.takeIf { it > -1 }?.let { RedirectTarget.values()[it] }?.let { target ->
            target.go(
                this,
                itemName,
                intent.getStringExtra("argAction"),
                project = projectFromIntent(intent)
            )
            finish()
        } ?: run {
            // Otherwise the link still has to be resolved, so a loading dialog stays up while
            // getDynamicLink runs with GetDynamicLink as its handler.
            showProgressDialog(R.string.loading)

            getDynamicLink(GetDynamicLink())
        }
    }
}
