/*
 * Intercepts the design editor WebView's traffic for DesignEditorActivity. Before editorLoaded is
 * true it answers GET requests from cached brand-kit assets or cached API responses; afterwards it
 * only watches page-update and background-removal requests to schedule refreshes. Load errors go
 * to the activity, and a navigation URL with the encoded logout command triggers silent sign-in or
 * a forced logout.
 */
package com.dorderio.app.activity.main

import android.annotation.TargetApi
import android.net.http.SslError
import android.os.Build
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.ServerConfig
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.getCachedResultForUrl
import com.dorderio.app.network.NetworkErrors
import com.dorderio.app.utilities.editor.EditorWebViewClient
import com.dorderio.app.utilities.logOut as forceLogout
import com.dorderio.app.utilities.getActiveCompanyId
import com.dorderio.app.utilities.getActiveCompanyIdString
import com.dorderio.app.utilities.isPartnerFlavor
import com.dorderio.core.base.runDelayed
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.getUrlPath
import com.dorderio.core.util.optStringNull
import com.dorderio.presentations.R
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import com.dorderio.app.model.Event

class DesignEditorWebViewClient(val activity: DesignEditorActivity, val passedInUrl: String) : EditorWebViewClient() {

    /**
     * Only cacheable brand-kit asset types are matched when serving from cache; built once per
     * client.
     */
    private val assetTypes = BrandKitAssetType.values().filterTo(ArrayList()) { it.isCacheable }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        Event("cmdWebViewLoaded").postDelayed(0L)
    }

    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) =
        activity.onWebViewError(failingUrl, description, errorCode)

    @TargetApi(Build.VERSION_CODES.M)
    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) =
        activity.onWebViewError(request?.url?.toString(), error?.description, error?.errorCode ?: -1)

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, sslError: SslError?) {
        if (!ServerConfig.isSslStrict)
            handler?.proceed()
        else
            handler?.cancel()
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url?.toString()
        Logger2.verbose("shouldOverrideUrlLoading: $url")
        when {
            // A URL carrying the encoded logout command is consumed by returning true; every other
            // URL returns false and loads normally.
            url != null && url.contains("cmd%22%3A%22logout%22%7D", false) -> {
                Logger2.info("Editor log out page, trying silent sign in")

                val now = System.currentTimeMillis()
                // Silent sign-in is retried only if the last auth failure was at least 45 seconds
                // ago; e.g. a failure 30 s ago fails the check, so the user is logged out and the
                // editor destroyed.
                if ((now - NetworkErrors.lastAuthFailureTime) / 1000 >= 3 * 15) {
                    activity.silentSignInWithStoredCredentials(url, ShouldOverrideUrlLoadingHandler(activity, passedInUrl))
                }
                else {
                    Logger2.error(Exception("Editor 403 after silent sign in"))
                    activity.forceLogout()
                    activity.destroyEditor()
                }

                return true
            }
        }

        return false
    }

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? =
        if (activity.editorLoaded) {
            val url = request?.url?.toString()
            val method = request?.method
            // Matches a PUT or PATCH to the current page (currentPage is 1-based, so page 2 reads
            // index 1) or a PATCH to the design, whose company segment is dorderio in the partner
            // flavor.
            when {
                ((method == "PUT" || method == "PATCH") && activity.projectId != null && url == ServerConfig.apiUrl + "business/projects/${activity.projectId}/pages/${activity.project?.pages?.getOrNull(activity.currentPage - 1)?.id}")
                    || (method == "PATCH" && activity.projectId != null && url == ServerConfig.apiUrl + "brand/companies/${(if (isPartnerFlavor()) "dorderio" else getActiveCompanyId())}/designs/${activity.projectId}") -> {
                    // Updates already counted as legacy page updates only use up one count
                    val legacyUpdate = synchronized(activity) {
                        if (activity.legacyPageUpdateCount > 0) {
                            activity.legacyPageUpdateCount--
                            true
                        } else false
                    }

                    // A non-legacy update reloads page data after 5 seconds; progress shows only
                    // with animations enabled on the pull-out animations screen, and
                    // pageDataRefresh gets the same flag.
                    if (!legacyUpdate) {
                        val showProgress = activity.animationState.enabled && activity.currentScreen?.screen == Screen.PULL_OUT_ANIMATIONS
                        Logger2.debug("Page properties set from editor, updating project in 5 seconds to get latest animation data")

                        if (showProgress)
                            activity.showProgressDialog(R.string.loading)

                        runDelayed(5_000L) { activity.pageDataRefresh(showProgress) }
                    }
                }

                method == "POST" && url != null -> {
                    // The remover URL from launch data, or the clippingmagic edit path, is
                    // inserted into the regex unescaped, so it is treated as a pattern.
                    if (Regex("https?://(www\\.)?${Dorderio.launchData?.optJSONObject("background_remover")?.optStringNull("inbuilt_background_remover_url", null) ?: "clippingmagic\\.com/api/v1/edit/"}.+").matches(url))
                        runDelayed(0L, activity::backgroundRemovalRefresh)
                }
            }

            super.shouldInterceptRequest(view, request)
        } else {
            // Before loading, each URL goes to checkTextForKeywords; only GET requests are served
            // from cache, others go to the base class.
            val url = request?.url?.toString()
            DesignEditorActivity.checkTextForKeywords(activity, url)
            var customFilteredAssets: List<BrandKitAsset>? = null

            if (request?.method == "GET" && url != null) {
                // buildEndpoint(false) selects user assets and buildEndpoint(true) company assets;
                // any stops at the first matching type, and the cache is used only if that lookup
                // was non-null.
                if (assetTypes.any { type ->
                    if (url.endsWith(type.buildEndpoint(false), false)) {
                        customFilteredAssets = BrandKitContext.USER_ASSETS.getCachedAssets(type)
                        true
                    }
                    else if (url.endsWith(type.buildEndpoint(true), false)) {
                        customFilteredAssets = BrandKitContext.COMPANY_ASSETS.getCachedAssets(type)
                        true
                    }
                    else
                        false
                } && customFilteredAssets != null) {
                    Logger2.debug("Grabbed from cache for editor: $url - ${customFilteredAssets!!.size} elements")

                    // An empty cached list becomes 204 No Content with an empty body rather than
                    // an empty JSON array.
                    if (customFilteredAssets!!.isEmpty())
                        WebResourceResponse("application/json", "utf-8", HttpURLConnection.HTTP_NO_CONTENT, "No Content", DesignEditorActivity.corsHeaders, "".byteInputStream())
                    else {
                        var json = JSONArray()
                        // Each asset is serialised with its id added and, when present, its
                        // licenseId under the key licence.
                        customFilteredAssets!!.forEach { json.put(it.toJson(JSONObject()).put("id", it.id).apply { it.licenseId?.let { put("licence", it) } }) }
                        json.toString().let { s ->
                            WebResourceResponse("application/json", "utf-8", HttpURLConnection.HTTP_OK, "OK", DesignEditorActivity.corsHeaders, s.byteInputStream())
                        }
                    }
                } else {
                    // Drops everything up to the first slash and a leading api/, then maps both
                    // company-id forms of the design path onto the one cache key built with the
                    // string id.
                    val urlPath = url.getUrlPath().substringAfter('/').removePrefix("api/")
                    val projectId = activity.projectId
                    val cacheUrl = if (urlPath == "brand/companies/${getActiveCompanyId()}/designs/$projectId"
                        || urlPath == "brand/companies/${getActiveCompanyIdString()}/designs/$projectId")
                        ServerConfig.apiUrl + "brand/companies/${getActiveCompanyIdString()}/designs/$projectId"
                    else url
                    // A cache miss returns null, so the WebView fetches from the network.
                    val project = getCachedResultForUrl(cacheUrl)

                    if (project != null) {
                        Logger2.debug("Grabbed from cache for editor: $url")

                        when {
                            // API and editor URLs get status codes and CORS headers, a cached []
                            // becoming 204; other URLs get a plain JSON response.
                            url.startsWith(ServerConfig.apiUrl, false) || url.startsWith(ServerConfig.editorUrl, false) -> when {
                                project == "[]" -> WebResourceResponse("application/json", "utf-8", HttpURLConnection.HTTP_NO_CONTENT, "No Content", DesignEditorActivity.corsHeaders, "".byteInputStream())
                                else -> WebResourceResponse("application/json", "utf-8", HttpURLConnection.HTTP_OK, "OK", DesignEditorActivity.corsHeaders, project.byteInputStream())
                            }

                            else -> WebResourceResponse("application/json", "utf-8", project.byteInputStream())
                        }
                    } else null
                }
            } else super.shouldInterceptRequest(view, request)
        }
}

/** The cached response for [url] (the argument form this client calls it in). */
private fun getCachedResultForUrl(url: String): String? = url.getCachedResultForUrl()
