/*
 * Binds brand-kit placeholder views, each paired with a string key and a view id, to brand-kit
 * assets in a setup dialog. When the views are ready it loads the brand kit contents if none are
 * held yet, then shows the placeholders in use, wires their clicks and draws each one's stored
 * asset through setAssetView. A click asks brandKitContext for an asset for that key and passes
 * the result through tryAssetSet to onAssetSet. Chosen or newly uploaded assets go through
 * updateOrAdd to saveAsset, which patches the existing content record or posts a new one, then
 * onContentSaved logs analytics and clears generated templates. A visible progress view acts as a
 * busy lock: the click and save entry points return early while it shows.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.utilities.activeCompanyIdString
import com.dorderio.app.Dorderio
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.BrandKitContent
import com.dorderio.app.model.Cache
import com.dorderio.app.model.brandKitContents
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.Repository
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.getUserPreferences
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.core.base.getStringValue
import com.dorderio.core.base.putStringValue
import com.dorderio.core.base.resourceString
import com.dorderio.core.util.changeVisibility
import com.dorderio.core.util.checkIfOnline
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.report
import com.dorderio.core.util.toast
import com.dorderio.presentations.R
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * A null enabledKeys puts every key in use; otherwise only listed keys are shown and clickable.
 */
abstract class PlaceholderAssetSetup<T : BrandKitAsset>(
    protected val enabledKeys: List<String>? = null,
    vararg keys: Pair<String, Int>
) : SetupDialogBase() {
    /**
     * Draws the asset for key into v, or an empty placeholder when bka is null; a
     * ClassCastException thrown here is caught by tryAssetSet.
     */
    protected abstract fun setAssetView(v: ViewGroup?, key: String, bka: T?)

    protected val brandKitContext = BrandKitContext.assetsContext
    /**
     * With duplicate keys, toMap keeps the last view id.
     */
    private val viewIdsByKey = keys.toMap()
    /**
     * Receives a click's result after drawing; bka is null when nothing was chosen or the asset
     * didn't fit.
     */
    protected abstract fun onAssetSet(v: ViewGroup?, key: String, bka: T?)
    /**
     * Feeds the analytics "value" in onContentSaved; a null result there becomes "invalid".
     */
    protected abstract fun valueString(bka: T): String?

    private var editedKey: String = ""

    /** The placeholder key the user is filling now. */
    protected val currentKey: String get() = editedKey

    /** An existing brand kit element was picked for [key]: it becomes that placeholder's asset. */
    protected fun onBrandKitElementSelected(bka: T, key: String) = updateOrAdd(bka, key)

    /** Opens the picker that fills the placeholder [v] of [key]; image placeholders pick media. */
    protected open fun launchPhotoPicker(v: ViewGroup, key: String, asset: T?) {}

    protected val repository: Repository = Dorderio.repository

    /**
     * Null until the fragment's view exists, in which case the busy checks never block.
     */
    val progressView: View?
        get() = view?.findViewById(R.id.progressMain)

    /**
     * editedKey is set before the request so currentKey names this placeholder; it is also saved
     * in onSaveInstanceState.
     */
    private fun onPlaceholderClicked(v: View, key: String) {
        if (progressView?.visibility == View.VISIBLE)
            return

        editedKey = key
        progressView?.let { changeVisibility(View.VISIBLE, it) }

        brandKitContext.showByKey(key, this@PlaceholderAssetSetup) { bka: BrandKitAsset? ->
            progressView?.let { changeVisibility(View.GONE, it) }

            // The cast to the erased T can't fail here; a wrong asset type only surfaces inside
            // setAssetView.
            @Suppress("UNCHECKED_CAST")
            val asset = (bka as T?).tryAssetSet(v as ViewGroup, key)
            onAssetSet(v, key, asset)
        }
    }

    /**
     * Returns null for an unknown key or when the id resolves to something other than a ViewGroup.
     */
    private fun placeholderViewOf(key: String): ViewGroup? =
        viewIdsByKey[key]?.let { view?.findViewById<View>(it) as? ViewGroup }

    protected fun setupPlaceholders() {
        val keysInUse = mutableMapOf<String/* key */, Int/* id */>()

        viewIdsByKey.entries.forEach { (key, id) ->
            val inUse = enabledKeys == null || key in enabledKeys
            val placeholder = view?.findViewById<View>(id) as ViewGroup
            placeholder.visibility = if (inUse) View.VISIBLE else View.GONE

            if (inUse) {
                placeholder.setOnClickListener { clicked -> onPlaceholderClicked(clicked, key) }
                keysInUse[key] = id
            }
        }

        // Only in-use keys are requested, but every placeholder is redrawn, so hidden ones get
        // null. With keys a and b and enabledKeys [a], only a is fetched and b is drawn empty.
        BrandKitContent.getAssets(keysInUse.keys, brandKitContext, this@PlaceholderAssetSetup) { valuesByKeys ->
            viewIdsByKey.forEach { (key, id) ->
                val v = view?.findViewById<View>(id) as? ViewGroup ?: return@forEach
                @Suppress("UNCHECKED_CAST")
                val bk = valuesByKeys?.get(key) as T?
                bk.tryAssetSet(v, key)
            }

            // A null map means the fetch failed; all placeholders have already been reset to empty
            // before the error shows.
            if (valuesByKeys == null)
                showError()
        }
    }

    // Falls back to an empty placeholder when the asset doesn't fit it
    fun T?.tryAssetSet(v: ViewGroup, key: String): T? =
        try {
            setAssetView(v, key, this)
            this
        } catch (e: ClassCastException) {
            e.report()
            // Redraws the placeholder empty and returns null, so callers treat the asset as
            // absent.
            setAssetView(v, key, null)
            null
        }

    /**
     * checkIfOnline passes true when online, choosing "try again soon" over "check your
     * connection".
     */
    protected fun showError() =
        checkIfOnline {
            this@PlaceholderAssetSetup.toast("${resourceString(R.string.could_not_access_your_brand_kit)}\n" + resourceString(
                    if (it) R.string.please_try_again_soon else R.string.please_check_your_connection))
        }

    /**
     * Contents already held in brandKitContext skip the network fetch.
     */
    override fun onViewsReady(arguments: Bundle?) {
        super.onViewsReady(arguments)

        lifecycleScope.launchOnMain {
            if (brandKitContext.brandKitContents != null)
                setupPlaceholders()
            else {
                setProgressVisibility(View.VISIBLE)
                // The fetch result isn't checked; setupPlaceholders runs after it either way.
                withContext(ioDispatcher) {
                    repository.fetchAssetsWithoutPagination(brandKitContext, BrandKitAssetType.CONTENT, requireActivity())
                }
                setProgressVisibility(View.GONE)
                setupPlaceholders()
            }
        }
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)

        // Restores the key being edited after recreation; with nothing saved it stays as it was.
        editedKey = state?.getString("EDITED_KEY") ?: editedKey
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putString("EDITED_KEY", editedKey)
    }

    /**
     * Uploads bka as a new library asset, then links the returned asset to placeholderKey through
     * updateOrAdd.
     */
    protected fun addNewAndUpdateOrAdd(
        bka: T,
        placeholderKey: String
    ) {
        if (progressView?.visibility == View.VISIBLE)
            return

        progressView?.let { changeVisibility(View.VISIBLE, it) }

        // An unknown kind has no endpoint, so progress is hidden and the error shown.
        BrandKitAssetType.parseType(bka.kind)?.let { assetType ->
            val url = assetType.buildEndpoint(brandKitContext.isCompany)

            bka.isCached = true

            FirestarterK<JSONObject>(
                    url = url,
                    body = bka.toJson().toRequestBody(),
                    bearerToken = activeCompanyIdString
            ) { response ->
                progressView?.let { changeVisibility(View.GONE, it) }

                val json = response.result
                @Suppress("UNCHECKED_CAST")
                val newAsset = if (json != null && json.has("id")) assetType.parseAsset(json, true) as? T else null

                // Progress was hidden just above, which updateOrAdd needs, since it returns early
                // while progress is visible.
                if (newAsset != null)
                    updateOrAdd(newAsset, placeholderKey)
                else
                    showError()
            }
        } ?: run {
            progressView?.let { changeVisibility(View.GONE, it) }
            showError()
        }
    }


    /**
     * Loads the contents first when none are held, so saveAsset's getContentByKey searches the
     * loaded records.
     */
    protected fun updateOrAdd(
        bka: T,
        placeholderKey: String
    ) {
        if (progressView?.visibility == View.VISIBLE)
            return

        progressView?.let { changeVisibility(View.VISIBLE, it) }

        if (brandKitContext.brandKitContents == null) {
            lifecycleScope.launchOnMain {
                val response = withContext(ioDispatcher) {
                    repository.fetchAssetsWithoutPagination(brandKitContext, BrandKitAssetType.CONTENT, requireActivity())
                }

                // On success progress stays visible; saveAsset's request callback hides it.
                if (response.success)
                    saveAsset(this@PlaceholderAssetSetup, placeholderKey, bka)
                else {
                    progressView?.let { changeVisibility(View.GONE, it) }
                    showError()
                }
            }
        } else {
            saveAsset(this@PlaceholderAssetSetup, placeholderKey, bka)
        }
    }

    companion object {

        /**
         * Patches the content record for key when one exists, otherwise posts a new one; both
         * callbacks hide the progress view.
         */
        private fun <T : BrandKitAsset> saveAsset(host: PlaceholderAssetSetup<T>, key: String, asset: T) {
            val bkc = host.brandKitContext.getContentByKey(key)
            val context = host.brandKitContext
            if (bkc != null) {
                // Works on a copy built from the full JSON, so bkc is only changed after the
                // server accepts the patch; the copy sends the library id and type without an
                // embedded asset.
                val bkcTemp = BrandKitContent(bkc.toFullJson())
                bkcTemp.asset = null

                bkcTemp.libraryResourceId = asset.id
                bkcTemp.assetType = BrandKitAssetType.parseType(asset.kind)

                // The record's id is appended to the content endpoint, giving the endpoint, a
                // slash, then the id.
                val url = BrandKitAssetType.CONTENT.buildEndpoint(context.isCompany) + "/" + bkc.id
                FirestarterK<JSONObject>(
                        url = url,
                        method = MethodType.PATCH,
                        body = bkcTemp.toJson().toRequestBody(),
                        bearerToken = activeCompanyIdString
                ) { response ->
                    host.progressView?.let { changeVisibility(View.GONE, it) }

                    if (response.result != null) {
                        val group = host.placeholderViewOf(bkcTemp.key)
                        // The asset is kept only if a placeholder for the key exists and
                        // tryAssetSet accepts it; otherwise bkc.asset becomes null.
                        bkc.asset = group?.let { with(host) { asset.tryAssetSet(it, bkcTemp.key) } }
                        bkc.libraryResourceId = bkcTemp.libraryResourceId
                        bkc.assetType = bkcTemp.assetType
                        onContentSaved(host, bkc)
                    } else {
                        host.showError()
                    }
                }

            } else {
                val bkcNew = BrandKitContent()
                bkcNew.libraryResourceId = asset.id
                bkcNew.type = key
                bkcNew.asset = asset
                val url = BrandKitAssetType.CONTENT.buildEndpoint(context.isCompany)
                FirestarterK<JSONObject>(
                        url = url,
                        body = bkcNew.toJson().toRequestBody(),
                        bearerToken = activeCompanyIdString
                ) { response ->
                    host.progressView?.let { changeVisibility(View.GONE, it) }

                    val json = response.result
                    if (json != null) {
                        val content = BrandKitContent(json)
                        // When the response carries no asset, the locally chosen one is reused.
                        if (content.asset == null)
                            content.asset = bkcNew.asset

                        // Appends an object holding the new content's key as "type" to the stored
                        // JSON array, only if that preference already exists.
                        if (getUserPreferences().contains("prefsKeyDetails")) {
                            getUserPreferences().putStringValue(
                                    "prefsKeyDetails",
                                    JSONArray(getUserPreferences().getStringValue("prefsKeyDetails"))
                                            .put(JSONObject().put("type", content.key)).toString()
                            )
                        }

                        // The content joins the front of brandKitContents only if its loaded asset
                        // could be drawn into its placeholder.
                        content.getAsset(host.brandKitContext, null, null) { loaded: BrandKitAsset? ->
                            val group = host.placeholderViewOf(content.key)
                            @Suppress("UNCHECKED_CAST")
                            val shown = group?.let { with(host) { (loaded as T?).tryAssetSet(it, content.key) } }
                            if (shown != null) {
                                host.brandKitContext.brandKitContents?.add(0, content)
                                // bkcNew is passed, so the analytics value comes from the
                                // originally chosen asset.
                                onContentSaved(host, bkcNew)
                            } else {
                                host.showError()
                            }
                        }
                    } else {
                        host.showError()
                    }
                }
            }
        }

        /**
         * Logs an event named by the content key; an asset that isn't a T is logged as "invalid".
         */
        fun <T : BrandKitAsset> onContentSaved(
            host: PlaceholderAssetSetup<T>,
            content: BrandKitContent
        ) {
            @Suppress("UNCHECKED_CAST")
            val asset = content.asset as? T
            Analytics.logEventWithData(content.key, mapOf("value" to (asset?.let { host.valueString(it) } ?: "invalid")))

            // Generated templates are cleared after every save.
            Cache.clearGeneratedTemplates()
        }
    }

}
