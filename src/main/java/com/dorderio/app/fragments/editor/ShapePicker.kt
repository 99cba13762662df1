/*
 * Shows a picker of vector shapes, either loading each category's path list from a bundled JSON
 * asset or asking another component through events, and turns each path into an SVG preview
 * element. fetchItems maps the selected category to an index into shapeCategories, and showItems
 * places the results: it replaces or appends list items, fills Cache.pickerElements and updates
 * recyclerState paging. With no category selected, each page is one whole category, loaded in
 * order. lastQuery guards against late results once the category has changed.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.recyclerState
import com.dorderio.app.model.Size
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.isLoggedIn
import com.dorderio.app.utilities.test.elementPicker
import com.dorderio.app.utilities.toast
import com.dorderio.core.base.getResourceId
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.isAlive
import com.dorderio.core.util.log
import com.dorderio.core.util.snakeToTitle
import com.dorderio.presentations.R
import org.json.JSONArray
import org.json.JSONObject
import com.dorderio.presentations.R.string as StringRes

class ShapePicker : ElementPicker() {
    companion object {
        val shapeCategories = arrayListOf("basic", "animal", "arrow", "dialog_balloon", "electronics", "flowchart", "game", "math", "misc", "music", "object", "symbol", "web")
    }

    override val screen: com.dorderio.app.Screen
        get() = Screen.SHAPE_PICKER

    override val emptyMessageResId: Int
        get() = if (isLoggedIn) StringRes.no_results else R.string.sign_in_to_gain_completely_free_access_to_hundreds_of_customizable_shapes

    override val spinnerContentDescription get() = elementPicker.dropDown.shapeCategory.key

    /**
     * Paging is allowed only in the unfiltered view, where each page is the next category.
     */
    @Suppress("INAPPLICABLE_JVM_NAME") @get:JvmName("isPaginationAllowedValue")
    override val isPaginationAllowed: Boolean
        get() = isPaginationEnabled && category.isEmpty()

    /**
     * If set to true, shapes and categories are requested through `cmdRequestShapes` and
     * `cmdRequestShapeCategories` events and arrive as `cmdProcessShapes` and `cmdGotShapeCategories` events,
     * otherwise this fragment loads the [shapeCategories] itself.
     */
    var delegateShapeRequests = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing argument or missing arguments leave this false, so the fragment reads the
        // assets itself.
        delegateShapeRequests = arguments?.getBoolean("argDelegateShapeRequests") == true
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)
        elementPicker.shapeList.set(recyclerView)
    }

    override fun parseElements(array: JSONArray, duplicate: JSONObject?, instantiated: Boolean): List<EditorElement> {
        // Each element's id is its position in the array, so ids repeat across categories.
        return (0 until array.length()).map { array.getJSONObject(it) }.mapIndexed { index, json ->
            val size =
                if (json.has("size"))
                    // A shape's own size comes first, then the duplicate object's size, then 300.
                    // In fetchItems the duplicate is the whole response, so a top-level size
                    // applies to every shape without one.
                    json.getDouble("size").toFloat()
                else if (duplicate == null || !duplicate.has("size"))
                    300f
                else
                    duplicate.getDouble("size").toFloat()

            // The path gets a margin of one twentieth of its size on each side. For size 300, the
            // margin is 15, the viewBox is 330 by 330 and the stroke width is 3.
            val margin = size / 20f
            val parentSize = size + 2f * margin
            val svgViewBox = "0 0 $parentSize $parentSize"

            val strokeWidth = size / 100f
            val path = json.getString("path")

            val pathElement = "<path transform='translate($margin, $margin)' fill='#F0EEFC' stroke='#6659E3' stroke-width='$strokeWidth' stroke-dasharray='none' d='$path'></path>"
            val shapeString = "<svg xmlns='http://www.w3.org/2000/svg' width='100' height='100' viewBox='$svgViewBox'>$pathElement</svg>"

            log("svg2: $shapeString")

            EditorElement(index.toString(), ElementType.shape).apply {
                svgString = shapeString
                svgPath = path
                fillColor = "#F0EEFC"
                strokeColor = "#6659E3"
                this.strokeWidth = strokeWidth
                this.size = Size(size, size)
            }
        }
    }

    private var lastQuery = ""
    private var categoryIndex = -1

    override fun fetchItems(refresh: Boolean) {
        super.fetchItems(refresh)

        lastQuery = category
        // Entries of categories sit one place after their shapeCategories counterparts.
        // categories[3] maps to index 2, while categories[0] or an unknown category gives a
        // negative index.
        categoryIndex = categories.indexOf(category) - 1

        if (categoryIndex < 0) { // no specific category selected
            category = ""
            // A refresh restarts at the first category, and otherwise loads the one after the last
            // loaded page. For example, page 2 leads to index 3.
            categoryIndex = if (refresh) 0 else recyclerState.page + 1 // next category after the last loaded
        }

        if (!refresh && category.isEmpty() && categories.isNotEmpty()) {
            // In unfiltered mode showItems stores each page under the key of
            // categories[categoryIndex + 1], so a stored entry here is served without a new
            // request.
            val nextCategory = categories.getOrNull(categoryIndex + 1)
            val payload = Cache.pickerElements["${screen.name}_$nextCategory"]

            if (payload != null && payload.isNotEmpty()) {
                showItems(payload, true)
                return
            }
        }

        if (delegateShapeRequests) {
            // The category index is the payload. The answer comes back as cmdProcessShapes.
            Event("cmdRequestShapes", categoryIndex).postDelayed(0L)
        } else {
            FirestarterK<JSONObject>(
                lifecycleScope,
                "assets/js/editor/modules/shapelib/${shapeCategories[categoryIndex]}.json",
                completion = {
                    if (lastQuery == category && isAlive()) {
                        if (it.result != null && it.result.has("data"))
                            showItems(parseElements(it.result.getJSONArray("data"), it.result).toMutableList(), false)
                        else {
                            if (userVisible)
                                toast(R.string.we_could_not_process_your_request_at_this_time)

                            showEmptyState()
                        }
                    }
                }
            )
        }
    }

    fun showItems(items: MutableList<Licenseable>, fromCache: Boolean) {
        // This branch and the next two handle a selected category, which shows its own list in
        // place of the whole view.
        if (fromCache && category.isNotEmpty()) {
            setItems(items)
        } else if (items.isEmpty() && category.isNotEmpty()) {
            showEmptyState()
        } else if (items.isNotEmpty() && category.isNotEmpty()) {
            Cache.pickerElements.put(dataKey, items)
            onCacheUpdated()
            setItems(items)
        } else if (items.isNotEmpty()) {
            if (!fromCache) {
                // A fresh first page clears the per-category page cache, so stale pages are not
                // served afterwards.
                if (categoryIndex == 0) {
                    for (shapeCategory in categories)
                        Cache.pickerElements.remove("${screen.name}_$shapeCategory")
                }

                val nextCategory = categories.getOrNull(categoryIndex + 1)

                if (nextCategory != null) {
                    val key = "${screen.name}_$nextCategory"
                    Cache.pickerElements.put(key, items.toMutableList())
                    onCacheUpdated(key)
                }
            }

            recyclerState.page = categoryIndex
            // No more pages once the index reaches categories.lastIndex - 1. With 14 entries in
            // categories, index 12 is the final page.
            recyclerState.hasMore = categoryIndex < categories.lastIndex - 1

            if (categoryIndex == 0) {
                Cache.pickerElements.put(dataKey, items)
                onCacheUpdated()
                setItems(items)
            } else {
                // Later pages extend the cached list under dataKey, if there is one, so it mirrors
                // the shown list.
                Cache.pickerElements[dataKey]?.addAll(items)

                addItems(items)
            }
        }

        // Reached on every branch, including empty results, so the loading state always ends.
        finishLoading()
    }

    override fun onEventMainThread(event: Event) {
        super.onEventMainThread(event)

        when (event.command) {
            "cmdProcessShapes" -> {
                if (lastQuery == category)
                    // The same lastQuery guard as the asset path applies here, and results for an
                    // older category are ignored.
                    showItems(parseElements(event.payload as JSONArray).toMutableList(), false)
            }
            "cmdGotShapeCategories" -> {
                showCategories(event.payload as MutableList<String>)
            }
        }
    }

    override fun loadCategories() {
        if (delegateShapeRequests)
            Event("cmdRequestShapeCategories").postDelayed(0L)
        else {
            showCategories(shapeCategories.mapTo(ArrayList()) {
                // Labels come from the string resource shapes_<category> when it exists, and
                // otherwise from snakeToTitle.
                val resId = getResourceId("shapes_$it", "string")
                if (resId != 0) getTextResource(resId) else it.snakeToTitle()
            })
        }
    }
}
