/*
 * Shows the brand kit folders for one asset type, with a header row that names the section at the
 * root, or shows the open folder's name and a back button inside a folder. onCreate must run
 * first: it sets contentType from the arguments, and the item filter, view holders and events all
 * read it. Items come from the preset folders list if there is one, or else from the shared lookup
 * map keyed by folder id. Main-thread events switch the shown folder or search and record data
 * keys in a companion set shared by every instance. That set lets pagination go on, and clearing
 * the cache removes the key again.
 */
package com.dorderio.app.fragments.library

import android.os.Bundle
import android.text.InputType
import android.view.DragEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.Screen
import com.dorderio.app.fragments.FolderDragListener
import com.dorderio.app.model.BrandKitFolder
import com.dorderio.app.model.Event
import com.dorderio.app.model.getBrandKitLookupMap
import com.dorderio.app.utilities.hasPermission
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.utilities.isLibraryUnlocked
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.utilities.test.TestKey
import com.dorderio.app.utilities.test.brandKit
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.InstanceState
import com.dorderio.core.util.argumentIndex
import com.dorderio.core.util.argumentText
import com.dorderio.core.util.isUiReady
import com.dorderio.core.util.nameLowercase
import com.dorderio.core.util.textInputDialog
import com.dorderio.core.util.toLowerCaseLocale
import com.dorderio.presentations.R
import org.json.JSONObject
import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max

class BrandKitFolders : BrandKitElements<BrandKitFolder>(), FolderDragListener {

    companion object {
        /**
         * A thread-safe set of data keys shared by all instances. A key is added when a matching
         * refresh event arrives and removed in onCacheCleared. canPaginate and the show-folders
         * event both read it.
         */
        private val refreshedKeys = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
    }

    private lateinit var contentType: BrandKitAssetType

    private var folderName: String? = null

    private var dragTarget: View? = null

    override val screen = Screen.BRAND_KIT_FOLDERS

    /**
     * Loading is allowed only at the root (folder id zero or below), so opening a folder never
     * starts a load for its key.
     */
    override fun isKeyLoadable(dataKey: String) = currentFolderId() <= 0 && super.isKeyLoadable(dataKey)

    override fun canPaginate() = super.canPaginate() || dataKey in refreshedKeys

    /**
     * A full refresh needs all four conditions: the root, no search, an unlocked library and no
     * preset folders list. In every other case pagination is marked complete and onRetry runs
     * instead.
     */
    override fun onRefresh2() {
        if (currentFolderId() <= 0 && searchQuery.isEmpty() && isLibraryUnlocked() && folders == null)
            super.onRefresh2()
        else {
            paginationComplete()
            onRetry()
        }
    }

    fun canCreateItemFromOsSelection(): Boolean = false

    /** The header's back button leaves the open folder, as a back press does. */
    private fun onBackClick() {
        handleBackPress()
    }

    /**
     * Each structural change asks the list to lay out again, so it is measured with its new items.
     * This is skipped while isUiReady is false.
     */
    override fun set(index: Int, item: BrandKitFolder): BrandKitFolder = replaceItemAt(index, item, true).also {
        if (isUiReady())
            recyclerView.requestLayout()
    }

    override fun add(index: Int, item: BrandKitFolder) {
        super.add(index, item)

        if (isUiReady())
            recyclerView.requestLayout()
    }

    override fun remove(index: Int): BrandKitFolder? = super.remove(index).also {
        if (isUiReady())
            recyclerView.requestLayout()
    }

    override fun addItems(index: Int, items: Collection<BrandKitFolder>) {
        super.addItems(index, items)

        if (isUiReady())
            recyclerView.requestLayout()
    }

    override fun setItems(items: Collection<BrandKitFolder>?) {
        // For logos, managing narrows each time items are set: a company context also needs the
        // assets_manage permission, and a read-only context never manages. Because the old value
        // is ANDed in, once canManage is false it stays false for this instance.
        if (contentType == BrandKitAssetType.LOGO)
            canManage = canManage && (!brandKitContext.isCompany || hasPermission("assets_manage")) && !brandKitContext.isReadOnly()

        // Keeps only folders whose parsed asset type equals contentType. A null collection is
        // passed on as null.
        super.setItems(items?.filter { BrandKitAssetType.parseType(it.assetType) == contentType })
    }

    override fun onItemSelected(item: BrandKitFolder) {
        if (ensureBrandKitAccess(forUse = true))
            // The event carries the context ordinal, the chosen folder and contentType, so
            // listeners can match it to this list.
            Event("cmdBrandKitElementSelected", null, brandKitContext.ordinal, null, item, contentType).postDelayed(0L)
    }

    override val assetType = BrandKitAssetType.FOLDER

    override fun createPlaceholder(name: String) = BrandKitFolder(name)

    override fun parseItem(joItem: JSONObject) = BrandKitFolder(joItem)

    override fun cloneItem(item: BrandKitFolder) = BrandKitFolder(item.toJson())

    /**
     * A copy of the preset folders list wins. Otherwise the lookup map entry for folderId is used,
     * which can be null.
     */
    override fun getItemsForFolder(folderId: Long) = folders?.toMutableList() ?: getBrandKitLookupMap(brandKitContext)[folderId]

    override fun saveItems(folderId: Long, items: ArrayList<BrandKitFolder>) {
        getBrandKitLookupMap(brandKitContext)[folderId] = items
    }

    override fun getLayoutRes() = R.layout.fragment_wrap_content_static_list

    /**
     * One column per 180 pixels of display width. For example, 1080 gives 6 columns, and a width
     * under 180 gives 0, which max raises to 1.
     */
    override val spanCount: Int get() = max(1, displaySize.x / 180)

    /**
     * With the placeholders setup, the root has no folder section (0), and every other case has 1.
     */
    fun getSectionCount() = if (hasPlaceholders && currentFolderId() <= 0) 0 else 1

    /** The placeholders setup shows placeholders at the root instead of the folder section. */
    private val hasPlaceholders: Boolean get() = brandKitContext.isPlaceholderSetup

    /**
     * While a search is active, no folders are shown at all.
     */
    override fun getVisibleItems() = if (searchQuery.isNotEmpty()) emptyList() else super.getVisibleItems()

    override val headerItemCount get() = 0

    /**
     * View type -2 is the current-folder header and 0 is a folder item. These must stay in step
     * with createViewHolder, which maps -2 to FolderViewHolder and 0 to SectionViewHolder.
     */
    override fun getItemLayoutId(viewType: Int) = when (viewType) {
        -2 -> R.layout.item_brand_kit_current_folder
        0 -> R.layout.item_brand_kit_folder
        else -> super.getItemLayoutId(viewType)
    }

    override val dragRecycler: Recycler<*> get() = this

    override val dragRecyclerView: RecyclerView? get() = recyclerView

    /**
     * Holds the view the drag listener highlights during a drag.
     */
    override var highlightedView: View?
        get() = dragTarget
        set(view) {
            dragTarget = view
        }

    /**
     * The header row. For the drag listener it reports bBack as the drop target, with drops always
     * enabled, no parent and a drop scale of 1.5.
     */
    inner class FolderViewHolder(v: View) : AddButtonViewHolder(v, folderLabel), FolderDragListener.DropProvider {
        val tvName: TextView = v.findViewById(R.id.tvName)

        val bBack: View = v.findViewById(R.id.bBack)

        val addButton2: View = v.findViewById(R.id.bAddElement)

        /**
         * Adding is allowed only for the five element types listed. Any other type, such as
         * FOLDER, gets false.
         */
        val addAllowed: Boolean = when (contentType) {
            BrandKitAssetType.IMAGE -> true
            BrandKitAssetType.ICON -> true
            BrandKitAssetType.VIDEO -> true
            BrandKitAssetType.TEXT -> true
            BrandKitAssetType.LOGO -> true
            else -> false
        }

        /**
         * Tags the two buttons with test keys for the current content type: bAdd gets the
         * add-folder key and addButton2 the add key. Both start hidden until onRecycledAt sets
         * them.
         */
        init {
            val addFolder: TestKey?
            val add: TestKey?

            when (contentType) {
                BrandKitAssetType.IMAGE -> {
                    add = brandKit.imageList.button.add
                    addFolder = brandKit.imageList.button.addFolder
                }
                BrandKitAssetType.ICON -> {
                    add = brandKit.elementList.button.add
                    addFolder = brandKit.elementList.button.addFolder
                }
                BrandKitAssetType.VIDEO -> {
                    add = brandKit.videoList.button.add
                    addFolder = brandKit.videoList.button.addFolder
                }
                BrandKitAssetType.TEXT -> {
                    add = brandKit.textList.button.add
                    addFolder = brandKit.textList.button.addFolder
                }
                BrandKitAssetType.LOGO -> {
                    add = brandKit.logoList.button.add
                    addFolder = brandKit.logoList.button.addFolder
                }
                else -> {
                    add = null
                    addFolder = null
                }
            }

            addFolder?.set(bAdd)
            add?.set(addButton2)

            addButton2.setOnClickListener {
                openAddFlow(folderName ?: "", contentType)
            }

            bBack.setOnClickListener { onBackClick() }

            bAdd.visibility = View.GONE
            addButton2.visibility = View.INVISIBLE
        }

        override val targetView get() = bBack

        override val parent get() = null

        override fun isDropEnabled() = true

        override val dropScale get() = 1.5f

        /**
         * Visibility follows the folder id. The name shows for any nonzero id, but the label and
         * back button switch only on ids above zero. For example, id -1 shows the name and the
         * label and hides back. bAdd needs canManage, an empty search and addAllowed. addButton2
         * needs only canManage, and it uses INVISIBLE so its space is kept.
         */
        override fun onRecycledAt(position: Int) {
            tvName.text = folderName
            tvName.visibility = if (currentFolderId() != 0L) View.VISIBLE else View.GONE
            tvLabel?.visibility = if (currentFolderId() > 0) View.GONE else View.VISIBLE
            bBack.visibility = if (currentFolderId() > 0) View.VISIBLE else View.GONE
            bAdd.visibility = if (canManage && searchQuery.isEmpty() && addAllowed) View.VISIBLE else View.GONE
            addButton2.visibility = if (canManage) View.VISIBLE else View.INVISIBLE
        }
    }

    override fun createViewHolder(viewType: Int, v: View): RecyclerViewHolder<BrandKitFolder> = when (viewType) {
        -2 -> FolderViewHolder(v)
        0 -> SectionViewHolder(v)
        else -> super.createViewHolder(viewType, v)
    }

    override fun onScreenCreated(savedInstanceState: Bundle?) {
        super.onScreenCreated(savedInstanceState)

        recyclerView.setNestedScrollingEnabled(false)
    }

    override fun isRefreshable() = false

    fun isReorderable() = false

    override fun isPaginationAllowed() = false

    /**
     * Null in the company flow and for types not listed. TEXT uses a different string in the PDF
     * flavor, and the result is lowercased with the locale.
     */
    private val folderLabel
        get() = if (isInCompanyFlow) null else when (contentType) {
            BrandKitAssetType.IMAGE -> R.string.photos_and_backgrounds
            BrandKitAssetType.ICON -> R.string.stickers_shapes_and_objects
            BrandKitAssetType.VIDEO -> R.string.videos
            BrandKitAssetType.TEXT -> if (isPdfFlavor) R.string.text else R.string.smart_text
            else -> null
        }?.let { getTextResource(it).toLowerCaseLocale() }

    /**
     * Both parameters are ignored: the dialog always creates a folder of contentType. The callback
     * returns null after adding the named folder, or the add_name resource when the name is empty.
     */
    override fun openAddFlow(type: String, elementType: BrandKitAssetType) {
        if (ensureBrandKitAccess())
            textInputDialog(
                R.string.add_new_folder,
                R.string.name,
                inputType = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            ) { name ->
                if (name.isNotEmpty()) {
                    add(BrandKitFolder()) {
                        this.name = name
                        this.assetType = contentType.nameLowercase
                    }
                    null
                } else R.string.add_name
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Saved state is restored before the argument fields below are read.
        InstanceState.restore(this, arguments, savedInstanceState)

        rootFolderId = arguments?.getLong("argFolderId", 0L) ?: 0L
        folderName = argumentText()

        // The argument index is taken as a BrandKitAssetType ordinal, so an index out of range
        // throws here.
        contentType = BrandKitAssetType.values()[argumentIndex()]
        if (contentType == BrandKitAssetType.LOGO)
            // A logo list can be managed only in the company flow or when the context has an
            // unlinked logo.
            canManage = canManage && (isInCompanyFlow || brandKitContext.hasUnlinkedLogo())
    }

    override fun onEventMainThread(event: Event) {
        // For a logo list that cannot be managed, an items-updated event for logos just ends
        // pagination.
        if (event.command == "cmdBrandKitItemsUpdated" && contentType == BrandKitAssetType.LOGO && event.payload == contentType && !canManage)
            paginationComplete()

        when {
            event.command == "cmdRefreshBrandKitFolders" -> {
                // The event value is a BrandKitContext ordinal and the payload a content type.
                // Only the matching list records its current data key.
                if (event.payload == contentType && brandKitContext == BrandKitContext.values()[event.value])
                    refreshedKeys += dataKey
            }

            event.command == "cmdShowBrandKitFolders" -> {
                if (event.payload == contentType && brandKitContext == BrandKitContext.values()[event.value]) {
                    // The key is captured before the fields change, so the check below can tell
                    // whether the new folder or search gives a different key.
                    val previousKey = dataKey

                    // The folder id travels in the event's delay field. Null means the root.
                    rootFolderId = event.delay?.toLong() ?: 0L
                    folderName = event.text
                    searchQuery = event.extra ?: ""

                    // Pagination is reset only when the key changed or was never refreshed, and a
                    // forced refresh happens only when the event flag is true.
                    if (previousKey != dataKey || dataKey !in refreshedKeys) {
                        paginationComplete()

                        if (event.flag == true)
                            forceRefresh()
                    }
                }
            }

            else -> super.onEventMainThread(event)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        InstanceState.save(this, outState)
    }

    /**
     * The explicit super<FolderDragListener> picks the interface's onDrag implementation.
     */
    override fun onDrag(view: View?, event: DragEvent?) = super<FolderDragListener>.onDrag(view, event)

    /**
     * Besides invalidating the cache, the key is removed from the refreshed set, so canPaginate
     * and the show event treat it as unrefreshed again.
     */
    override fun onCacheCleared(id: Long, dataKey: String) {
        super.invalidateCache(dataKey, id)

        refreshedKeys -= dataKey
    }
}
