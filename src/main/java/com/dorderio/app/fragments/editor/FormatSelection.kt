/*
 * Shows the size repository's categories as expandable sections of leaf formats, plus a
 * custom-size row, and posts an event when a format is tapped. loadItems turns each repository
 * category and its formats into FormatCategory and LayoutFormat items. getItemLayoutId and
 * createViewHolder then pick a layout and a holder for each view type. The custom width and height
 * live in fragment fields: the holder's text listeners write them and onSaveInstanceState saves
 * them. onCreate keeps the saved bundle so the holder's init can read the values back.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.CustomSizeHolder
import com.dorderio.app.fragments.create.FormatOrder
import com.dorderio.app.model.Event
import com.dorderio.app.model.FormatCategory
import com.dorderio.app.model.FormatsRepository
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.SizeRepository
import com.dorderio.app.utilities.test.resize
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.addAfterTextListener
import com.dorderio.core.util.parseDouble
import com.dorderio.presentations.R
import com.google.android.material.button.MaterialButtonToggleGroup

/**
 * Lets the user pick a layout format or enter a custom size.
 */
class FormatSelection : FormatOrder() {

    companion object {}
    
    /**
     * Keyed by view id. Only successful lookups are stored, so an id that is not found is searched
     * for again on every call.
     */
    private val viewCache39 = mutableMapOf<Int, View>()

    override val screen
        get() = Screen.FORMAT_SELECTION

    override val orderScreen
        get() = Screen.FORMAT_SELECTION

    /**
     * Returns 0 while isLoadRequired is true and 1 otherwise.
     */
    override val spanCount: Int
        get() = if (isLoadRequired) 0 else 1

    override fun getMenuRes(): Int = -2

    /**
     * Stays null until the user types a value or a saved bundle restores one.
     */
    private var width: Double? = null
    private var height: Double? = null
    var unit: String? = null

    /**
     * A category title comes from its string resource when nameResId is non-zero, and from
     * fallbackName otherwise. The mapped list is passed to filterByUnit with false.
     */
    override fun loadItems(): List<FormatCategory> =
            filterByUnit(sizeRepository.categories.map {
                FormatCategory().apply {
                        name = it.name
                        title = if (it.nameResId != 0) getTextResource(it.nameResId) else it.fallbackName
                        formats = it.formats.map {
                            LayoutFormat().apply {
                                name = it.displayName ?: it.name
                                title = it.label
                                width = it.size.currentWidth
                                height = it.size.currentHeight
                                unit = it.unit
                                // This is true exactly when displayName is null, the same case in
                                // which name falls back to the repository name.
                                isCustom = it.displayName == null
                            }
                        }
                }
            }, false)

    /**
     * View type -1 gives the custom-size row and 1 a category row. Type -2 defers to the base
     * class, and every other value gives a leaf format.
     */
    override fun getItemLayoutId(viewType: Int) =
        when (viewType) {
            -1 -> R.layout.item_custom_resize
            1 -> R.layout.item_format_root
            -2 -> super.getItemLayoutId(viewType)
            else -> R.layout.item_format_leaf
        }

    override fun clearViewCache() {
        viewCache39.clear()
    }

    /**
     * The first call for an id searches the fragment view and stores a hit, and later calls return
     * the stored view. The result is null when the fragment has no view or the id is absent.
     */
    fun findCachedView(i :Int): View? {
        var cachedView = viewCache39[i]

        if (cachedView == null) {
            view?.findViewById<View>(i)?.let { res ->
                cachedView = res
                viewCache39.put(i, res)
            }
        }

        return cachedView
    }

    override fun onItemClick(position: Int, view: View) {
        // Selection is handled in onItemClick2
    }

    /**
     * A LayoutFormat posts cmdFormatSelected with the host's hash code (0 without a host) and the
     * item itself as payload. Any other item expands when it is not the selected position and
     * collapses when it is.
     */
    override fun onItemClick2(position: Int, view: View) {
        if (items.get(position) is LayoutFormat) {
            Event(
                "cmdFormatSelected",
                value = hostActivity?.hashCode() ?: 0,
                payload = items.get(position)
            ).postDelayed(0L)
        } else if (selectedPosition != position)
            expandSection(position)
        else
            collapseSection(position)
    }

    /**
     * Set in onCreate and read by CustomSizeViewHolder's init. After onSaveInstanceState it is
     * null, so holders created after that restore nothing from it.
     */
    private var bundle: Bundle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Kept for restoring the custom size fields in the view holder
        bundle = savedInstanceState
    }

    /**
     * A key is written only when its value is set and is removed otherwise. The holder's
     * containsKey checks depend on this, because getDouble would return 0.0 for a missing key.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        bundle = null

        if (width != null)
            outState.putDouble("WIDTH", width!!)
        else
            outState.remove("WIDTH")

        if (height != null)
            outState.putDouble("HEIGHT", height!!)
        else
            outState.remove("HEIGHT")

        if (unit != null)
            outState.putString("UNIT", unit)
        else
            outState.remove("UNIT")
    }

    /**
     * Only the value -1 builds the custom-size holder; every other value goes to the base class.
     */
    override fun createViewHolder(position: Int, view: View): BaseItemHolder {
        return when(position) {
            -1 -> CustomSizeViewHolder(view)
            else -> super.createViewHolder(position, view)
        }
    }

    /**
     * Connects the custom-size row to CustomSizeHolder. It has no search or name field and is
     * never selectable.
     */
    inner class CustomSizeViewHolder(itemView: View): ItemHolder(itemView), CustomSizeHolder {

        override val hostActivity: ComponentActivity?
            get() = this@FormatSelection.activity
        override val fragment: Fragment
            get() = this@FormatSelection
        override val searchField: EditText?
            get() = null
        /**
         * Looked up once, when the holder is built. The safe cast gives null when the id is
         * missing or the view has another type.
         */
        override val createButton: View? = itemView.findViewById<View>(R.id.bCreate) as? View
        override val unitToggle: MaterialButtonToggleGroup? =
                itemView.findViewById<View>(R.id.rgUnit) as? MaterialButtonToggleGroup
        override val widthField: EditText? = itemView.findViewById<View>(R.id.etWidth) as? EditText
        override val heightField: EditText? = itemView.findViewById<View>(R.id.etHeight) as? EditText
        override val nameField: EditText?
            get() = null
        override val isSelectable: Boolean
            get() = false

        override val formatsRepository: FormatsRepository
            get() = Dorderio.formatsRepository
        override val sizeRepository: SizeRepository
            get() = Dorderio.sizeRepository

        /**
         * Each restored value is put into the field before the text listeners are added, so
         * restoring does not fire them. The fragment values are set directly instead.
         */
        init {
            bind(this@FormatSelection.bundle)

            resize.textField.width.set(widthField)
            resize.textField.height.set(heightField)
            resize.dropDown.unit.set(unitToggle)
            resize.button.resizeButton.set(createButton)

            // Bundle.getDouble returns 0.0 for a missing key, so only WIDTH and HEIGHT present in
            // the bundle are restored, into both the fields and the fragment's values.
            this@FormatSelection.bundle?.takeIf { it.containsKey("WIDTH") }?.getDouble("WIDTH")?.let {
                this@FormatSelection.width = it
                widthField?.setText(it.toString())
            }
            this@FormatSelection.bundle?.takeIf { it.containsKey("HEIGHT") }?.getDouble("HEIGHT")?.let {
                this@FormatSelection.height = it
                heightField?.setText(it.toString())
            }

            // Every edit replaces width with the parsed text.
            widthField?.addAfterTextListener { s, _, _, _ ->
                this@FormatSelection.width = s.toString().parseDouble()
            }

            heightField?.addAfterTextListener { s, _, _, _ ->
                this@FormatSelection.height = s.toString().parseDouble()
            }

            // The listener receives both the fragment and this holder.
            unitToggle?.addOnButtonCheckedListener(UnitToggleListener(
                this@FormatSelection, this
            ))
        }
    }
}
