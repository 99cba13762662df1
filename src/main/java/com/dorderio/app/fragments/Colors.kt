/*
 * Shows a grid of color integers and handles taps on them: a color can be returned to the calling
 * activity, offered in a popup menu for copying, adding to a brand kit palette or removal, or
 * copied straight to the clipboard. onCreate reads the arguments into the type, brand kit context,
 * palette and recency fields, and those fields then decide which branch a click takes. getCache
 * supplies the items, from the arguments or else from recent or default colors. Palette update
 * events keep the palette field and its stored JSON argument in step.
 */
package com.dorderio.app.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.cardview.widget.CardView
import androidx.fragment.app.FragmentActivity
import com.dorderio.app.Screen
import com.dorderio.app.fragments.editor.ColorsType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.addToRecentColors
import com.dorderio.app.utilities.hasPermission
import com.dorderio.app.utilities.getRecentColors as recentColors
import com.dorderio.app.utilities.test.colorPicker
import com.dorderio.core.base.dpAsPx
import com.dorderio.core.base.formatColorHex
import com.dorderio.core.base.getDimensionPixelSize
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.util.args
import com.dorderio.core.util.copyColorToClipboard
import com.dorderio.core.util.typeOrdinal
import com.dorderio.core.view.ActionPopupMenu
import com.dorderio.presentations.R
import org.json.JSONObject

class Colors : RecyclerScreenFragment<Int>() {
    override val screen = Screen.COLORS

    var showBrandKitAndAddToRecent = true
    var type = ColorsType.RECENT

    private var brandKitContext = BrandKitContext.assetsContext
    private var palette: BrandKitPalette? = null
    private var isRecent = true

    override fun getLayoutRes() = R.layout.fragment_static_list

    override val spanCount: Int
        get() {
            val colorSize = getDimensionPixelSize(R.dimen.color_circle_diameter)
            val margin = getDimensionPixelSize(R.dimen.color_circle_margin)
            // Columns are the screen width minus 24dp, which matches the 12dp side padding set in
            // onScreenCreated, divided by one circle plus a margin on each side; for example, with
            // a width of 1080px, 24dp as 72px, a circle of 144px and a margin of 12px, 1008 / 168
            // gives 6 columns.
            return (displaySize.x - 24.dpAsPx.toInt()) / (colorSize + margin * 2)
        }

    /**
     * True only when a palette was passed in and has fewer than six colors, and, in a company
     * context, the user also holds assets_manage; with no palette the size is null, so the result
     * is false.
     */
    fun canAddColor(): Boolean =
        palette?.colors?.size.let { paletteColors ->
            paletteColors != null && paletteColors < 6 &&
                    (!brandKitContext.isCompany || hasPermission("assets_manage"))
        }

    /**
     * Plain taps pass onlyDefaultAction as true and long presses pass false, so only a long press
     * in an editor or picker context returns the color as the "item" result and closes the
     * activity, recording it as recent first when showBrandKitAndAddToRecent is set.
     */
    fun onItemClick(sender: View, position: Int, onlyDefaultAction: Boolean) {
        val item = items[position]
        if (!onlyDefaultAction && (brandKitContext.isEditor || brandKitContext.isPicker)) {
            if (showBrandKitAndAddToRecent)
                addToRecentColors(item)
            activity?.setResult(Activity.RESULT_OK, Intent().putExtra("item", item))
            activity?.finish()
        } else if (canAddColor() || isRecent) {
            // Formatted once, so the copy item's title and the copied text are the same string.
            val color = item.formatColorHex()

            // If the activity is missing or is not a FragmentActivity, the method returns without
            // showing a menu.
            val popupMenu = ActionPopupMenu(activity as? FragmentActivity ?: return, sender)
            popupMenu.defaultRemoveItems(R.id.delete to com.stripe.android.R.string.remove)
            popupMenu.defaultVisibleItems = intArrayOf(R.id.copy, R.id.add_to_brand_kit, R.id.delete)

            popupMenu.inflate(R.menu.color)

            popupMenu.menu.findItem(R.id.copy).let { menuItem ->
                colorPicker.button.copy.set(menuItem)
                menuItem.title = color
            }

            if (canAddColor()) {
                popupMenu.menu.findItem(R.id.add_to_brand_kit).let { menuItem ->
                    colorPicker.button.addToBrandKit.set(menuItem)
                    // The palette is non-null here because canAddColor just returned true; the
                    // title uses its context and falls back to its id.
                    menuItem.title = com.dorderio.core.base.getString(
                        R.string.add_to_s,
                        palette!!.context ?: palette!!.id
                    )
                }
            } else {
                popupMenu.menu.removeItem(R.id.add_to_brand_kit)
            }

            // Removal is offered only for the recent list.
            if (isRecent)
                colorPicker.button.remove.set(popupMenu.menu.findItem(R.id.delete))
            else
                popupMenu.menu.removeItem(R.id.delete)

            popupMenu.setOnMenuItemClickListener { menuItem ->
                when (menuItem.itemId) {
                    R.id.copy -> {
                        activity?.copyColorToClipboard(color)
                    }
                    R.id.delete -> {
                        // Every entry equal to the color is removed from the shown list, so
                        // duplicates disappear together, and the whole adapter is redrawn.
                        items.removeAll { it == item }
                        adapter?.notifyDataSetChanged()

                        if (items.isEmpty())
                            onNoItems()
                    }
                }

                // Returns true for every menu item, so each click counts as handled.
                true
            }

            popupMenu.show()
        } else {
            // Reached on a plain tap when nothing can be added and the list is not recent, or on a
            // long press outside an editor or picker with the same conditions.
            activity?.copyColorToClipboard(item.formatColorHex())
        }
    }

    override val spacing: Int
        get() = 2.dpAsPx.toInt()

    /**
     * Colors passed as the argColors argument take priority over the type-based source.
     */
    override fun getCache(): List<Int> =
        args.getIntegerArrayList("argColors")
            ?: if (type == ColorsType.RECENT) recentColors() else ColorsType.defaultColors()

    override fun getItemLayout(position: Int) = R.layout.item_color

    override val refreshesFromNetwork = false

    fun onNoItems() {}

    override fun onScreenCreated(savedInstanceState: Bundle?) {
        super.onScreenCreated(savedInstanceState)
        // Tag the list for UI tests according to the kind of colors it shows
        (when (type) {
            ColorsType.DESIGN,
            ColorsType.EXTRACTED -> colorPicker.colorList.inDesign
            ColorsType.RECENT -> colorPicker.colorList.recent
            ColorsType.DEFAULT -> colorPicker.colorList.more
            else -> null
        })?.set(recyclerView)

        recyclerView.setPadding(12.dpAsPx.toInt(), 8.dpAsPx.toInt(), 12.dpAsPx.toInt(), 8.dpAsPx.toInt())
    }

    /**
     * Maps a tap to onlyDefaultAction = true.
     */
    override fun onItemClick(position: Int, sender: View) {
        onItemClick(sender, position, true)
    }

    /**
     * Maps a long press to onlyDefaultAction = false.
     */
    override fun onItemLongClick(position: Int, sender: View) {
        onItemClick(sender, position, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        showBrandKitAndAddToRecent = args.getBoolean(
            "argShowBrandKitAndAddToRecent",
            showBrandKitAndAddToRecent
        )

        // isRecent is derived from type further down, so this assignment has to come first.
        type = ColorsType.values()[typeOrdinal()]
        // Without this argument the context stays assetsContext.
        if (args.containsKey("argBrandKitContext"))
            brandKitContext = BrandKitContext.values()[args.getInt("argBrandKitContext")]
        palette = args.getString("argPalette")?.let { BrandKitPalette(JSONObject(it)) }
        isRecent = type == ColorsType.RECENT
    }

    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdBrandKitPaletteUpdated" -> {
                // Events are ignored unless the fragment was created with a palette argument, and
                // only a palette with the same id is applied.
                if (arguments?.containsKey("argPalette") != true)
                    return

                (event.data as? BrandKitPalette)?.let { updatedPalette ->
                    if (updatedPalette.id == palette?.id) {
                        // A flag of true marks the palette as removed. It is then dropped from
                        // both the arguments and the field, which disables adding. Otherwise the
                        // stored JSON is refreshed, so a recreated fragment gets the latest
                        // palette.
                        if (event.flag == true)
                            arguments?.remove("argPalette")
                        else
                            arguments?.putString("argPalette", updatedPalette.toJsonWithId().toString())

                        palette = if (event.flag == true)
                            null
                        else
                            updatedPalette
                    }
                }
            }
        }
    }

    override fun createViewHolder(viewType: Int, view: View) = ColorViewHolder(view)

    inner class ColorViewHolder(view: View) : BaseItemHolder(view) {
        val circleView: CardView = view.findViewById(R.id.cvCircle)

        override fun bind(position: Int, item: Int) {
            // The item is the color int itself, applied directly as the circle's background.
            circleView.setCardBackgroundColor(item)
        }
    }
}
