/*
 * Lets the user pick an editor background, either from a fixed URL list given by restrictions or
 * from a paged server search filtered by category. onCreate must run first: it reads the
 * background restrictions and builds the fixed list. Whether that list is null decides the
 * category spinner, pagination, fetching and the cached elements. addAllItems appends transparent
 * and color options according to the restriction flags. A selection navigates back and posts a
 * delayed event.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Screen
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.model.Licenseable
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.isFunctionAllowed
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.utilities.mapJsonStringsTo
import com.dorderio.app.utilities.showToast
import com.dorderio.app.utilities.replaceImageSubPath as toThumbUrl
import com.dorderio.app.utilities.toStringList
import com.dorderio.app.utilities.test.imagePicker
import com.dorderio.core.util.nameLowercase
import com.dorderio.core.util.optStringNull
import com.dorderio.presentations.R
import org.json.JSONArray
import org.json.JSONObject

class BackgroundPicker : ElementPicker() {
    override val screen = Screen.BACKGROUND_PICKER

    /**
     * Background restriction object set in onCreate; null means there are no background
     * restrictions.
     */
    var backgroundDict: JSONObject? = null
    /**
     * Non-null only when restrictions supply images.list; it then replaces server search and
     * categories.
     */
    var backgrounds: ArrayList<Licenseable>? = null

    override val categoryKey: String = imagePicker.dropDown.backgroundCategory.key

    /**
     * Categories are shown only when no fixed background list came from restrictions and Dorderio
     * backgrounds are allowed.
     */
    override val hasCategorySpinner: Boolean
        get() = backgrounds == null && isFunctionAllowed("function_use_dorderio_background", restrictions)

    /**
     * Without categories no request is made; the list is only cleared and refilled.
     */
    override fun onLoadingChanged(loading: Boolean) {
        if (hasCategorySpinner) {
            fetchElements(loading, "api/search/backgrounds")

            super.onLoadingChanged(loading)
        } else {
            clearRecycler()
            reloadItems()
        }
    }

    override fun onScreenCreated(savedInstanceState: Bundle?) {
        super.onScreenCreated(savedInstanceState)

        imagePicker.imageList.backgrounds.set(recyclerView)
    }

    /**
     * Only the server search pages; a fixed restriction list never does.
     */
    override val supportsPagination get() = hasCategorySpinner && canPaginateElements

    override fun parseElements(response: JSONArray, metaData: JSONObject?, asImages: Boolean): List<EditorElement> {
        val rawElements = (0..<response.length()).map { response.getJSONObject(it) }
        return rawElements.map {
            val background = EditorElement(it.getString("id"), ElementType.background)
            background.dict = it
            background.url = it.getString("url")
            // Thumbnail is derived by swapping the size marker, e.g. "a-web.jpg" becomes
            // "a-thumb.jpg". URLs without "-web." stay unchanged, and a missing id or url throws
            // JSONException.
            background.thumbUrl = background.url!!.replace("-web.", "-thumb.")
            background
        }
    }

    /**
     * The fixed list wins, then the inherited cache if Dorderio backgrounds are allowed, otherwise
     * nothing.
     */
    override val cachedElements get() = backgrounds ?: if (isFunctionAllowed("function_use_dorderio_background", restrictions)) super.cachedElements else emptyList()

    override fun onElementSelected(item: Licenseable, v: View, position: Int) {
        trackElementSelected(item)
        goBack2()
        // Entries from the restriction list all share the id "background", so only their URL is
        // sent, tagged as restricted content. Server elements are sent whole.
        if ((item as? EditorElement)?.id == "background") {
            Event("cmdElementSelected", item.url, payload = RestrictedContentType.background).postDelayed(0L)
        } else {
            Event("cmdElementSelected", item).postDelayed(0L)
        }
    }

    override fun addAllItems(c: Collection<Licenseable>?) {
        // The extra options go after the given items; a null collection passes null through with
        // nothing added.
        super.addAllItems(c?.plus(arrayListOf<Licenseable>().apply {
            // run lets return@run skip both basic options at once.
            run {
                // In the company flow the basic options need restrictions that don't disallow colors
                if (isInCompanyFlow) {
                    // A missing "basic" object keeps the options; only an existing one without a
                    // true "color" removes them.
                    val basic = backgroundDict?.optJSONObject("basic")
                    if (backgroundDict == null || basic != null && !basic.optBoolean("color"))
                        return@run
                }

                backgroundDict?.optJSONObject("basic").let { basic ->
                    if (backgroundDict == null || basic == null || basic.optBoolean("image"))
                        add(EditorElement("id_transparent", ElementType.background))
                }

                // The color option is added whenever the company-flow check did not skip it.
                add(
                    EditorElement("id_color", ElementType.background).apply {
                        this.permissions = backgroundPermissions
                    }
                )
            }
        }))
    }

    override fun loadCategories() {
        // Category names come from each entry's "name" field. A failed request shows a toast only
        // while the screen is visible.
        FirestarterK<JSONArray>(lifecycleScope, "api/search/category?type=background") { r ->
            val response = r.body
            if (response != null) {
                val categories = ArrayList<String>()
                response.mapJsonStringsTo(categories) { it.optStringNull("name") }
                setCategories(categories)
            } else if (userVisible)
                showToast(R.string.we_could_not_process_your_request_at_this_time)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Restrictions are keyed by the lowercase element type name.
        backgroundDict = restrictions.optJSONObject(ElementType.background.nameLowercase)

        val images = backgroundDict?.optJSONObject("images")
        val list = images?.optJSONArray("list")

        // Any missing level (dict, images or list) leaves backgrounds null and selects server
        // mode.
        backgrounds = if (backgroundDict == null || images == null || list == null)
            null
        else {
            val urls = list.toStringList()
            urls.mapTo(ArrayList<Licenseable>(urls.size)) {
                EditorElement("background", ElementType.background).apply {
                    this.url = it

                    // Only http URLs get a derived thumbnail; other values leave thumbUrl unset.
                    if (it.startsWith("http"))
                        thumbUrl = it.toThumbUrl("/thumb/")
                }
            }
        }
    }

}
