/*
 * Shows the brand kit's texts as a grid and stores each folder's list under its id in the map that
 * getBrandKitTextMap returns for the current brand kit context. Adding and editing share one text
 * dialog, whose callback returns null after a change is made or a string resource to show as an
 * error. View type 0 is a text cell and 1 the add row, while negative empty types go to
 * newViewHolder. Which layouts, rows and spans appear depends on canManage, editsContent and the
 * flow flags checked in showsAddButton.
 */
package com.dorderio.app.fragments.library

import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.model.BrandKitText
import com.dorderio.app.model.Event
import com.dorderio.app.model.FontFamily
import com.dorderio.app.model.FontSelection
import com.dorderio.app.model.TextSettings
import com.dorderio.app.model.getBrandKitTextMap
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.utilities.opaqueColor
import com.dorderio.app.utilities.opaqueColor as solidColor
import com.dorderio.app.utilities.test.brandKit
import com.dorderio.core.base.formatColorHex
import com.dorderio.core.util.showEditTextDialog
import com.dorderio.core.view.ActionPopupMenu
import com.dorderio.presentations.R
import org.json.JSONObject
import kotlin.math.max

class BrandKitTexts : BrandKitElementsWithPlaceholders<BrandKitText>() {

    override val screen = Screen.BRAND_KIT_TEXTS

    override val assetType: BrandKitAssetType
        get() = BrandKitAssetType.TEXT

    override fun saveItems(id: Long, items: ArrayList<BrandKitText>) {
        getBrandKitTextMap(brandKitContext)[id] = items
    }

    /**
     * Reads the same map that saveItems writes, keyed by folder id.
     */
    override fun getItemsForFolder(id: Long): MutableList<BrandKitText>? =
        getBrandKitTextMap(brandKitContext)[id]

    override fun cloneItem(item: BrandKitText) = BrandKitText(item.payload)

    override fun createPlaceholder(string: String) = BrandKitText(string)

    override fun parseItem(joItem: JSONObject) = BrandKitText(joItem)

    override fun openAddFlow(type: String, elementType: BrandKitAssetType) {
        if (ensureBrandKitAccess()) {
            // Empty input returns must_not_be_empty to the dialog. Any other text is added in
            // Nunito Regular at size 22 in opaque black, and the callback then returns null.
            showEditTextDialog(R.string.add_new, R.string.enter_your_text_here, inputType = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE) { content ->
                if (content.isNotEmpty()) {
                    add(BrandKitText()) {
                        text = content
                        textSettings = TextSettings(FontSelection(FontFamily("Nunito"), "Regular"), 22f)
                        color = 0xff000000.toInt().opaqueColor
                        // colorHex is derived from color, so color has to be assigned first.
                        colorHex = color.solidColor.formatColorHex()
                    }
                    null
                } else
                    R.string.must_not_be_empty
            }
        }
    }

    override fun getItemLayoutId(viewType: Int) = when (viewType) {
        // Only managers in a content-editing context get the editable cell layout; everyone else
        // gets the plain one.
        0 -> if (canManage && brandKitContext.editsContent()) R.layout.item_brand_kit_text_edit else R.layout.item_brand_kit_text
        1 -> R.layout.item_brand_kit_text_add
        else -> super.getItemLayoutId(viewType)
    }

    /**
     * The add row is hidden in the PDF flavor, the company flow, read-only or locked contexts and
     * automation flows, and whenever folders is non-null.
     */
    override fun showsAddButton() =
        !isPdfFlavor() && !isInCompanyFlow() && !brandKitContext.isReadOnly() && !brandKitContext.isLocked() && folders == null && !automationFlow

    /**
     * Managers get the text-specific empty layout unless a search is active with a non-empty
     * query; otherwise the generic empty layout is used.
     */
    override val emptyLayoutId get() = if (canManage && (!isSearchable() || searchQuery.isEmpty()))
        R.layout.item_brand_kit_text_empty
    else
        R.layout.item_empty

    // One more placeholder view type while the text-specific empty layout is shown
    override val emptyViewType get() = -4 - if (emptyLayoutId == R.layout.item_brand_kit_text_empty) 1 else 0

    fun isNameable() = true

    /**
     * Both holder factories pass the view type, not a position, as newViewHolder's first argument.
     */
    override fun createViewHolder(view: View, viewType: Int) = newViewHolder(viewType, view)

    override fun createViewHolder(viewType: Int, v: View): RecyclerViewHolder<BrandKitText> = when (viewType) {
        // Type 0 is a text cell; every other type, including the add row type 1, is left to the
        // base class.
        0 -> TextViewHolder(v)
        else -> super.createViewHolder(viewType, v)
    }

    override fun createItemHolder(viewType: Int, v: View) = newViewHolder(viewType, v)

    fun newViewHolder(position: Int, view: View) = when {
        // Positions below -4 only occur for the extra placeholder type from
        // emptyViewType, so those get the add holder and the rest get the plain empty
        // holder.
        position < -4 -> AddViewHolder(view)
        else -> EmptyItemHolder(view)
    }

    inner class TextViewHolder(v: View) : NamedElementViewHolder(v) {
        /**
         * Non-managers in a content-editing context lose the hint, so an empty text shows blank
         * there.
         */
        val contentView = v.findViewById<TextView>(R.id.tvContent).apply {
            if (!canManage && this@BrandKitTexts.brandKitContext.editsContent()) hint = null
        }

        override fun bind(position: Int, item: BrandKitText) {
            super.bind(position, item)
            contentView.text = item.text
        }
    }

    /**
     * The editor opened the texts to replace the selected text ("argEditorReplaceText", as BrandKitFields
     * reads it): a tap sends the text back instead of picking the item.
     */
    private val isSelecting: Boolean get() = arguments?.getBoolean("argEditorReplaceText") == true

    /** The add row's tap: the add flow, as the base's add placeholder opens it. */
    private fun onPlaceholderClick() = openAddFlow()

    /** The add row's more button: the same add flow (the empty text list offers nothing else to do). */
    private fun onPlaceholderMoreClick(v: View) = openAddFlow()

    inner class AddViewHolder(v: View) : ItemHolder(v) {
        init {
            // Tapping the row and tapping its more button both open the add flow.
            v.setOnClickListener { onPlaceholderClick() }
            v.findViewById<View>(R.id.bMore).setOnClickListener { onPlaceholderMoreClick(it) }
        }
    }

    override fun onItemSelected(item: BrandKitText) {
        item.apply {
            if (canManage && brandKitContext.editsContent()) {
                // A new value is saved only when it differs from the old one and is non-empty.
                // Clearing "Hi" to "" returns must_not_be_empty, while an unchanged text, or an
                // empty text left empty, returns null and makes no update.
                showEditTextDialog(R.string.default_content, R.string.enter_your_text_here, text, inputType = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE) { newContent ->
                    if (newContent != text && (newContent.isNotEmpty() || this.text?.isNotEmpty() == true))
                        if (newContent.isNotEmpty()) {
                            update(null) { text = newContent }
                            null
                        } else
                            R.string.must_not_be_empty
                    else
                        null
                }
            } else if (!isSelecting)
                // Outside replace-text mode, a tap picks the item for the first picking flow, or
                // for null when there is none.
                selectItem(this, pickingFlows.firstOrNull())
            else if (ensureBrandKitAccess(forUse = true)) {
                // In the editor, the app bar is expanded before the text is posted as
                // cmdTextChanged with no delay.
                if (brandKitContext.isEditor) toolbarActivity?.setAppBarExpanded(visible = true, animate = true)
                Event("cmdTextChanged", text, flag = true).postDelayed(0L)
            }
        }
    }

    /**
     * One extra slot is always counted, and the add row adds a second.
     */
    override fun getExtraItemCount() = if (showsAddButton()) 2 else 1

    /**
     * The add row at position 0 gets span 25, and every other position gets -2.
     */
    override fun getItemSpan(position: Int) = if (position == 0 && showsAddButton()) 25 else -2

    override val spanCount: Int
        get() {
            // There is one column per 240 units of display width, never fewer than one: a width of
            // 1080 gives 4, and 200 gives 1.
            val w = fullDisplaySize.x
            val itemWidth = 240
            return max(1, w / itemWidth)
        }

    override fun showItemMenu(position: Int, v: View) {
        val item = items[position]
        val activity = activity ?: return
        ActionPopupMenu(activity, v, Gravity.END or Gravity.BOTTOM).apply {
            // The name entry reads add_name when the item has no name and edit_name otherwise.
            setItems(R.id.edit to R.string.edit, R.id.edit_name to if (item.name.isNullOrEmpty()) R.string.add_name else R.string.edit_name, R.id.delete to R.string.remove)
            inflate(R.menu.brand_kit_text)
            // Each inflated menu item is passed to its matching brandKit.button entry.
            brandKit.button.edit.set(menu.findItem(R.id.edit))
            brandKit.button.editName.set(menu.findItem(R.id.edit_name))
            brandKit.button.remove.set(menu.findItem(R.id.delete))
            setOnMenuItemClickListener { menuItem -> handleItemMenuClick(menuItem, item, position) }
            show()
        }
    }
}
