package com.dorderio.app.fragments.library

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import com.dorderio.app.model.getBrandKitPalettes
import com.dorderio.app.widget.EditTextWithOnBack
import com.dorderio.core.base.getFragmentAccentOrCustomColor
import com.dorderio.core.base.getViewAccentOrCustomColor
import com.dorderio.core.util.tintView
import com.dorderio.presentations.R
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.BrandKitColor
import com.dorderio.app.model.BrandKitContent
import com.dorderio.app.ServerConfig
import com.dorderio.app.network.MethodType
import org.json.JSONObject
import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.model.Event
import com.dorderio.app.model.getBrandKitContents
import com.dorderio.app.model.getBrandKitList
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.toHexColor
import com.dorderio.app.utilities.toJsonBody
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchOnMain
import kotlinx.android.extensions.LayoutContainer
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import okhttp3.RequestBody

abstract class BrandKitElementsWithPlaceholders<T : BrandKitAsset> : BrandKitElements<T>() {

    /** Sections the list shows (its section rows); lists with fixed sections give their own count. */
    open val sectionCount: Int get() = items.count { it.kind == "SECTION" }

    /** Rows of the list that are no saved item: by default the add rows in front of the items. */
    open fun getExtraItemCount(): Int = addItemCount()

    /**
     * [asset] was picked for the placeholder [selectedId]: the key's content is changed to link it, or
     * added when the key has none yet.
     */
    suspend fun updateOrAdd(asset: T, selectedId: String) {
        // With no placeholder chosen there is no content to link.
        if (selectedId.isEmpty()) return
        setRefreshing(true)
        // The key's content is looked up in the cached contents, so they are fetched first when missing.
        if (getBrandKitContents(brandKitContext) == null && !loadContents()) {
            onRefreshFinished()
            showError(true)
            return
        }
        val old = brandKitContext.getContentByKey(selectedId)
        val content = (old?.let { BrandKitContent(it.toFullJson()) } ?: BrandKitContent().apply { type = selectedId }).apply {
            libraryResourceId = asset.id
            assetType = BrandKitAssetType.parseType(asset.kind)
        }
        val endpoint = BrandKitAssetType.CONTENT.buildEndpoint(brandKitContext.isCompany)
        val json = repository.request(old?.let { "$endpoint/${it.id}" } ?: endpoint, content.toJson().toJsonBody(), ServerConfig.apiUrl(),
            method = if (old != null) MethodType.PATCH else MethodType.POST).result as? JSONObject
        when {
            json == null -> showError(true)
            // The cached content follows only once the server took the change.
            old != null -> old.apply { libraryResourceId = asset.id; assetType = content.assetType; this.asset = asset }
            else -> BrandKitContent(json).apply { this.asset = asset }.addToCache(brandKitContext, 0L, false)
        }
        onRefreshFinished()
    }

    private fun handleColorPicked(data: Intent?) {
        lifecycleScope.launchOnMain {
            val selectedId = selectedId
            // A missing intent or missing "item" extra both yield 0, which the later branches
            // treat as no color picked.
            val c = data?.getIntExtra("item", 0) ?: 0

            // Nothing selected yet: apply the color to the first palette row on screen
            if (selectedId.isEmpty() && Logger2.isAttached(this@BrandKitElementsWithPlaceholders)) {
                for (position in 0 until itemCount) {
                    val vh = recycler.findViewHolderForAdapterPosition(position) as? PalettesViewHolder ?: continue
                    val elements = vh.elements
                    val entry = vh.colorEntry

                    if (entry != null) {
                        elements.lifecycleScope.launchOnMain {
                            vh.update(entry, c)
                        }
                    } else {
                        val palette = vh.palette
                        val newColor = BrandKitColor().apply {
                            value = c.toHexColor()

                            (palette?.colors ?: getBrandKitList(elements.brandKitContext))?.let { brandKitList ->
                                order = (brandKitList.lastOrNull()?.order ?: 0) + 1
                            } ?: run {
                                // Only reached when there is neither a palette nor a loaded list,
                                // so the color becomes the default.
                                isDefault = true
                            }

                            // 0 stands for no palette when none is bound to the row.
                            paletteId = palette?.id ?: 0L
                        }

                        vh.setLoading(true, animated = false)

                        vh.title.let { title ->
                            Analytics.logEvent("Add library $title", true, true)
                        }

                        elements.lifecycleScope.launchOnMain {
                            vh.add(newColor, palette)
                        }
                    }
                    // Stops after the first palette row found, so at most one row receives the
                    // color and the loading below is skipped.
                    return@launchOnMain
                }
            }

            val hasContents = getBrandKitContents(brandKitContext) != null
            val hasList = getBrandKitList(brandKitContext) != null

            setRefreshing(true)
            val loads = ArrayList<Deferred<Boolean>>()
            if (!hasContents)
                loads += async(ioDispatcher) { loadContents() }
            if (!hasList)
                loads += async(ioDispatcher) { loadList() }
            // Only the missing data is fetched, in parallel on the IO dispatcher; if any fetch
            // reports failure the refresh ends with an error.
            if (loads.awaitAll().any { !it }) {
                onRefreshFinished()
                showError(true)
                return@launchOnMain
            }

            val contents = brandKitContext.getContentByKey(selectedId)
            fun colorByEntry(): BrandKitColor? {
                if (contents != null)
                    return getBrandKitList(brandKitContext)?.firstOrNull { it.id == contents.libraryResourceId }
                return null
            }

            val colorEntry = colorByEntry()
            // With no matching entry the path ends in "null"; it is only used when an entry
            // exists.
            val endpoint = "${BrandKitAssetType.COLOR.buildEndpoint(brandKitContext.isCompany)}/${colorEntry?.id}"

            // An existing entry is updated only when a non-zero color came back; a zero color with
            // no entry creates nothing and just ends the refresh.
            if (colorEntry != null && c != 0) {
                // Copies the entry through its JSON so the cached entry keeps its old value until
                // the update succeeds.
                val newColor = BrandKitColor(colorEntry.toJson()).apply {
                    value = c.toHexColor()
                }

                setRefreshing(true)

                val body = newColor.toRequestJson().toJsonBody()
                lifecycleScope.launchOnMain { updateColor(endpoint, body, colorEntry, newColor, selectedId) }
            } else if (c != 0) {
                lifecycleScope.launchOnMain { addColor(selectedId, c) }
            } else {
                onRefreshFinished()
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private val assets get() = this as BrandKitElementsWithPlaceholders<BrandKitAsset>

    private suspend fun loadContents(): Boolean = assets.handleColorPickedFetchContent() != null
    private suspend fun loadList(): Boolean = assets.handleColorPickedFetchColor() != null

    private suspend fun updateColor(endpoint: String, body: RequestBody, colorEntry: BrandKitColor, newColor: BrandKitColor, selectedId: String): Unit =
        assets.handleColorPickedRequest(endpoint, body, colorEntry, newColor, selectedId)
    private suspend fun addColor(selectedId: String, c: Int): Unit = assets.handleColorPickedSaveColor(selectedId, c)
    override fun onEventMainThread(event: Event) {
        super.onEventMainThread(event)
        lifecycleScope.launchOnMain {
            // Events whose payload is not a T are ignored; the cast is unchecked against T's
            // erased type.
            val asset = event.payload as? T ?: return@launchOnMain
            updateOrAdd(asset, selectedId)
        }
    }

    private var selectedId = ""

    class PalettesViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        lateinit var elements: BrandKitElements<*>

        var palette: BrandKitPalette? = null
        var colorEntry: BrandKitColor? = null

        var title = ""

        /** The palette rows: child 0 the default palette (the brand kit colours), then the saved palettes. */
        val container: ViewGroup = containerView.findViewById(R.id.container)

        private val progressBar: View? = containerView.findViewById(R.id.progressBar)

        @Suppress("UNCHECKED_CAST")
        private val placeholders: BrandKitElementsWithPlaceholders<BrandKitAsset>
            get() = elements as BrandKitElementsWithPlaceholders<BrandKitAsset>

        /** Where the row's colours are added, changed and removed (the company's or the user's brand kit). */
        val endpoint: String
            get() = BrandKitAssetType.COLOR.buildEndpoint(elements.brandKitContext.isCompany)

        /** Shows the progress over the rows while a request runs; the rows take no input meanwhile. */
        fun setLoading(loading: Boolean, animated: Boolean) {
            progressBar?.let { bar ->
                if (animated) bar.animate().alpha(if (loading) 1f else 0f).withEndAction { bar.isVisible = loading }
                else bar.isVisible = loading
            }
            container.isEnabled = !loading
            container.alpha = if (loading) 0.5f else 1f
        }

        fun showLoading(loading: Boolean, animated: Boolean) = setLoading(loading, animated)

        /**
         * Draws the rows again once palettes and colours are loaded: from the caches, or fetched anew
         * when [force] is set or either list is not cached yet.
         */
        fun refresh(force: Boolean = false) {
            val placeholders = placeholders
            val error = Ref.BooleanRef()
            val palettesLoaded = Ref.BooleanRef()
            val colorsLoaded = Ref.BooleanRef()
            val context = placeholders.brandKitContext
            if (!force && getBrandKitPalettes(context) != null && getBrandKitList(context) != null) {
                palettesLoaded.element = true
                colorsLoaded.element = true
                placeholders.lifecycleScope.launchOnMain { UpdateLoadedCheck(colorsLoaded, palettesLoaded, error, this@PalettesViewHolder, placeholders)() }
            } else {
                setPlaceholderState(true, false)
                placeholders.lifecycleScope.launch(ioDispatcher) { placeholders.load(error, palettesLoaded, colorsLoaded, this@PalettesViewHolder) }
                placeholders.lifecycleScope.launch(ioDispatcher) { UpdateFetchColors(placeholders, error, colorsLoaded, palettesLoaded, this@PalettesViewHolder)() }
            }
        }

        /** A palette was added or renamed: the rows are drawn again from the caches. */
        fun notifyChanged() = refresh()

        fun bind() = refresh()

        /** Adds [color] to [palette] (to the brand kit colours without one). */
        suspend fun add(color: BrandKitColor, palette: BrandKitPalette?) =
            BrandKitElementsWithPlaceholdersPalettesViewHolderAddColor(placeholders, this, color, palette)()

        /** Changes [entry] to [color]. */
        suspend fun update(entry: BrandKitColor, color: Int) =
            UpdatePaletteRequest(entry, color, this, placeholders)()

        /**
         * Shows [color] in the colour slot [view]; an empty slot shows a faint placeholder when
         * [showPlaceholders] is set and is hidden otherwise.
         */
        fun bindColorItem(view: ViewGroup, color: BrandKitColor?, palette: BrandKitPalette?, showPlaceholders: Boolean) {
            val swatch: View = view.findViewById(R.id.cvCircle) ?: view
            view.tag = palette
            when {
                color != null -> {
                    view.visibility = View.VISIBLE
                    swatch.alpha = 1f
                    swatch.backgroundTintList = ColorStateList.valueOf(color.color)
                }
                showPlaceholders -> {
                    view.visibility = View.VISIBLE
                    swatch.alpha = 0.2f
                    swatch.backgroundTintList = ColorStateList.valueOf(Color.GRAY)
                }
                else -> view.visibility = View.INVISIBLE
            }
        }

        /** Shows the rows as placeholders while they load ([placeholders]) or as their content. */
        fun setPlaceholderState(placeholders: Boolean, animated: Boolean) {
            setLoading(placeholders, animated)
        }

        companion object {
            /** Both halves of a load report here; the rows are drawn once both are in ([checkCompletion]). */
            suspend fun checkLoaded(
                colorsLoaded: Ref.BooleanRef,
                palettesLoaded: Ref.BooleanRef,
                error: Ref.BooleanRef,
                holder: PalettesViewHolder,
                placeholders: BrandKitElementsWithPlaceholders<BrandKitAsset>
            ) = placeholders.checkCompletion(error, palettesLoaded, colorsLoaded, holder)

            /**
             * Switches a palette row between showing its name ([tvName], options button) and editing
             * it ([etName], done button); [editMode] keeps the state for the row's listeners.
             */
            fun toggleEditMode(
                editMode: Ref.BooleanRef,
                etName: EditTextWithOnBack,
                tvName: TextView,
                bMore: ImageView,
                row: ViewGroup,
                placeholders: BrandKitElementsWithPlaceholders<BrandKitAsset>,
                editing: Boolean
            ) {
                editMode.element = editing
                tvName.visibility = if (editing) View.GONE else View.VISIBLE
                etName.visibility = if (editing) View.VISIBLE else View.GONE
                bMore.setImageResource(if (editing) R.drawable.ic_done_24dp else R.drawable.ic_more_vert_24dp)
                bMore.tintView(if (editing) row.getViewAccentOrCustomColor() else placeholders.getFragmentAccentOrCustomColor())
                if (editing) {
                    etName.requestFocus()
                    etName.setSelection(etName.text?.length ?: 0)
                }
            }
        }
    }
}
