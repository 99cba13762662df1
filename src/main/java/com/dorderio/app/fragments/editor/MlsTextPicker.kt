/*
 * Lists the fields of an MlsResult passed in the arguments as text elements, with an optional
 * header row showing the result itself. Each JSON key becomes an EditorElement only when the brand
 * kit "feed" assets contain one whose smartAssetType equals that key, and the asset's title is
 * used as the label. Keys containing "price" are formatted as money using the first key containing
 * "currency". onCreate must read the arguments before cachedElements or the header are used.
 * Selecting an element either posts its text as a change event or falls back to the parent picker.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.MlsResult
import com.dorderio.app.model.StandardText
import com.dorderio.app.utilities.Iab
import com.dorderio.app.utilities.getCurrencyFormat
import com.dorderio.app.utilities.formatUsd
import com.dorderio.core.base.getFragmentSurfaceColor
import com.dorderio.core.util.getExtra
import com.dorderio.presentations.R
import com.google.gson.reflect.TypeToken
import org.json.JSONArray
import org.json.JSONObject

class MlsTextPicker : ElementPicker() {
    var mlsResult: MlsResult? = null
    override fun getLayoutRes() = R.layout.fragment_static_list
    /**
     * The list is built entirely in memory, so there is nothing to page.
     */
    override val canPaginate get() = false
    var replaceText = false

    override fun onScreenCreated(savedInstanceState: Bundle?) {
        super.onScreenCreated(savedInstanceState)
        
        view?.setBackgroundColor(getFragmentSurfaceColor())
    }

    /**
     * The screen counts as empty only when the parent finds it empty and no MLS elements were
     * built.
     */
    override fun isEmptyView() = super.isEmptyView() && cachedElements.isEmpty()

    /**
     * There is one header row, and only when a result was passed.
     */
    override val headerCount get() = if (mlsResult != null) 1 else 0
    override val cachedElements: List<Licenseable>
        get() =
            mlsResult?.joKeys?.let { mlsJson ->
                val currency = mlsJson.keys().asSequence()
                    .firstOrNull { "currency" in it }
                    ?.let(mlsJson::getString)

                mlsJson.keys().asSequence().mapNotNull { key ->
                    ((Cache.brandKitAssetMap?.get("feed")?.firstOrNull {
                        it.smartAssetType == key
                    })?.let { brandKitAsset ->
                        EditorElement(StandardText.BODY.name, ElementType.text).also {
                            it.mediaId = brandKitAsset.title

                            // optDouble gives NaN for a price value that is not numeric.
                            val price = if ("price" in key) mlsJson.optDouble(key) else null

                            it.text = when {
                                // Int.MIN_VALUE serves as a marker for a value that is not an
                                // integer, and then the raw string is used: "bedrooms": 3 gives
                                // "3", and "view": "ocean" gives "ocean".
                                price == null -> mlsJson.optInt(key, Int.MIN_VALUE)
                                    .takeIf { number -> number > Int.MIN_VALUE }?.toString()
                                    ?: mlsJson.getString(key)
                                price.isNaN() -> "${mlsJson.getString(key)} $currency"
                                // "usd" and "us$" match case-insensitively, while "$" must match
                                // exactly.
                                currency != null && (currency.equals("usd", true) || currency.equals("us\$", true) || currency == "\$") ->
                                    price.formatUsd()
                                currency != null -> getCurrencyFormat(currency).format(price)
                                else -> Iab.PRICE_FORMAT.format(price).trim()
                            }
                        }
                    })
                }
            }?.toList()
            ?: super.cachedElements

    override fun loadCategories() {}

    override fun getItemViewType(position: Int) = 0

    override fun onRefresh2() { }

    override fun onElementSelected(item: Licenseable, v: View, position: Int) {
        toolbarActivity?.setAppBarExpanded(null, true)

        // In replace mode, the chosen element's text is posted right away instead of the parent's
        // selection handling. The cast holds for the elements built above.
        if (replaceText) {
            Event(
                "cmdTextChanged",
                flag = true,
                text = (item as EditorElement).text
            ).postDelayed(0L)
        } else
            super.onElementSelected(item, v, position)
    }

    override val screen = Screen.MLS_TEXT_PICKER

    override fun getItemLayoutId(viewType: Int) =
        if (viewType == -2) R.layout.item_mls_result_selected
        else R.layout.item_text_with_label

    override fun createViewHolder(viewType: Int, v: View) =
        if (viewType == -2)
            /**
             * mlsResult must be non-null here, which matches headerCount being 1 only when it is.
             */
            MlsResultViewHolder(this, v, mlsResult!!)
        else
            TextItemViewHolder(v)

    inner class TextItemViewHolder(v: View) : BaseItemHolder(v) {
        val text: TextView = v.findViewById(R.id.tvText)
        val label: TextView = v.findViewById(R.id.tvLabel)

        override fun bind(position: Int, item: Licenseable) {
            val element = item as EditorElement

            text.text = element.text
            // The label shows the brand kit asset title stored in mediaId.
            label.text = element.mediaId
        }
    }

    /**
     * Server responses add nothing; items come only from cachedElements.
     */
    override fun parseElements(response: JSONArray, json: JSONObject?, isPaginationResponse: Boolean): List<EditorElement> =
        emptyList()

    private class MlsResultTypeToken : TypeToken<MlsResult>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mlsResult = arguments?.getExtra("item", MlsResultTypeToken())
        replaceText = arguments?.getBoolean("argEditorReplaceText") == true
    }

    private val viewCache = mutableMapOf<Int, View>()

    override fun clearViewCache() {
        viewCache.clear()
    }

    /**
     * As in LockableRecyclerScreenFragment, a view that is not found is not cached and is looked
     * up again on the next call.
     */
    override fun findViewByIdCached(id: Int): View? =
        viewCache.getOrPut(id) { view?.findViewById(id) ?: return null }
}
