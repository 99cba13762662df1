/*
 * Shows one kind of brand kit asset as a grid inside a folder tree: the open folder is the top of
 * folderStack, and rootFolderId is used when the stack is empty. fetchItems builds the endpoint
 * from the folder id, the page offset and the search query. For the plain asset list it uses
 * repository.assetFilters and brandKitCallResults so that lists with the same company flag and
 * asset type wait for one pending request instead of sending their own. Local edits (addItemAt,
 * addItems, replaceItemAt, remove) change both the adapter list and the open folder's cached list,
 * then post cmdBrandKitItemsUpdated so other lists of the same asset type refresh. Server edits
 * (add, update, T.remove, drag moves) send a POST, PATCH or DELETE through FirestarterK and only
 * change the list once the response succeeds. Subclasses supply parsing, cloning, placeholders,
 * per-folder storage and the add flow; the inner view holders handle the options button, inline
 * name editing, section rows and the folders header.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.utilities.canUseBackgroundRemoverForPlan
import android.app.Activity
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.ServerConfig
import com.dorderio.app.activity.MediaPickerActivity
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.fragments.FolderDragListener
import com.dorderio.app.fragments.FolderDropAndScrollOnDragListener
import com.dorderio.app.fragments.FoldersViewHolder
import com.dorderio.app.fragments.editor.LockableRecyclerScreenFragment
import com.dorderio.app.model.*
import com.dorderio.app.network.DownloadAndOpenFileService
import com.dorderio.app.network.EditorUploader
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.describeResult
import com.dorderio.app.network.model.ApiCallResult
import com.dorderio.app.utilities.*
import com.dorderio.app.utilities.test.TestKey
import com.dorderio.app.utilities.test.brandKit
import com.dorderio.app.widget.EditTextWithOnBack
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.activity.DrawerActivity
import com.dorderio.core.base.*
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerItemAdapter
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.*
import com.dorderio.core.view.ActionPopupMenu
import com.dorderio.core.base.setOnApplyWindowInsets
import com.dorderio.presentations.R
import kotlinx.android.synthetic.main.fragment_brand_kit_elements.*
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.util.Stack
import java.util.concurrent.CancellationException
import kotlin.math.max
import org.jetbrains.anko.internals.AnkoInternals
import com.dorderio.core.util.ColorUtils2
import com.dorderio.core.util.CirclePlacer
import com.dorderio.core.util.setFocusableState

/**
 * The adapter's items list starts with headerItemCount add rows and then holds the open folder's
 * items. An index in items is therefore headerItemCount higher than the same item's index in
 * currentFolderItems(), and every method that touches both lists subtracts it.
 */
@Suppress("UNCHECKED_CAST")
abstract class BrandKitElements<T : BrandKitAsset> : LockableRecyclerScreenFragment<T>(), Searchable {

    companion object {
        /**
         * Shared by every instance. cmdMediaSelected copies it onto each selected media before
         * that media is uploaded or handed on.
         */
        var willReplaceSvgId: String? = null
    }

    /**
     * This is the folder id used while folderStack is empty, and ids of 0 or less mean the top
     * level. A non-empty search submitted in onQueryTextSubmit resets it to 0.
     */
    var rootFolderId = 0L
    /**
     * Read from argAutomationFlow in onCreate. When it is true, the folders come from the
     * arguments and canManage is false.
     */
    var automationFlow = false
    /**
     * onCreate fills this from argFolders only in the automation flow. While it is non-null the
     * list is not searchable, and hasNoSavedItems holds when every folder has id 0.
     */
    var folders: List<BrandKitFolder>? = null
    /**
     * Computed in onCreate. It gates name editing, removal, drag-and-drop, the add rows and the
     * options buttons.
     */
    var canManage = false
    /**
     * Created in onCreateView only for list types that support dragging items into folders. It
     * receives the bottom window inset.
     */
    var folderDragListener: FolderDropAndScrollOnDragListener? = null
    /**
     * Read from argAddFlow. The first setItems consumes it once and opens the add flow.
     */
    var addFlow = false
    /**
     * Holds an item whose download waits for the storage permission. onRequestPermissionsResult
     * downloads it after a grant and clears it after a denial.
     */
    var pendingDownloadItem: BrandKitAsset? = null
    /**
     * Persisted per screen under prefsKeyLastSearchFor_ and restored in onCreate when the instance
     * state had none.
     */
    override var searchQuery = ""
    /**
     * Media events (selected, progress, uploaded, cancelled) are handled only when their picking
     * flow is in this list and their payload is brandKitContext.
     */
    open val pickingFlows: List<MediaPickingFlow> = emptyList()
    /**
     * These flows are accepted for progress, selection and cancel events only when
     * acceptsPlaceholderUploads() holds and the payload is placeholderContext. cmdPhotoUploaded
     * ignores them.
     */
    open val extraPickingFlows: List<MediaPickingFlow> = emptyList()
    /**
     * The top of the stack is the open folder. Pushing opens a folder, and handleBackPress pops
     * back to the parent.
     */
    val folderStack = Stack<BrandKitFolder>()
    var brandKitContext = BrandKitContext.assetsContext
    /**
     * onCreate sets this to the company or user placeholder context to match brandKitContext.
     */
    var placeholderContext = BrandKitContext.placeholdersContext

    /**
     * Called for the remove_background menu entry. It does nothing unless a subclass overrides it.
     */
    open fun removeBackground(item: T) {}

    /**
     * T.remove calls this for SECTION rows instead of sending a DELETE request.
     */
    open fun onSectionRemoved(item: T) {}

    /**
     * A tap on a regular (non-add) cell ends here through onItemClick.
     */
    open fun onItemSelected(item: T) {
        selectItem(item, null)
    }

    /**
     * The access check comes first, so a denied user sees the upgrade or denial message and
     * nothing is posted. Picker contexts close their dialog, while editor contexts open the image
     * viewer. The selection event is then posted with this context and flow. Last, a non-editor
     * host that is a MediaPickerActivity or ContainerActivity is finished.
     */
    fun selectItem(item: BrandKitAsset, flow: MediaPickingFlow?) {
        if (ensureBrandKitAccess(forUse = true)) {
            if (brandKitContext.isPicker) {
                toolbarActivity?.closeDialog(null, true)
            } else if (brandKitContext.isEditor) {
                item.openInViewer()
            }
            Event(
                "cmdBrandKitElementSelected", screenId,
                payload = item, secondaryPayload = brandKitContext, pickingFlow = flow
            ).postDelayed(0L)
            if (!brandKitContext.isEditor && (activity is MediaPickerActivity || activity is ContainerActivity)) {
                activity?.finish()
            }
        }
    }

    /**
     * Three outcomes. A team member without full access gets the access-denied message. An
     * unlocked library is allowed. Anyone else gets a toast and the upgrade screen, labelled for
     * example "Use Logos" when forUse is true or "Add Logos" when it is false.
     */
    fun checkBrandKitAccess(target: String, forUse: Boolean): Boolean {
        var allowed = false
        if (!hasFullAccess() && isTeamMember) {
            showAccessDenied(3)
        } else if (isLibraryUnlocked()) {
            allowed = true
        } else {
            toast(R.string.upgrade_now_to_unlock_brand_kit)
            activity.openUpgradeScreen("${if (forUse) "Use" else "Add"} $target")
        }
        return allowed
    }

    /**
     * The target label falls back to the screen title and then to "Brand Kit Elements". forUse
     * defaults to false, so this reads as an add check unless the caller says otherwise.
     */
    fun ensureBrandKitAccess(
        forUse: Boolean = false,
        target: String = screenTitle() ?: "Brand Kit Elements"
    ): Boolean = checkBrandKitAccess(target, forUse)

    /**
     * Every adapter set also updates the cached folder list and notifies the other lists.
     */
    override fun set(position: Int, item: T): T = replaceItemAt(position, item, true)

    /**
     * index is an adapter position, but the cached folder list is searched by item id, so the
     * header offset does not matter here. If no cached item has that id, indexOfFirst returns -1,
     * the assignment throws, and the error is only logged. Cancellation is rethrown so coroutines
     * still stop.
     */
    fun replaceItemAt(index: Int, item: T, updateList: Boolean): T {
        val previous = super.set(index, item)
        if (updateList) {
            currentFolderItems()?.let { list ->
                try {
                    list[list.indexOfFirst { it.id == item.id }] = item
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    log(6, t)
                }
            }
        }
        // Posted even when updateList is false, so other lists of this asset type always hear
        // about the change.
        Event("cmdBrandKitItemsUpdated", assetType).postDelayed(0L)
        return previous
    }

    /**
     * The column count comes from the screen width in pixels divided by the cell width, with at
     * least two columns. For example, a phone 1080 px wide gives 1080/120 = 9 columns, and a
     * tablet 1280 px wide gives 1280/160 = 8.
     */
    override val spanCount: Int
        get() = max(2, displaySize.x / (if (isTablet) 160 else 120))

    override fun getSuggestions(query: String): List<Any>? = null

    override fun getLayoutRes(): Int = R.layout.fragment_brand_kit_elements

    /**
     * The second line of the message depends on the connection check. A user-started action gets
     * the longer duration value and an OK button, while background failures get neither.
     */
    fun showError(userAction: Boolean) {
        checkConnection { online ->
            showSnackbarText(
                stringOf(R.string.could_not_access_your_brand_kit) + '\n' +
                        stringOf(if (online) R.string.please_try_again_soon else R.string.please_check_your_connection),
                if (userAction) -2 else 0,
                colorOf(R.color.error),
                if (userAction) stringOf(android.R.string.ok) else null
            )
        }
    }

    /**
     * Inserts into the adapter and also into the open folder's cached list.
     */
    override fun addAll(position: Int, items: Collection<T>) {
        addItems(items, position, true)
    }

    /**
     * Whether the request is paginated follows supportsPagination(), which is true only at the top
     * level.
     */
    override fun fetchItems(refresh: Boolean) {
        fetchItems(refresh, supportsPagination())
    }

    /** A cell's options button was tapped: shows the item's menu. */
    open fun onItemMenuClick(position: Int, v: View) = showItemMenu(position, v)

    /** Whether the list needs the font catalogue fetched first; only the fonts list (BrandKit) does. */
    open fun shouldFetchFonts(): Boolean = false

    /** Whether the add-button header may be shown (an empty folder the user can manage). */
    open fun showsAddButton(): Boolean = true

    /**
     * Builds the popup from the full brand_kit_element menu and then removes every entry this item
     * or user may not use. Each entry that stays is tagged with its test key.
     */
    open fun showItemMenu(position: Int, v: View) {
        val item = items[position]
        val activity = activity ?: return
        // Two gravity values: non-section items in an editor context get the first one, and
        // everything else gets the second.
        val gravity = if (item.kind != "SECTION" && brandKitContext.isEditor) 8388693 else 8388613
        val popup = ActionPopupMenu(activity, v, gravity)
        popup.setTitles(
            R.id.remove_background to R.string.remove_image_background,
            R.id.create_design to R.string.create_design_from_this_image,
            R.id.edit to com.stripe.android.R.string.edit,
            R.id.download to R.string.download,
            R.id.edit_name to if (!item.name.isNullOrEmpty()) R.string.edit_name else R.string.add_name,
            R.id.delete to com.stripe.android.R.string.remove
        )
        popup.inflate(R.menu.brand_kit_element)
        if (canRemoveBackground(item)) {
            brandKit.button.removeBackground.set(popup.menu.findItem(R.id.remove_background))
        } else {
            popup.menu.removeItem(R.id.remove_background)
        }
        if (canCreateDesign(item)) {
            brandKit.button.createDesign.set(popup.menu.findItem(R.id.create_design))
        } else {
            popup.menu.removeItem(R.id.create_design)
        }
        if (canEditItem(item)) {
            brandKit.button.edit.set(popup.menu.findItem(R.id.edit))
        } else {
            popup.menu.removeItem(R.id.edit)
        }
        // The view entry stays only when the item has an app URL to show.
        if (item.getAppUrl(activity).isNullOrEmpty()) {
            popup.menu.removeItem(R.id.view)
        } else {
            brandKit.button.view.set(popup.menu.findItem(R.id.view))
        }
        // The download entry needs a file URL.
        if (item.url == null) {
            popup.menu.removeItem(R.id.download)
        } else {
            brandKit.button.download.set(popup.menu.findItem(R.id.download))
        }
        // Renaming and removing are offered only to users who can manage this list.
        if (canManage) {
            brandKit.button.editName.set(popup.menu.findItem(R.id.edit_name))
            brandKit.button.remove.set(popup.menu.findItem(R.id.delete))
        } else {
            popup.menu.removeItem(R.id.edit_name)
            popup.menu.removeItem(R.id.delete)
        }
        // position is captured with the popup. If the list changes while the menu is open, the
        // click still acts on the item captured here.
        popup.setOnMenuItemClickListener { menuItem -> handleItemMenuClick(menuItem, item, position) }
        popup.show()
    }

    /** Runs the item menu's entry [menuItem] for [item] at [position]; false for an entry it does not know. */
    open fun handleItemMenuClick(menuItem: MenuItem, item: T, position: Int): Boolean {
        when (menuItem.itemId) {
            R.id.view -> item.openInViewer()
            R.id.remove_background -> removeBackground(item)
            R.id.edit -> editItem(item)
            R.id.download -> downloadItem(item)
            R.id.edit_name -> showEditNameDialog(position, item)
            // This is the T.remove extension below, which sends the DELETE request. It is not the
            // list-only remove(item).
            R.id.delete -> item.remove()
            else -> return false
        }
        return true
    }

    /**
     * A locked library cannot be pulled to refresh even where the base class allows it.
     */
    override fun isRefreshable(): Boolean = super.isRefreshable() && isLibraryUnlocked()

    /**
     * modify changes a clone, so a failed PATCH leaves the shown item untouched. The row's input
     * is disabled and the refresh indicator runs while the request is pending. On success, the
     * clone replaces the list entry whose id matches the original. Either way, input is re-enabled
     * and the refresh ends.
     */
    fun T.update(vhToDisableFocus: ElementViewHolder?, modify: (T) -> Unit) {
        val clone = cloneItem(this)
        modify(clone)
        vhToDisableFocus?.setInputEnabled(false)
        setRefreshing(true)
        Analytics.track("Update library $kind", true, true)
        val body = clone.toJson().toJsonRequestBody()
        // PATCHes the whole clone's JSON to the item's own URL, the endpoint base followed by the
        // item id.
        FirestarterK<JSONObject>(
            url = "${fetchUrlBase()}/$id",
            body = body,
            server = ServerConfig.apiUrl(),
            method = MethodType.PATCH
        ) { response ->
            if (response.result != null) {
                replace(clone, SameIdMatcher(this@update))
            } else {
                showError(true)
            }
            vhToDisableFocus?.setInputEnabled(true)
            refreshFinished()
        }
    }

    /** The list's call form of [update]: [modify] changes a copy of [item], which replaces it once the server accepts. */
    fun updateItem(item: T, holder: ElementViewHolder?, modify: T.() -> Unit) = item.update(holder) { it.modify() }

    override fun onSearchStarted(query: String) {}

    /**
     * Add rows ignore long presses. A manager in the editor context starts a drag, but only while
     * no search query is active. Otherwise the menu opens when the user can manage or the item has
     * an app URL to view.
     */
    override fun onItemLongClick(position: Int, v: View) {
        val item = items[position]
        if (item.kind != "ADD" && item.kind != "ADD_EXTRA") {
            if (canManage && brandKitContext.isEditor && (!isSearchable() || searchQuery.isEmpty())) {
                Analytics.trackEvent("Start library drag", mapOf("item" to item.kind))
                FolderDragListener.startDrag(this, v, item)
            } else if (canManage || !item.getAppUrl(activity).isNullOrEmpty()) {
                showItemMenu(position, v)
            }
        }
    }

    /**
     * The order here matters. The test key and a 4 dp padding are set first. The extra bottom
     * padding for a top-level drawer list is added next. The drag listener follows. The inset
     * listener is added last and builds on the paddings that exist at that point.
     */
    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)
        // Only some asset types have a test key for their list; the rest get none.
        val key: TestKey? = when (assetType) {
            BrandKitAssetType.COLOR -> brandKit.colorList
            BrandKitAssetType.PALETTE,
            BrandKitAssetType.FONT,
            BrandKitAssetType.FOLDER,
            BrandKitAssetType.CONTENT -> null
            BrandKitAssetType.IMAGE -> brandKit.imageList
            BrandKitAssetType.LOGO -> brandKit.logoList
            BrandKitAssetType.ICON -> brandKit.elementList
            BrandKitAssetType.VIDEO -> brandKit.videoList
            BrandKitAssetType.TEXT -> brandKit.textList
        }
        key?.set(recyclerView)
        val padding = dpToPx(4).toInt()
        recyclerView.setPadding(padding, padding, padding, padding)
        // Only a top-level list in a DrawerActivity makes room for the bottom navigation. Lists
        // nested in another BrandKitElements skip it.
        if (activity is DrawerActivity && parentFragment !is BrandKitElements<*>) {
            val list = recyclerView
            ColorUtils2.setPaddingBottom(dimenPx(R.dimen.bottom_navigation_height) + list.paddingBottom, list)
        }
        // Dragging into folders is set up only for asset types other than colors, fonts and
        // folders, and only for managers in the editor context.
        if (assetType != BrandKitAssetType.COLOR && assetType != BrandKitAssetType.FONT &&
            assetType != BrandKitAssetType.FOLDER && canManage && brandKitContext.isEditor
        ) {
            folderDragListener = FolderDropAndScrollOnDragListener(this)
            recyclerView.setOnDragListener(folderDragListener)
        }
        // The paddings are captured once, so each insets callback sets inset plus original padding
        // instead of adding to the value from the previous callback.
        val initialTopPadding = recyclerView.paddingTop
        val initialBottomPadding = recyclerView.paddingBottom
        recyclerView.setOnApplyWindowInsets { insets ->
            if (brandKitContext == BrandKitContext.SETUP) {
                ColorUtils2.setPaddingTop(insets.systemWindowInsetTop + initialTopPadding, this)
            }
            if (parentFragment !is BrandKitElements<*>) {
                ColorUtils2.setPaddingBottom(insets.systemWindowInsetBottom + initialBottomPadding, this)
            }
            folderDragListener?.bottomInset = insets.systemWindowInsetBottom
        }
    }

    /**
     * Posts the folder header state: the open folder's name (null at the top level), the context
     * ordinal, the query and the asset type. The event's delay field carries currentFolderId().
     */
    fun showFolders(updateHeader: Boolean) {
        val name = if (folderStack.empty()) null else folderStack.peek().name
        Event(
            "cmdShowBrandKitFolders", name, brandKitContext.ordinal, searchQuery, assetType,
            flag = updateHeader, delay = currentFolderId()
        ).postDelayed(0L)
    }

    open fun onItemNamed(item: T, holder: NamedElementViewHolder?, name: String) {}

    /**
     * Chooses what to show by type. Images use their own URL and size and allow the background
     * remover. Content with contentType 2 shows its app URL instead of contentUrl, and only
     * contentType 1 allows the remover. Any other type has no URL.
     */
    open fun BrandKitAsset.openInViewer() {
        val (url, size, backgroundRemovable) = when (this) {
            is BrandKitImage -> Triple(url, size, true)
            is BrandKitContent -> Triple(
                if (contentType == 2) getAppUrl(activity) else contentUrl,
                contentSize,
                contentType == 1
            )
            else -> Triple(null, null, false)
        }
        // The viewer needs both a URL and a size. Without them nothing opens and the click is only
        // logged.
        if (url != null && size != null) {
            toolbarActivity?.let { activity ->
                val fragment = DialogScreen.IMAGE_VIEWER.create()
                // The viewer receives a clone's JSON, so changes made there do not touch this
                // list's item. The remover flag also requires the plan to allow the background
                // remover.
                ColorUtils2.withArgs(
                    fragment, *arrayOf<Pair<String, Any?>>(
                        "argUrlString" to url,
                        "argPreviewUrl" to getAppUrl(activity),
                        "argPreviewBlankSize" to size.toJson(),
                        "argBackRemoverFlow" to (canUseBackgroundRemoverForPlan() && backgroundRemovable),
                        "item" to clone().toJson()
                    )
                )
                activity.showDialogFragment(fragment, false)
            }
        } else {
            logException(Exception("Clicked view for $kind"))
        }
    }

    /** The list's empty row (its emptyLayoutId) shows while [showsEmptyState] says so. */
    override val hasEmptyItem: Boolean get() = showsEmptyState

    /**
     * When the base class reports empty, no search is active, and the folder cache is missing or
     * non-empty while the library is unlocked (or the cache exists), the state is not empty.
     * Otherwise it is empty unless the list has no saved items. For example, an unlocked,
     * non-searching list whose folder cache is an empty list reaches the last check and shows the
     * empty row.
     */
    override val showsEmptyState: Boolean get() {
        if (super.showsEmptyState) {
            if (!isSearchable() || searchQuery.isEmpty()) {
                val list = currentFolderItems()
                if ((list == null || list.isNotEmpty()) && (isLibraryUnlocked() || currentFolderItems() != null)) {
                    return false
                }
            }
            if (!hasNoSavedItems()) return true
        }
        return false
    }

    /**
     * When this list becomes visible with a host search view, it reposts its own query so the
     * search field shows it. Lists embedded in BRAND_ASSETS leave search to that screen.
     */
    override fun onUserVisibilityChanged(visible: Boolean) {
        super.onUserVisibilityChanged(visible)
        if (visible && isSearchable() && hostSearch()?.searchView != null &&
            parentScreen?.screen != Screen.BRAND_ASSETS
        ) {
            Event("cmdNewSearchString", searchQuery, payload = screen).postDelayed(0L)
        }
    }

    final override fun onSearchOpened() {}

    /**
     * The loading spinner shows only while the open folder has no cached list, and never for lists
     * with no saved items.
     */
    final override fun showProgressOnLoad(): Boolean =
        (super.showProgressOnLoad() || isLibraryUnlocked()) && !hasNoSavedItems() && currentFolderItems() == null

    /**
     * Only the top level pages. A folder's resources are fetched in one request.
     */
    fun supportsPagination(): Boolean = isPaginationEnabled && currentFolderId() <= 0L

    /**
     * Automation-flow lists (folders set) cannot be searched, and every search check below goes
     * through this.
     */
    override fun isSearchable(): Boolean = folders == null

    /**
     * SECTION rows span the full grid width.
     */
    final override fun isItemFullSpan(position: Int): Boolean = items.getOrNull(position)?.kind == "SECTION"

    final override fun getSubmitType(suggestion: Any): Search.Submit = Search.Submit.SUGGESTION

    fun initialPage(): Int = 1

    /**
     * Search results are never saved (fetchItems skips saveItems while searching), so a
     * non-BrandKit list with an active query has no cache to show.
     */
    override fun getCache(): List<T> = when {
        hasNoSavedItems() -> emptyList()
        isSearchable() && this !is BrandKit && searchQuery.isNotEmpty() -> emptyList()
        else -> getVisibleItems()
    }

    /** The items the open folder shows (its cached items); lists that hide some (e.g. while searching) narrow it. */
    open fun getVisibleItems(): List<T> = currentFolderItems() ?: emptyList()

    /** Whether the list holds an add row of [kind] (rows made by createPlaceholder(kind)). */
    fun hasAddItem(kind: String): Boolean = items.any { it.kind == kind }

    /** Marks the data under [dataKey] (folder [id]) out of date, so it is fetched again on the next load. */
    fun invalidateCache(dataKey: String, id: Long) {
        setLastUpdate(dataKey, 0L)
    }

    /** The cache of folder [id] under [dataKey] was cleared: by default its data is marked out of date. */
    open fun onCacheCleared(id: Long, dataKey: String) = invalidateCache(dataKey, id)

    /**
     * The base cache is cleared first, then the open folder's data is marked out of date under the
     * current dataKey.
     */
    override fun clearCache() {
        super.clearCache()
        onCacheCleared(currentFolderId(), dataKey)
    }

    /**
     * Needs the item's file URL. When the permission call returns false, the item is kept in
     * pendingDownloadItem, and the result handler with the same request code 5002 retries the
     * download. The download itself runs in DownloadAndOpenFileService, which gets the URL and the
     * item's name (or an empty name).
     */
    fun downloadItem(item: BrandKitAsset) {
        val url = item.url
        if (url != null && requestPermissionsIfNeeded(arrayOf("android.permission.WRITE_EXTERNAL_STORAGE"), 5002)) {
            activity?.let { activity ->
                Analytics.track("Download library ${item.kind}", true, true)
                val intent = AnkoInternals.createIntent(
                    activity, DownloadAndOpenFileService::class.java,
                    arrayOf<Pair<String, Any?>>("argUrlString" to url, "item" to (item.name ?: ""))
                )
                activity.startServiceSafely(intent)
            }
        } else if (url != null) {
            pendingDownloadItem = item
        }
    }

    open fun editItem(item: T) {}

    /**
     * View type -2 is the folders header, which getItemViewType returns for negative positions. -1
     * is the pagination spinner. Any other type except the empty view, including 0 to 3 from
     * getItemViewType, reaches the throw unless an override supplies its layout.
     */
    override fun getItemLayoutId(viewType: Int): Int = when (viewType) {
        -2 -> R.layout.item_folders
        -1 -> {
            super.getItemLayoutId(viewType)
            R.layout.progress_pagination
        }
        RecyclerItemAdapter.EMPTY_VIEW_TYPE -> emptyLayoutId
        else -> throw IllegalArgumentException()
    }

    /**
     * If the visible row can edit its name inline, its edit() is used. A missing holder, or one
     * without a name field, falls back to a text dialog whose submit runs EditNameChange with that
     * holder, which may be null.
     */
    fun showEditNameDialog(position: Int, item: T) {
        if (isAttached()) {
            // items positions are turned into adapter positions first, because the adapter can
            // hold rows that are not in items.
            val holder = recyclerView.findViewHolderForAdapterPosition(toAdapterPosition(position))
                    as? BrandKitElements<T>.NamedElementViewHolder
            if (holder == null || !holder.edit()) {
                textInputDialog(
                    R.string.preset_name,
                    if (!item.name.isNullOrEmpty()) R.string.edit_name else R.string.add_name,
                    text = item.name,
                    onSubmit = EditNameChange(item, holder as BrandKitElements<BrandKitAsset>.NamedElementViewHolder?, this as BrandKitElements<BrandKitAsset>)
                )
            }
        }
    }

    /** Whether the list under [dataKey] may load from the network; otherwise it is shown from the cache. */
    open fun isKeyLoadable(dataKey: String): Boolean = isLibraryUnlocked() && !hasNoSavedItems()

    /**
     * Everything the response will be compared against is captured at launch: the context, the
     * page state, the data key and the folder id. Each result step below checks that the user is
     * still on the same folder and context before touching the visible list.
     */
    fun fetchItems(refresh: Boolean, endpointSupportsPagination: Boolean) {
        if (isKeyLoadable(dataKey)) {
            lifecycleScope.launchSafely {
                val fetchContext = brandKitContext
                val pagination = state
                val dataKey = dataKey
                val folderId = currentFolderId()
                val searching = isSearchable() && this@BrandKitElements !is BrandKit && searchQuery.isNotEmpty()
                // Page size is 50 on tablets and 30 on phones.
                val pageSize = if (isTablet) 50 else 30
                val offset = if (refresh) 0 else pagination.offset
                // Inside a folder the folder endpoint is used. For folder 42 the URL becomes the
                // folder endpoint followed by /42/resources.
                var url = if (folderId > 0L) {
                    BrandKitAssetType.FOLDER.buildEndpoint(fetchContext.isCompany)
                } else {
                    fetchUrlBase()
                }
                if (folderId > 0L) {
                    url = "$url/$folderId/resources"
                } else if (refresh) {
                    showFolders(true)
                }
                if (endpointSupportsPagination) {
                    // For example, the third page on a phone asks with ?limit=30&first=60.
                    url = "$url?limit=$pageSize&first=$offset"
                }
                if (searching) {
                    // The query is appended with & or ?, depending on whether the URL already has
                    // parameters, and is URL-encoded as UTF-8.
                    url = "$url${if (url.contains('?')) '&' else '?'}q=${URLEncoder.encode(searchQuery, "utf-8")}"
                }

                // Folder and search requests don't share the pending call state with the plain asset list
                val independentCall = folderId > 0L || searching
                // Pending calls are shared per pair of company flag and asset type, so the user
                // and company lists of one type never wait on each other.
                val key = Pair(fetchContext.isCompany, assetType)

                // Another list already has this plain-list request in flight. This one polls every
                // 50 ms until that request finishes and then uses its outcome instead of sending
                // its own.
                if (!independentCall && repository.assetFilters.contains(key)) {
                    val logName = "${assetType}${if (fetchContext.isCompany) " company" else ""} assets " +
                            (parentScreen?.let { "embedded in ${it.screen}" } ?: screen)
                    logDebug("$logName waiting for pending call")
                    do {
                        delay(50L)
                    } while (repository.assetFilters.contains(key))

                    // The user may have switched folder or context while waiting. In that case the
                    // outcome no longer applies and nothing is shown.
                    if (folderId != currentFolderId() || fetchContext.isCompany != brandKitContext.isCompany) {
                        return@launchSafely
                    }
                    when (val result = repository.brandKitCallResults[key]) {
                        is ApiCallResult.Success<*> -> {
                            logDebug("$logName received success of pending call")
                            // The other request has already saved the items, so they are taken
                            // from the cache.
                            refreshFromCache()
                            refreshFinished()
                            return@launchSafely
                        }
                        is ApiCallResult.Error<*> -> {
                            logDebug("$logName received error of pending call")
                            if (result.message.isNotEmpty()) {
                                showSnackbarText(result.message, 0, colorOf(R.color.error))
                            } else {
                                showError(false)
                            }
                            refreshFinished()
                            return@launchSafely
                        }
                        // No stored result means the other request ended without recording one, so
                        // this list sends its own request.
                        null -> logDebug("$logName pending call was cancelled, proceeding with reattempt")
                        else -> {}
                    }
                }

                try {
                    if (!independentCall) {
                        // The key is marked pending before the request, and the previous outcome
                        // is dropped so waiters read only this request's outcome.
                        repository.assetFilters.add(key)
                        repository.brandKitCallResults.remove(key)
                    }

                    val response = repository.request(url, baseUrl = ServerConfig.apiUrl())
                    val result = response.result
                    val status = response.status
                    // A JSON array is the normal case. Any other body is logged and treated as a
                    // failure. No body with a status below 300 counts as an empty list, and no
                    // body with any other status is a failure.
                    val array: JSONArray? = when {
                        result is JSONArray -> result
                        result != null -> {
                            logWarning(Exception("Weird result for $url $status: ${describeResult(result)}"))
                            null
                        }
                        status < 300 -> JSONArray()
                        else -> null
                    }

                    if (array == null) {
                        if (!independentCall) {
                            // The error is recorded for waiting lists before the key is released,
                            // so they read it as soon as their poll ends.
                            repository.brandKitCallResults[key] = ApiCallResult.Error<Unit>(status, "")
                            repository.assetFilters.remove(key)
                        }
                        // A failure is shown only to a visible list that is still on the fetched
                        // folder and context.
                        if (folderId == currentFolderId() && fetchContext.isCompany == brandKitContext.isCompany &&
                            userVisible
                        ) {
                            showError(false)
                            refreshFinished()
                        }
                        return@launchSafely
                    }

                    if (refresh) pagination.offset = 0
                    // On refresh, the folder's entry in the content map is replaced with an empty
                    // list. Each parsed item is then added to it as well as to elements.
                    val folderItems = if (folderId > 0L) {
                        if (refresh) getBrandKitContentMap(fetchContext)[folderId] = ArrayList()
                        getBrandKitContentMap(fetchContext)[folderId]
                    } else {
                        null
                    }
                    val elements = ArrayList<T>()
                    array.mapJsonStringsTo(elements) { json -> parseItem(json)?.also { folderItems?.add(it) } }

                    // A next page that starts with the first item already shown means the list wrapped around
                    var reachedEnd = false
                    if (!refresh && elements.isNotEmpty()) {
                        val firstSaved = items.firstOrNull { it.id > 0L }
                        if (firstSaved != null && elements.first().id == firstSaved.id) {
                            elements.clear()
                            pagination.hasMore = false
                            reachedEnd = true
                        }
                    }
                    // For example, an offset of 30 and a full page of 30 give an offset of 60 with
                    // more to load, while 12 returned items end the paging. A top-level list whose
                    // endpoint does not page keeps hasMore true.
                    if (!reachedEnd) {
                        if (endpointSupportsPagination) {
                            pagination.offset = pagination.offset + array.length()
                            pagination.hasMore = array.length() >= pageSize
                        } else if (supportsPagination()) {
                            pagination.hasMore = true
                        }
                    }

                    // A refresh replaces the list. Only non-search results are saved and stamped
                    // with the update time, and the visible list changes only if the user is still
                    // on the fetched folder and context.
                    if (refresh) {
                        if (!searching) {
                            saveItems(folderId, elements)
                            setLastUpdate(dataKey)
                        }
                        if (folderId == currentFolderId() && fetchContext.isCompany == brandKitContext.isCompany) {
                            setItems(elements)
                            refreshFinished()
                        }
                    } else if (folderId == currentFolderId() && fetchContext.isCompany == brandKitContext.isCompany) {
                        addAllItems(elements)
                        refreshFinished()
                    } else {
                        // A page that arrives after the user left its folder is appended to that
                        // folder's stored items instead of the visible list.
                        getItemsForFolder(folderId)?.addAll(elements)
                    }

                    if (!independentCall) {
                        // Success is recorded before the key is released, so waiting lists read it
                        // after their next poll.
                        repository.brandKitCallResults[key] = ApiCallResult.Success(Unit)
                        repository.assetFilters.remove(key)
                    }
                } finally {
                    // Runs even on exceptions or cancellation so waiters polling on this key are
                    // never left spinning forever; independent calls never added the key, so they
                    // leave it alone.
                    if (!independentCall) repository.assetFilters.remove(key)
                }
            }
        } else {
            // Lists that may not load from the network are filled from the cache and end the
            // refresh at once.
            refreshFromCache()
            refreshFinished()
        }
    }

    fun currentFolderId(): Long = if (folderStack.empty()) rootFolderId else folderStack.peek().folderId

    /**
     * Negative positions (the header) get -2. Add rows, extra add rows and sections get 1, 2 and
     * 3, and regular items get 0.
     */
    override fun getItemViewType(position: Int): Int = if (position < 0) -2 else when (items[position].kind) {
        "ADD" -> 1
        "ADD_EXTRA" -> 2
        "SECTION" -> 3
        else -> 0
    }

    final override val isHorizontal: Boolean get() = false

    /**
     * True when this is not a folder list, it sits at the top level, and folders is set with every
     * folder id equal to 0. For example, folders = [folder with id 0] gives true, and a null
     * folders list gives false.
     */
    open fun hasNoSavedItems(): Boolean =
        assetType != BrandKitAssetType.FOLDER && currentFolderId() <= 0L && folders?.all { it.id == 0L } == true

    /**
     * A list holding only its add rows counts as empty.
     */
    final override fun isEmpty(): Boolean = items.size <= headerItemCount

    /**
     * Keys each cache by the base key, the owner and either the search query or the folder id. For
     * example, a company list in folder 42 ends in _company_42, and a user list searching cats
     * ends in _user_cats.
     */
    final override val dataKey: String
        get() = "${super.dataKey}_${if (brandKitContext.isCompany) "company" else "user"}_" +
                if (isSearchable() && this !is BrandKit && searchQuery.isNotEmpty()) searchQuery
                else currentFolderId().toString()

    fun fetchUrlBase(): String = assetType.buildEndpoint(brandKitContext.isCompany)

    /**
     * Placeholder media from the extra picking flows is accepted only by unrestricted users
     * outside the editor and placeholder setup, with no search query, and not in the automation
     * flow.
     */
    open fun acceptsPlaceholderUploads(): Boolean = !isRestrictedUser() && !brandKitContext.isEditor &&
            !brandKitContext.isPlaceholderSetup && searchQuery.isEmpty() && !automationFlow

    /**
     * Add rows start the add flow of their own kind, so the extra add row opens ADD_EXTRA. Every
     * other row counts as a selection.
     */
    override fun onItemClick(position: Int, v: View) {
        val item = items[position]
        if (item.kind != "ADD" && item.kind != "ADD_EXTRA") {
            onItemSelected(item)
        } else {
            openAddFlow(item.kind)
        }
    }

    /**
     * setItems and the add and insert helpers use this as the offset between adapter and cache
     * indices.
     */
    open val headerItemCount: Int
        get() = addItemCount()

    /**
     * The add rows in front of the items (1: the add row; 2: also the extra add row, ADD_EXTRA):
     * lists with a second way to add (logos: an SVG file) add one.
     */
    open fun addItemCount(): Int {
        // One add row shows only in an empty, loaded folder that the user can manage and that
        // allows the button, while no search is active. For example, an empty folder cache with
        // canManage false gives 0.
        val list = currentFolderItems()
        return if (list != null && list.isEmpty() && isLoaded && canManage && showsAddButton() && !hasNoSavedItems() &&
            (!isSearchable() || searchQuery.isEmpty())
        ) 1 else 0
    }

    final override fun onSearchSubmit(query: String): Boolean = onQueryTextSubmit(query)

    final override fun onSearchQueryChanged(query: String) {}

    fun currentFolderItems(): MutableList<T>? = getItemsForFolder(currentFolderId())

    /**
     * The add rows are created here, in front of the items, to match headerItemCount. Because the
     * result is a set, the items pass through set semantics before reaching the adapter.
     */
    override fun setItems(items: Collection<T>?) {
        val allItems = when (headerItemCount) {
            0 -> items
            1 -> setOf(createPlaceholder("ADD")) + (items ?: emptySet())
            else -> setOf(createPlaceholder("ADD"), createPlaceholder("ADD_EXTRA")) + (items ?: emptySet())
        }
        super.setItems(allItems)
        // Runs after the items are set. The pending add flow is consumed once, and argAddFlow is
        // removed from the arguments so a recreated fragment does not open the flow again.
        lifecycleScope.launchSafely {
            showFolders(false)
            if (addFlow) {
                addFlow = false
                arguments?.remove("argAddFlow")
                openAddFlow()
            }
        }
    }

    /**
     * The order matters: the saved state is restored first, then the context, automation folders
     * and canManage are set, each depending on the one before.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        InstanceState.restore(this, arguments, savedInstanceState)
        if (searchQuery.isEmpty()) {
            // A query saved in the instance state wins, and only an empty one falls back to the
            // last query stored for this screen.
            searchQuery = usagePrefs().readString("prefsKeyLastSearchFor_" + screen!!.name)
        }
        if (arguments?.containsKey("argBrandKitContext") == true) {
            brandKitContext = BrandKitContext.values()[args.getInt("argBrandKitContext")]
            placeholderContext = if (brandKitContext.isCompany) BrandKitContext.COMPANY_PLACEHOLDERS
            else BrandKitContext.USER_PLACEHOLDERS
        }
        automationFlow = arguments?.getBoolean("argAutomationFlow") == true
        if (automationFlow) {
            folders = arguments?.getString("argFolders")?.let { json ->
                ArrayList<BrandKitFolder>().also { list ->
                    JSONArray(json).mapObjectsTo(list) { BrandKitFolder(it) }
                }
            }
            if (assetType != BrandKitAssetType.COLOR) {
                // In the automation flow the first given folder is opened at once, except in color
                // lists.
                folders?.firstOrNull()?.let { folderStack.push(it) }
            }
        }
        // Company lists need the assets_manage permission. Placeholder setup and the automation
        // flow never allow managing.
        canManage = (!brandKitContext.isCompany || hasPermission("assets_manage")) &&
                !brandKitContext.isPlaceholderSetup && !automationFlow
        addFlow = arguments?.getBoolean("argAddFlow") == true
    }

    override fun onEventMainThread(event: Event) {
        super.onEventMainThread(event)
        when (event.command) {
            "cmdBrandKitItemsUpdated" -> {
                // Unless the event's flag is true, a list whose view is on screen ignores the
                // update. Only lists of the same asset type refresh and update their folder
                // header.
                if (event.flag != true && view?.isShown == true) return
                if (event.payload == assetType) {
                    refresh()
                    showFolders(false)
                }
            }
            "cmdNewSearchString" -> {
                // Ignored when the value is 0, when the list is not visible, when the list already
                // shows results for the same text, or when the host has no search view.
                if (event.value == 0 || !userVisible || !isEmpty() && searchQuery == event.text ||
                    hostSearch()?.searchView == null
                ) return
                if (parentScreen?.screen != Screen.BRAND_ASSETS) {
                    onQueryTextSubmit(event.text ?: "")
                }
            }
            "cmdNotifyProUnlocked" -> clearCache()
            "cmdBrandKitElementSelected" -> {
                // Opens a folder. Only events whose secondary payload is this asset type, whose
                // value is this context's ordinal and whose payload is a folder push that folder.
                // The list is shown from the cache first and then refreshed.
                if (assetType != event.secondaryPayload) return
                val activity = activity
                val folder = event.payload
                if (activity != null && !activity.isFinishing && isAttached() && folder is BrandKitFolder &&
                    brandKitContext == BrandKitContext.values()[event.value]
                ) {
                    folderStack.push(folder)
                    refreshFromCache()
                    refresh()
                }
            }
            "cmdUpdateParentIdOfElement" -> {
                // Moves a dragged element to another folder. Elements not in this list, a detached
                // view and an active search are ignored.
                val element = (event.payload as? BrandKitAsset) as T? ?: return
                if (element !in items || !isAttached() || isSearchable() && searchQuery.isNotEmpty()) return
                Analytics.trackEvent("Drop library element", mapOf("item" to element.kind))
                // Without an explicit destination the element moves up to the parent folder
                val destination = event.secondaryPayload as? BrandKitAsset ?: folderStack.getOrNull(folderStack.size - 2)
                val holder = recyclerView.findViewHolderForAdapterPosition(toAdapterPosition(items.indexOf(element)))
                        as? BrandKitElements<T>.ElementViewHolder ?: return
                val newFolderId = (destination as? BrandKitFolder)?.folderId ?: 0L
                // Dropping onto something that is not a folder does nothing.
                if (destination != null && destination !is BrandKitFolder) return
                val originalFolderId = currentFolderId()
                val clone = cloneItem(element)
                // A parentId of -1 tells the server to move the element to the top level.
                clone.parentId = if (newFolderId > 0L) newFolderId else -1L
                holder.setInputEnabled(false)
                // A list nested inside another recycler shows the refresh indicator on its parent.
                val recycler = parentFragment as? Recycler<*> ?: this
                recycler.setRefreshing(true)
                val body = clone.toJson().toJsonRequestBody()
                FirestarterK<JSONObject>(
                    url = "${fetchUrlBase()}/${element.id}",
                    body = body,
                    server = ServerConfig.apiUrl(),
                    method = MethodType.PATCH
                ) { response ->
                    if (response.result != null) {
                        // The element is removed from view only if the user is still in the folder
                        // it was moved from.
                        if (originalFolderId == currentFolderId()) remove(element)
                    } else {
                        showError(true)
                    }
                    holder.setInputEnabled(true)
                    refreshFinished()
                }
            }
            "cmdPhotoUploadProgressUpdate" -> {
                // Progress values above 0 update the bar. At 100, the bar switches to
                // indeterminate after a 10 ms delay, and a later value below 100 switches it back.
                if (!(event.pickingFlow in pickingFlows && event.payload == brandKitContext) &&
                    !(acceptsPlaceholderUploads() && event.pickingFlow in extraPickingFlows && event.payload == placeholderContext)
                ) return
                val activity = activity
                if (activity != null && !activity.isFinishing && isAttached()) {
                    flProgress?.visibility = View.VISIBLE
                    val progress = event.value
                    if (progress > 0) {
                        if (progress == 100) {
                            runDelayed(10L) { progressBarUpload?.isIndeterminate = true }
                        } else if (progressBarUpload?.isIndeterminate == true) {
                            progressBarUpload?.isIndeterminate = false
                        }
                        progressBarUpload?.progress = progress
                    }
                }
            }
            "cmdPhotoUploaded" -> {
                // Only the main picking flows and this context trigger onMediaUploaded. Extra
                // placeholder flows stop at selection and progress.
                if (event.pickingFlow !in pickingFlows || event.payload != brandKitContext) return
                val activity = activity
                if (activity != null && !activity.isFinishing && isAttached()) {
                    flProgress?.visibility = View.GONE
                    val media = event.media!!
                    val flow = event.pickingFlow!!
                    onMediaUploaded(flow, media)
                }
            }
            "cmdMediaSelected" -> {
                // Media that still needs uploading goes to EditorUploader, whose progress and
                // completion come back as the events above. Other media is passed straight on as
                // uploaded, and a URL ending in .svg is marked with the svg extension first.
                if (!(event.pickingFlow in pickingFlows && event.payload == brandKitContext) &&
                    !(acceptsPlaceholderUploads() && event.pickingFlow in extraPickingFlows && event.payload == placeholderContext)
                ) return
                val activity = activity
                if (activity != null && !activity.isFinishing && isAttached()) {
                    flProgress?.visibility = View.VISIBLE
                    progressBarUpload?.isIndeterminate = true
                    val media = event.media!!
                    media.willReplaceSvgId = willReplaceSvgId
                    if (media.isUploadable()) {
                        val uploadActivity = this.activity ?: return
                        EditorUploader(
                            uploadActivity, listOf(media), EditorUploader.PhotoResizingLogic.Original, null,
                            event.pickingFlow!!, event.payload as BrandKitContext
                        ).startUploads()
                        return
                    }
                    if (media.url?.endsWith(".svg", true) == true) {
                        media.confirmedExtension = "svg"
                    }
                    Event("cmdPhotoUploaded", payload = event.payload, media = media, pickingFlow = event.pickingFlow).postDelayed(0L)
                }
            }
            "cmdPhotoUploadCancelled" -> {
                // A cancelled upload only hides the progress overlay.
                if (!(event.pickingFlow in pickingFlows && event.payload == brandKitContext) &&
                    !(acceptsPlaceholderUploads() && event.pickingFlow in extraPickingFlows && event.payload == placeholderContext)
                ) return
                val activity = activity
                if (activity != null && !activity.isFinishing && isAttached()) {
                    flProgress?.visibility = View.GONE
                }
            }
        }
    }

    final override fun onMenuItemActionCollapse(item: MenuItem): Boolean = true

    final override fun onMenuItemActionExpand(item: MenuItem): Boolean = true

    final override fun onQueryTextChange(newText: String): Boolean = false

    /**
     * Non-searchable lists refuse the query. A non-empty query leaves every folder and searches
     * from the top level. BrandKit lists filter their cached items, while other lists drop the
     * cache and fetch the results.
     */
    final override fun onQueryTextSubmit(query: String): Boolean {
        if (isSearchable()) {
            searchQuery = query
            usagePrefs().writeString("prefsKeyLastSearchFor_" + screen!!.name, searchQuery)
            if (query.isNotEmpty()) {
                folderStack.clear()
                rootFolderId = 0L
            }
            showFolders(false)
            if (this is BrandKit) {
                refreshFromCache()
            } else {
                clearCache()
                refresh()
            }
            return true
        }
        return false
    }

    /**
     * Folder lists are told to refresh first, for every type except folder lists themselves, and
     * then the list's own refresh runs.
     */
    final override fun onRefresh() {
        if (assetType != BrandKitAssetType.FOLDER) {
            Event("cmdRefreshBrandKitFolders", value = brandKitContext.ordinal, payload = assetType).postDelayed(0L)
        }
        onRefresh2()
    }

    /** The list's own refresh (after the folder lists were told); a list may show its items again instead. */
    open fun onRefresh2() {
        super.onRefresh()
    }

    /**
     * Handles only request code 5002 from downloadItem. A denial drops the pending download. A
     * grant retries it after 500 ms, and an empty result array does neither.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 5002) {
            if (grantResults.anyDenied()) {
                showToast(
                    formatString(
                        R.string.s_need_access_to_your_downloads_folder_to_save_your_file,
                        stringOf(R.string.app_name_full)
                    )
                )
                pendingDownloadItem = null
            } else if (grantResults.isNotEmpty()) {
                runDelayed(500L) {
                    pendingDownloadItem?.let { downloadItem(it) }
                    pendingDownloadItem = null
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        InstanceState.save(this, outState)
    }

    /**
     * Lists with no saved items get no text (0). An open folder gets the empty-folder text. A
     * manager's unfiltered cached list gets the "no items yet" text, and anything else gets "no
     * results".
     */
    override val emptyTextRes: Int get() = when {
        hasNoSavedItems() -> 0
        currentFolderId() > 0L -> R.string.this_folder_is_empty
        canManage && !hasNoSavedItems() && currentFolderItems() != null &&
                (!isSearchable() || searchQuery.isEmpty()) -> R.string.you_have_not_created_any_items_yet_library
        else -> R.string.no_results
    }

    /**
     * Child fragments handle back first. If the back stack count cannot be read, -1 keeps the
     * folder open. With none, back leaves the open folder, except in an automation flow with
     * exactly one given folder, where that folder is the root.
     */
    final override fun handleBackPress(): Boolean {
        val backStackCount = try {
            childFragmentManager.backStackEntryCount
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            log(6, t)
            -1
        }
        if (backStackCount == 0 && !folderStack.empty() && folders?.size != 1) {
            folderStack.pop()
            refreshFromCache()
            refresh()
            return true
        }
        return super.handleBackPress()
    }

    open fun canRemoveBackground(item: T): Boolean = false

    open fun canCreateDesign(item: T): Boolean = false

    final override fun onSearchStopped() {}

    open fun canEditItem(item: T): Boolean = false

    /**
     * Add rows of both kinds use PlaceholderViewHolder. Regular items (0) and sections (3) reach
     * the throw unless an override creates their holders.
     */
    override fun createViewHolder(viewType: Int, v: View): RecyclerViewHolder<T> = when (viewType) {
        -2 -> BrandKitFoldersViewHolder(v)
        -1 -> super.createViewHolder(viewType, v)
        1, 2 -> PlaceholderViewHolder(v)
        RecyclerItemAdapter.EMPTY_VIEW_TYPE -> createItemHolder(emptyViewType, v)
        else -> throw IllegalArgumentException()
    }

    /**
     * index is an adapter position, and the cache index subtracts the add rows. For example, with
     * one add row, inserting at 1 puts the item at 0 in the folder cache.
     */
    fun addItemAt(index: Int, item: T, addToList: Boolean) {
        add(index, item)
        if (addToList) {
            currentFolderItems()?.add(index - headerItemCount, item)
        }
        Event("cmdBrandKitItemsUpdated", assetType).postDelayed(0L)
    }

    /**
     * New items go right after the add rows, at the front of the list.
     */
    open fun addItem(item: T) {
        addItemAt(headerItemCount, item, true)
    }

    open fun onMediaUploaded(flow: MediaPickingFlow, media: Media) {}

    override fun hasCache(): Boolean = super.hasCache() && !hasNoSavedItems()

    /**
     * order is set one above the first cached item's order (first order 7 gives 8), and without a
     * cached list the server orders the item. Both defaults and parentId are set before modify
     * runs, so modify may override them. The POST response is parsed, flagged new and generating,
     * passed to modifyResult, and added to the list. A list that is not visible shows a "finished"
     * toast instead.
     */
    fun add(
        item: T,
        list: List<T>? = currentFolderItems(),
        modifyResult: (T.() -> Unit)? = null,
        modify: T.() -> Unit
    ) {
        if (list != null) {
            item.order = (list.firstOrNull()?.order ?: 0) + 1
        } else {
            item.autoOrder = true
        }
        item.parentId = currentFolderId()
        modify(item)
        setRefreshing(true)
        Analytics.track("Add library ${item.kind}", true, true)
        val url = fetchUrlBase()
        val body = item.toJson().toJsonRequestBody()
        FirestarterK<JSONObject>(
            url = url,
            body = body,
            server = ServerConfig.apiUrl()
        ) { response ->
            val result = response.result
            if (result != null) {
                val added = parseItem(result)!!
                added.isNew = true
                // Its image renditions may still be made on the server.
                added.isGenerating = true
                modifyResult?.invoke(added)
                addItem(added)
                if (!userVisible) {
                    toast(R.string.finished)
                }
            } else {
                showError(true)
            }
            refreshFinished()
        }
    }

    override fun remove(item: T): T? = remove(item, true)

    /**
     * The cached entry is found by id. If it is missing, removeAt(-1) throws and the error is only
     * logged, while the adapter removal has already happened.
     */
    fun remove(item: T, removeFromList: Boolean): T? {
        val removed = super.remove(item)
        if (removeFromList) {
            currentFolderItems()?.let { list ->
                try {
                    list.removeAt(list.indexOfFirst { it.id == item.id })
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    log(6, t)
                }
            }
        }
        Event("cmdBrandKitItemsUpdated", assetType).postDelayed(0L)
        return removed
    }

    /**
     * index is an adapter position, shifted by the add rows for the cache, as in addItemAt.
     */
    fun addItems(items: Collection<T>, index: Int, addToList: Boolean) {
        super.addAll(index, items)
        if (addToList) {
            currentFolderItems()?.addAll(index - headerItemCount, items)
        }
        Event("cmdBrandKitItemsUpdated", assetType).postDelayed(0L)
    }

    /**
     * Sections go to onSectionRemoved without a request, and the refresh indicator is left for
     * that override to end. A 204 or 404 response removes the item from the list, since 404 means
     * it is already gone. A 400 means the folder still has contents, and 412 or 428 mean the brand
     * kit is linked to the resource.
     */
    fun T.remove() {
        setRefreshing(true)
        Analytics.track("Remove library $kind", true, true)
        if (kind == "SECTION") {
            onSectionRemoved(this)
        } else {
            FirestarterK<JSONObject>(
                url = "${fetchUrlBase()}/$id",
                server = ServerConfig.apiUrl(),
                method = MethodType.DELETE,
                emptyResponseExpected = true
            ) { response ->
                when (response.status) {
                    204, 404 -> remove(this@remove)
                    400 -> showSnackbarRes(
                        R.string.please_remove_all_folders_and_content_inside_before_removing_this_folder,
                        -2, colorOf(R.color.error), android.R.string.ok
                    )
                    412, 428 -> showSnackbarRes(
                        R.string.unable_to_delete_this_resource_because_your_brand_kit_is_linked_to_it,
                        -2, colorOf(R.color.error), android.R.string.ok
                    )
                    500 -> {
                        // The server reports a linked placeholder only through the error message
                        val message = response.result?.optString("message")
                        if (message != null && message.contains("placeholder", true)) {
                            showSnackbarRes(
                                R.string.unable_to_delete_this_resource_because_your_brand_kit_is_linked_to_it,
                                -2, colorOf(R.color.error), android.R.string.ok
                            )
                        } else {
                            showError(true)
                        }
                    }
                    else -> showError(true)
                }
                refreshFinished()
            }
        }
    }

    /**
     * fetchItems calls this after a refresh that was not a search, with the fetched folder's id
     * and its items.
     */
    abstract fun saveItems(folderId: Long, items: ArrayList<T>)

    /**
     * update and drag moves change a clone from here, so the listed item changes only after the
     * server accepts.
     */
    abstract fun cloneItem(item: T): T

    /**
     * Called with ADD or ADD_EXTRA to build the add rows that setItems prepends.
     */
    abstract fun createPlaceholder(type: String): T

    /**
     * fetchItems and add parse server JSON through this. add's unconditional assertion fails if it
     * returns null.
     */
    abstract fun parseItem(json: JSONObject): T?

    abstract fun getItemsForFolder(folderId: Long): MutableList<T>?

    abstract val assetType: BrandKitAssetType

    /**
     * Opened from add rows, the add button and the addFlow argument.
     */
    abstract fun openAddFlow(type: String = "ADD", assetType: BrandKitAssetType = this.assetType)

    /**
     * The options button starts hidden, and each bind shows it only when showsOptions() allows. A
     * tap passes the holder's current position, so the menu acts on the row as bound now.
     */
    abstract inner class ElementViewHolder(v: View) : RecyclerScreenFragment<T>.ViewHolder(v) {
        val bMore: ImageView? = v.findViewById<View>(R.id.bMore) as? ImageView
        // Evaluated once per holder when it is created, so later changes to canManage are not
        // picked up by existing holders.
        val canEditItems: Boolean = canManage && isTeamMember

        init {
            brandKit.cell.button.options.set(bMore)
            if (bMore != null) {
                setOnPositionClickListener(bMore) { position -> onItemMenuClick(position, bMore) }
            }
            bMore?.visibility = View.GONE
        }

        override fun bind(position: Int, item: T) {
            bMore?.visibility = if (showsOptions()) View.VISIBLE else View.GONE
        }

        open fun showsOptions(): Boolean = canEditItems

        abstract fun setInputEnabled(enabled: Boolean)
    }

    /**
     * For managers, losing focus commits the field's text as the new name, and typing a newline
     * drops focus, so Enter also commits. Other users get a disabled field without a hint.
     */
    abstract inner class NamedElementViewHolder(v: View, val hideTextIfNone: Boolean = true) : ElementViewHolder(v) {
        val etName: EditTextWithOnBack? = v.findViewById<View>(R.id.etName) as? EditTextWithOnBack

        init {
            brandKit.cell.textField.name.set(etName)
            if (etName != null) {
                if (canManage) {
                    val et = etName
                    val onNameEdited: (String) -> Unit = { name ->
                        validPosition?.let { NamedElementNameChange(this@BrandKitElements as BrandKitElements<BrandKitAsset>, this as BrandKitElements<BrandKitAsset>.NamedElementViewHolder)(items[it], name) }
                    }
                    et.onTextChange { text ->
                        if (text.contains('\n')) et.clearFocus()
                    }
                    et.setOnEditTextImeBackListener(com.dorderio.app.activity.main.ClearFocusListener())
                    et.setOnFocusChangeListener { _, hasFocus ->
                        if (!hasFocus) onNameEdited(et.text.toString())
                    }
                } else {
                    etName.hint = null
                    etName.isEnabled = false
                }
            }
        }

        override fun bind(position: Int, item: T) {
            super.bind(position, item)
            if (showsOptions()) {
                etName?.setHint(R.string.add_name)
            } else {
                etName?.hint = null
            }
            etName?.isEnabled = showsOptions()
            // The text is set after the field's enabled state, so each bind shows the bound item's
            // current name.
            etName?.setText(item.name)
        }

        final override fun setInputEnabled(enabled: Boolean) {
            etName?.setFocusableState(enabled)
        }

        /** The name can be changed here (cleared too): the field is enabled for those who manage the items. */
        val nameEditable: Boolean
            get() = etName?.isEnabled == true

        /** Shows the row in (or out of) name editing; only section rows have an editing state. */
        open fun setEditing(editing: Boolean) = Unit

        /**
         * Focus is requested after 100 ms. A holder without a name field returns false, so
         * showEditNameDialog opens the dialog instead.
         */
        open fun edit(): Boolean {
            if (etName != null) {
                runDelayed(100L) { etName.requestFocus() }
                return true
            }
            return false
        }
    }

    /**
     * Add rows carry no item data to bind.
     */
    open inner class PlaceholderViewHolder(v: View) : RecyclerScreenFragment<T>.ViewHolder(v) {
        final override fun bind(position: Int, item: T) {}
    }

    /**
     * A section row shows its name as a label and swaps it for the edit field while editing. The
     * options button then turns into an accept button, which stays disabled while the text is
     * blank.
     */
    open inner class SectionViewHolder(v: View) : NamedElementViewHolder(v, false), FolderDragListener.DropProvider {
        @set:JvmName("updateEditing")
        var isEditing = false
        val tvName: TextView = v.findViewById(R.id.tvName)
        val moreButton: ImageView = v.findViewById(R.id.bMore)

        init {
            if (assetType != BrandKitAssetType.FOLDER) {
                // Sections in lists other than folder lists take no taps, and clicks on the view
                // are disabled.
                v.setOnClickListener(null)
            }
            disableClicks(v)
            etName?.onTextChange { text -> moreButton.isEnabled = text.isNotBlank() }
            // While editing, a tap commits the typed name through onItemNamed and leaves editing.
            // Otherwise it opens the item menu.
            setOnPositionClickListener(moreButton) { position ->
                if (isEditing) {
                    etName?.let { onItemNamed(items[position], this, it.text.toString()) }
                    setEditing(false)
                } else {
                    showItemMenu(position, moreButton)
                }
            }
            moreButton.visibility = View.GONE
        }

        val showsSectionOptions: Boolean = canEditItems && isTeamMember

        override fun bind(position: Int, item: T) {
            super.bind(position, item)
            tvName.text = item.name
            tvName.visibility = if (isEditing) View.GONE else View.VISIBLE
            etName?.visibility = if (isEditing) View.VISIBLE else View.GONE
            moreButton.setImageTint(if (isEditing) accentColor(moreButton) else moreButton.context.iconActiveColor)
            CirclePlacer.setImageRes(moreButton, if (isEditing) R.drawable.ic_done_24dp else R.drawable.ic_more_vert_24dp)
            moreButton.visibility = if (!showsSectionOptions) View.GONE else View.VISIBLE
        }

        final override fun showsOptions(): Boolean = showsSectionOptions

        final override fun edit(): Boolean {
            setEditing(true)
            return true
        }

        /**
         * Swaps the label and the field, the button's test key, its tint and its icon. Leaving
         * editing clears focus first, and entering it requests focus through
         * NamedElementViewHolder.edit.
         */
        override fun setEditing(editing: Boolean) {
            isEditing = editing
            val key: TestKey = if (editing) brandKit.cell.button.accept else brandKit.cell.button.options
            key.set(moreButton)
            if (!isEditing) {
                etName?.clearFocus()
            }
            etName?.visibility = if (isEditing) View.VISIBLE else View.GONE
            tvName.visibility = if (!isEditing) View.VISIBLE else View.GONE
            if (isEditing) {
                super.edit()
            }
            moreButton.setImageTint(if (isEditing) accentColor(moreButton) else moreButton.context.iconActiveColor)
            CirclePlacer.setImageRes(moreButton, if (isEditing) R.drawable.ic_done_24dp else R.drawable.ic_more_vert_24dp)
        }

        /**
         * Section rows accept no drops. Their parent is the item at the holder's current position.
         */
        final override fun isDropEnabled(): Boolean = false

        final override val dropScale: Float get() = 1.2f

        final override val targetView: View? get() = null

        final override val parent: Any? get() = validPosition?.let { items[it] }
    }

    /**
     * The button stays INVISIBLE, keeping its space, until bind shows it to managers. Only font
     * lists tag it with a test key.
     */
    open inner class AddButtonViewHolder(v: View, label: String? = null) : RecyclerScreenFragment<T>.StaticViewHolder(v) {
        val bAdd: View = v.findViewById(R.id.bAdd)
        val tvLabel: TextView? = v.findViewById<View>(R.id.tvLabel) as? TextView

        init {
            if (label != null && tvLabel != null) {
                tvLabel.text = label
            }
            if (assetType == BrandKitAssetType.FONT) {
                brandKit.fontList.button.add.set(bAdd)
            }
            bAdd.setOnClickListener { openAddFlow() }
            bAdd.visibility = View.INVISIBLE
        }

        override fun bind(position: Int) {
            bAdd.visibility = if (canManage) View.VISIBLE else View.INVISIBLE
        }
    }

    /**
     * The folders header opens the BRAND_KIT_FOLDERS screen for the same context, asset type, open
     * folder and query, titled with the open folder's name. At the top level of an automation flow
     * it also passes the given folders on.
     */
    inner class BrandKitFoldersViewHolder(v: View) : FoldersViewHolder<T>(this@BrandKitElements, v) {
        override fun screen(): Screen = Screen.BRAND_KIT_FOLDERS

        override fun addFragment(fragment: ScreenFragment): ScreenFragment {
            ColorUtils2.withArgs(
                fragment, *arrayOf<Pair<String, Any?>>(
                    "argBrandKitContext" to brandKitContext.ordinal,
                    "argAutomationFlow" to automationFlow,
                    "index" to assetType.ordinal,
                    "argFolderId" to currentFolderId(),
                    "search_query" to searchQuery
                )
            )
            withTitle(fragment, if (folderStack.empty()) null else folderStack.peek().name)
            if (currentFolderId() <= 0L && folders != null) {
                fragment.args.putString("argFolders", requireArguments().getString("argFolders"))
            }
            return fragment
        }
    }
}
