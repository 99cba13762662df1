/*
 * Top-level helpers that confirm brand kit additions with dialogs, adapt untyped callbacks to
 * obtainLicense, and fetch a project, the states for a code from a bundled JSON asset, and
 * scheduled posts. Network reads go through FirestarterK, given the context's lifecycleScope or
 * null when there is no context, and each result reaches its callback inside that request's
 * completion block. fetchStates reads the asset in a coroutine on the IO dispatcher and hands its
 * map back on the UI thread. fetchScheduledPosts parses, sorts, filters, merges equal entries and
 * drops posts that have no targets before returning a set.
 */
package com.dorderio.app.utilities

import org.jetbrains.anko.okButton
import android.app.Activity
import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.dorderio.app.ServerConfig
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.BrandKitElement
import com.dorderio.app.model.BrandKitImage
import com.dorderio.app.model.Project
import com.dorderio.app.model.ScheduledPost
import com.dorderio.app.model.Size
import com.dorderio.app.model.putCachedResult
import com.dorderio.app.network.FirestarterK
import com.dorderio.core.base.getString
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.AsyncContext
import com.dorderio.core.util.Logger
import com.dorderio.core.util.alertCompatMessage
import com.dorderio.core.util.fromJsonOrNull
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchWithDispatcher
import com.dorderio.core.util.lifecycleScope
import com.dorderio.core.util.readString
import com.dorderio.core.util.showDialog
import com.dorderio.core.util.uiThread
import com.dorderio.presentations.R
import java.util.Date
import java.util.concurrent.CancellationException
import com.google.gson.reflect.TypeToken
import org.json.JSONArray
import org.json.JSONObject

/**
 * Company scope is read from the first asset only, and only the first BrandKitImage is shown. If
 * there is neither an image nor any element, no dialog opens and andDo is never called.
 */
fun Context.showAddedToBrandKit(assets: List<BrandKitAsset>, andDo: (() -> Unit)?) {
    val isForCompany = assets.firstOrNull()?.context?.isCompany == true
    val image = assets.firstOrNull { it is BrandKitImage }
    val elements = assets.filterIsInstance<BrandKitElement>()

    // When both kinds were added, the elements dialog follows the image one
    if (image != null && elements.isNotEmpty()) {
        // andDo is passed on to the elements step, so it runs only after that second dialog.
        showLicenseAddedDialog(image) { addElementsToBrandKit(elements, this, isForCompany, andDo) }
    } else if (image != null) {
        showLicenseAddedDialog(image, andDo)
    } else if (elements.isNotEmpty()) {
        addElementsToBrandKit(elements, this, isForCompany, andDo)
    }
}

/**
 * One element gets the same licence dialog as an image. Two or more, or an empty list, get a
 * single summary alert that names workspace or personal assets according to isForCompany.
 */
fun addElementsToBrandKit(assets: List<BrandKitElement>, context: Context, isForCompany: Boolean, andDo: (() -> Unit)?) {
    val singleAsset = assets.singleOrNull()

    if (singleAsset != null) {
        context.showLicenseAddedDialog(singleAsset, andDo)
    } else {
        val howToFindText = getString(
            R.string.find_this_whole_set_of_elements_in_the_editor_by_tapping_on_elements_and_then_s,
            getTextResource(if (isForCompany) R.string.workspace_assets else R.string.my_assets)
        )

        val dialog = context.alertCompatMessage(howToFindText, getTextResource(R.string.added_to_your_brand_elements), AddedToBrandKitAlert)
            .showDialog()

        // When showDialog returns null, andDo is never invoked. Otherwise andDo runs when the
        // dialog is dismissed, not when it is shown.
        if (dialog != null && andDo != null)
            dialog.setOnDismissListener { andDo() }
    }
}

/**
 * The company id is read at call time, so the path follows whichever company is active. callback
 * gets null when the response has no JSON or makeProjectFromJson returns null.
 */
fun Context?.fetchProjectWithId(projectId: String, callback: suspend (Project?) -> Unit) {
    val pathProject = "brand/companies/${getActiveCompanyIdString()}/designs/$projectId"

    FirestarterK<JSONObject>(this?.lifecycleScope, pathProject, env = ServerConfig.getServerUrl()) { w ->
        val project = w.json?.let { json -> makeProjectFromJson(json) }

        if (project != null) {
            Logger.log("project fetched with id: ${project.encodedId}")
            // Only a parsed project's raw JSON is cached, keyed by the server URL followed by the
            // same path used for the request.
            putCachedResult(ServerConfig.getServerUrl() + pathProject, w.json!!)
        }

        callback(project)
    }
}

/**
 * Defaults a null context to EDITOR_USER_ASSETS and passes no asset type. The untyped handler is
 * wrapped as the typed four-argument error callback and its return value is dropped. Results
 * arrive at callback as the pair passed to obtainLicense's result lambda.
 */
suspend fun requestWithDefaults(
    asyncContext: AsyncContext<*>,
    json: JSONObject,
    size: Size,
    tag: String?,
    context: BrandKitContext?,
    handler: ((Any?, Any?, Any?, Any?) -> Any?)?,
    callback: (Any?, Any?) -> Any?
) {
    // The type argument is erased, so this cast is not checked here.
    @Suppress("UNCHECKED_CAST")
    (asyncContext as AsyncContext<Activity>).obtainLicense(
        json, JSONObject(), size, tag, context ?: BrandKitContext.EDITOR_USER_ASSETS, null,
        handler?.let { h -> { a: Activity, code: String, t: Throwable, info: JSONObject -> h(a, code, t, info); Unit } }
    ) { a, assets -> callback(a, assets) }
}

/**
 * Same callback bridging as requestWithDefaults, but data, context and type are passed through
 * unchanged, so a null context stays null.
 */
fun launchWithDefaults(
    launcher: Activity,
    json: JSONObject,
    data: JSONObject = JSONObject(),
    size: Size,
    tag: String?,
    context: BrandKitContext? = null,
    type: BrandKitAssetType? = null,
    handler: ((Any?, Any?, Any?, Any?) -> Any?)? = null,
    callback: (Any?, Any?) -> Any?
) = launcher.obtainLicense(
    json, data, size, tag, context, type,
    handler?.let { h -> { a: Activity, code: String, t: Throwable, info: JSONObject -> h(a, code, t, info); Unit } }
) { a, assets -> callback(a, assets) }

fun FragmentActivity.showCantProcessRequestAlert() {
    // The message is two lines, the apology then the retry text, under the oops title.
    alertCompatMessage("""${getTextResource(R.string.we_could_not_process_your_request_at_this_time)}
${getTextResource(R.string.please_try_again_soon)}""", getTextResource(R.string.oops), CantProcessRequestAlert).showDialog()
}

/**
 * callback always runs on the UI thread and gets an empty map when the file is missing, unparsable
 * or has no entry for code. onError runs from the background block, before callback, only for a
 * null parse result (with null) or a thrown error.
 */
fun Context.fetchStates(code: String, onError: ((Throwable?) -> Unit)? = null, callback: (Map<String, String>) -> Unit) {
    launchWithDispatcher(lifecycleScope, ioDispatcher) {
        val ref = java.lang.ref.WeakReference(this@fetchStates)
        val countryList = try {
            val stream = ref.get()?.assets?.open("country_states.json")

            if (stream != null) {
                val result: Map<String, Map<String, String>>? =
                    stream.readString().fromJsonOrNull(object : TypeToken<Map<String, Map<String, String>>>() {}, "")

                if (result == null)
                    onError?.invoke(null)

                result
            } else
                null
        } catch (e: Throwable) {
            // Cancellation is rethrown so the coroutine stops instead of being reported through
            // onError.
            if (e is CancellationException)
                throw e

            onError?.invoke(e)
            null
        }

        // With a parsed shape of {"A": {"x": "X"}}, code "A" yields {x=X} and any other code
        // yields an empty map.
        val states = countryList?.get(code)
        if (states != null) uiThread { callback(states) }
        else uiThread { callback(emptyMap()) }
    }
}

/** [fetchScheduledPosts] in the form that passes the context and the filters as an array. */
@JvmName("fetchScheduledPostsFor")
fun fetchScheduledPosts(context: Context?, futurePostsOnly: Boolean, filters: Array<String>, callback: (Set<ScheduledPost>?) -> Unit) =
    context.fetchScheduledPosts(futurePostsOnly, *filters, callback = callback)

/**
 * filters are raw query pairs joined with "&". For example, filter "a=1" with futurePostsOnly
 * gives schedulepost/getposts?a=1&posted=0, while no filters and no flag give no query string.
 * callback gets null when the response has no JSON.
 */
fun Context?.fetchScheduledPosts(futurePostsOnly: Boolean, vararg filters: String, callback: (Set<ScheduledPost>?) -> Unit) {
    var queryParameters = filters.asList()

    if (futurePostsOnly)
        queryParameters += "posted=0"

    FirestarterK<JSONArray>(this?.lifecycleScope, "schedulepost/getposts${if (queryParameters.isNotEmpty()) "?${queryParameters.joinToString("&")}" else ""}") {
        if (it.json != null) {
            val socialTargets = getSocialTargets()
            // Without a context there is no parser, so the mapping lambda returns null for every
            // entry.
            val parser = this@fetchScheduledPosts?.let { context -> ScheduledPostParser(context, socialTargets ?: emptyList()) }

            val resultsAscending = arrayListOf<ScheduledPost>()
            it.json!!.mapJsonObjectsTo(resultsAscending) { parser?.invoke(this) }

            // Sorting is by earliest post time. A post with no times has a null minimum and sorts
            // first.
            resultsAscending.sortBy { post -> post.postTimes.minOrNull() }

            val now = Date()

            val posts =
                if (futurePostsOnly)
                    // Keeps unposted posts with at least one time after now. An unposted post
                    // whose times are all past is dropped.
                    resultsAscending.filterTo(ArrayList()) { post -> !post.isPosted && post.postTimes.any { time -> time.after(now) } }
                else
                    resultsAscending

            // Entries equal to each other are combined into the first one kept
            for (post in resultsAscending) {
                // Merging iterates every parsed post, so one removed by the future filter still
                // folds its data into a kept equal post.
                posts.find { it == post }?.apply {
                    details.putAll(post.details)
                    targetIds += post.targetIds
                    postTimes += post.postTimes
                    imageUrls += post.imageUrls
                }
            }

            // Runs after merging, so an entry with no targets of its own survives if an equal
            // entry supplied some.
            posts.removeAll { post -> post.targetIds.isEmpty() }

            // Equal duplicates are still in the list here. toSet keeps the first of each equal
            // group, which is the one holding the merged data.
            callback(posts.toSet())
        } else {
            callback(null)
        }
    }
}
