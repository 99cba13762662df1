package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.StandardText
import com.dorderio.core.base.getFragmentSurfaceColor
import com.dorderio.core.base.getTextResource
import com.dorderio.presentations.R
import org.json.JSONArray
import org.json.JSONObject

/**
 * The text presets (heading, subheading, body) as rows showing each preset's text at its own size;
 * picking one adds a text element of that preset.
 */
class TextBannerPicker : ElementPicker() {

    override val screen = Screen.TEXT_BANNER_PICKER
    override fun getLayoutRes() = R.layout.fragment_static_list
    override val canPaginate get() = false

    override fun onScreenCreated(savedInstanceState: Bundle?) {
        super.onScreenCreated(savedInstanceState)

        view?.setBackgroundColor(getFragmentSurfaceColor())
    }

    /**
     * One text element per preset; the element id is the preset's name, as the editor reads the
     * preset back from it.
     */
    override val cachedElements: List<Licenseable>
        get() = StandardText.values().map { preset ->
            EditorElement(preset.name, ElementType.text).also { it.text = getTextResource(preset.textId).toString() }
        }

    override fun loadCategories() {}

    /** The presets are at hand: each load shows them (nothing is fetched). */
    override fun fetchItems(refresh: Boolean) {
        setItems(cachedElements)
        finishLoading()
    }

    /** Opened to replace the selected text (argEditorReplaceText), the preset's text goes to it, as MlsTextPicker's. */
    override fun onElementSelected(item: Licenseable, v: View, position: Int) {
        if (arguments?.getBoolean("argEditorReplaceText") == true)
            Event("cmdTextChanged", flag = true, text = (item as EditorElement).text).postDelayed(0L)
        else
            super.onElementSelected(item, v, position)
    }

    override fun getItemViewType(position: Int) = 0

    override fun onRefresh2() { }

    override fun getItemLayoutId(viewType: Int) = R.layout.item_text_banner

    override fun createViewHolder(viewType: Int, v: View) = TextBannerViewHolder(v)

    inner class TextBannerViewHolder(v: View) : BaseItemHolder(v) {
        val text: TextView = v.findViewById(R.id.tvText)

        override fun bind(position: Int, item: Licenseable) {
            val element = item as EditorElement

            text.text = element.text
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, StandardText.valueOf(element.id).textSizeSp.toFloat())
        }
    }

    override fun parseElements(response: JSONArray, json: JSONObject?, isPaginationResponse: Boolean): List<EditorElement> =
        emptyList()
}
