package com.dorderio.core.base.recycler

import android.annotation.SuppressLint
import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import android.view.InflateException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.Dimension
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dorderio.core.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.Config
import com.dorderio.core.base.accentColor
import com.dorderio.core.base.attributeColor
import com.dorderio.core.base.backgroundColor
import com.dorderio.core.base.colorOf
import com.dorderio.core.base.contrastColor
import com.dorderio.core.base.defaultElevation
import com.dorderio.core.base.dimensionPixelSize
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.uiDelayed
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.intoWithCallback
import com.dorderio.core.util.intoWithPlaceholder
import com.dorderio.core.util.isAttached
import com.dorderio.core.util.isOnScreen
import com.dorderio.core.util.isViewAccessible
import com.dorderio.core.util.launchSafely
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.onLayoutChanged
import com.dorderio.core.util.picasso
import com.dorderio.core.util.reportException
import com.dorderio.core.util.requestFile
import com.dorderio.core.util.requestResource
import com.dorderio.core.util.requestUrl
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import kotlinx.coroutines.sync.Mutex
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/** A base interface for a [RecyclerView] based on [RecyclerViewHolder]. */
interface Recycler<T> : SwipeRefreshLayout.OnRefreshListener {
  companion object {
    /**
     * One hour, that is 3,600,000 ms. Used when no cache duration is configured for a data key.
     */
    val DEFAULT_TIMEOUT = TimeUnit.HOURS.toMillis(1)

    /** When each image URL was last loaded from its source, for [loadImageUrlTimed]. */
    private val imageLoadTimes = java.util.concurrent.ConcurrentHashMap<String, Long>()

    internal fun lastImageLoad(url: String): Long = imageLoadTimes[url] ?: 0L

    internal fun recordImageLoad(url: String) {
      imageLoadTimes[url] = System.currentTimeMillis()
    }

    /** View type of the progress row shown after the items while the next page loads. */
    const val FOOTER_VIEW = -1

    /** Runs [block], reporting and swallowing known transient layout and inflation errors. */
    fun runSafely(block: () -> Unit) {
      try {
        block()
      } catch (e: IndexOutOfBoundsException) {
        reportException(e)
        // An index error is swallowed only if its message mentions "inconsistency", or mentions
        // both "invalid" and "position". Any other index error is rethrown after being reported.
        if (e.message?.contains("inconsistency", true) != true && (e.message?.contains("invalid", true) != true || e.message?.contains("position", true) != true))
          throw e
      } catch (e: IllegalStateException) {
        // Illegal state and illegal argument errors are always reported and swallowed.
        reportException(e)
      } catch (e: IllegalArgumentException) {
        reportException(e)
      } catch (e: InflateException) {
        reportException(e)
        // An inflation error is swallowed only if its message names WebView or "<unknown>". Other
        // inflation errors are rethrown.
        if (e.message?.contains("WebView", true) != true && e.message?.contains("<unknown>", true) != true)
          throw e
      } catch (e: NullPointerException) {
        reportException(e)
        // A null pointer error is swallowed only if its message mentions LayoutInflater.
        if (e.message?.contains("LayoutInflater", true) != true)
          throw e
      } catch (e: ClassCastException) {
        // Cast errors are always rethrown. They are logged rather than reported.
        logThrowable(3, e)
        throw e
      } catch (t: Throwable) {
        reportException(t)
        throw t
      }
    }
  }

//region Properties

  val loadMutex: Mutex

  val stateMutex: Mutex

  val items: ArrayList<T>

  val initialItems: List<T>?

  val cachedItems: List<T>?

  val allItems: List<T>

  val toolbarActivity: ToolbarActivity?

  /** The activity that shows the list (its screen size class, e.g. isTablet, when the list's fragment is no ScreenFragment). */
  val rvScreen: ToolbarActivity? get() = toolbarActivity

  val hostActivity: Activity?

  val fragment: Fragment?

  val lifecycleScope: LifecycleCoroutineScope

  val inflater: LayoutInflater

  val emptyMessage: String

  @get:StringRes
  val emptyTextRes: Int

  val dataKey: String

  val recyclerView: RecyclerView

  val swipeRefreshLayout: SwipeRefreshLayout?

  val emptyView: View?

  val emptyViewEnabled: Boolean

  val scrollHandler: ScrollListener<*>

  var onScrollListener: RecyclerView.OnScrollListener?

  var spanSizeLookup: GridLayoutManager.SpanSizeLookup?

  var savedScrollPosition: Int

  /** A position to scroll to once the next [setItems] has put its items in (-1: none); used once. */
  var pendingScrollPosition: Int

  var isLoadingInitial: Boolean

  val isReloading: Boolean

  val isFinished: Boolean

  val shouldReload: Boolean

  val canLoad: Boolean

  val canLoadMore: Boolean

  val showsPlaceholders: Boolean

  val tracksScrollElevation: Boolean

  val isRecycleListenerEnabled: Boolean

  val isPaginated: Boolean

  val hasStableIds: Boolean

  val showsDividers: Boolean

  val staggered: Boolean

  val spanCount: Int

  val headerCount: Int

  val footerCount: Int

  /** Whether an extra row is shown in front of the data items. */
  val hasEmptyItem: Boolean

  val itemCount: Int

  val pageSize: Int

  val loadMoreThreshold: Int

  @get:Dimension
  val spacing: Int

  fun setOnDataChangeListener(listener: DataChangeListener)

  fun setLoading(loading: Boolean)

  fun setLoadingMore(loadingMore: Boolean)

  fun setScrollingToPosition(scrolling: Boolean)

  fun createAdapter(): RecyclerItemAdapter<T>

  fun createSmoothScroller(): RecyclerView.SmoothScroller

  /** The row layout for [viewType]; lists override this or [getItemLayout], which it reads by default. */
  @LayoutRes
  fun getItemLayoutId(viewType: Int): Int = getItemLayout(viewType)

  /** The row layout for [viewType] under the name some lists override; 0 when the list names its layouts in [getItemLayoutId]. */
  @LayoutRes
  fun getItemLayout(viewType: Int): Int = 0

  fun getItemViewType(position: Int): Int

  fun createViewHolder(viewType: Int, view: View): RecyclerViewHolder<*>

  /** The holder the adapter binds a new row of [viewType] to; by default the one [createViewHolder] makes. */
  fun getViewHolder(viewType: Int, view: View): RecyclerViewHolder<*> = createViewHolder(viewType, view)

  /** The content description of the row for [position]: the item as text, empty when there is none. */
  fun getItemDescription(position: Int): String = items.getOrNull(position)?.toString().orEmpty()

  /** Stand-in items shown while the real ones load; null when this list has none. */
  fun placeholderItems(): List<T>? = null

  fun getSpanSize(position: Int): Int

  fun getItemSpan(position: Int): Int

  fun isItemFullSpan(position: Int): Boolean

  fun isSelectable(position: Int): Boolean

  fun isClickable(position: Int): Boolean

  fun onItemClick(position: Int, view: View)

  /** A second click hook, run after [onItemClick], for lists whose own [onItemClick] replaces a parent's. */
  fun onItemClick2(position: Int, view: View) {}

  fun onItemLongClick(position: Int, view: View)

  fun onItemSelected(position: Int)

  fun setupItemView(view: View)

  fun fixOutOfBoundsViewMarginFor(view: View)

  fun setMaxRecycledViews(viewType: Int, max: Int)

  fun shouldNotifyItem(item: T): Boolean

  fun add(position: Int, item: T)

  fun set(position: Int, item: T): T?

  fun remove(position: Int): T?

  fun remove(item: T): T?

  fun loadNext()

  fun reloadPage()

  fun cancelPendingUpdates()

  fun clearCache()

  fun notifyRefreshStarted()

  fun onDataLoaded()

  fun onScrollListenerReset()

//endregion

//region Loading hooks

  /** Whether the list can be pulled to refresh; its refresh layout is disabled otherwise. */
  fun isRefreshable(): Boolean = true

  /** The items this list keeps between loads (its cache), or null when it keeps none. */
  fun getCache(): List<T>? = null

  /**
   * Loads the list's items from their source; [refresh] starts again from the first page instead
   * of loading the next one. Lists with a source override it and end with [onRefreshFinished]; by
   * default there is nothing to fetch and the refresh ends at once.
   */
  fun fetchItems(refresh: Boolean) {
    fetchItems()
  }

  /** Loads the list's items from their source, for lists without pages (see the other form). */
  fun fetchItems() {
    onRefreshFinished()
  }

  /** Fetches the list's items again from their source: by default [fetchItems] from the first page. */
  fun refreshFromNetwork() {
    fetchItems(true)
  }

  /** Shows the items the list keeps ([cachedItems]) again; an empty list when it keeps none. */
  fun refreshFromCache() {
    val cached = cachedItems
    items.clear()
    if (cached != null) items.addAll(cached)
    notifyDataSetChanged()
  }

  /** Shows the kept items again ([refreshFromCache]). */
  fun reloadItems() {
    refreshFromCache()
  }

  /** Rebuilds the rows from the kept items ([refreshFromCache]), as after the data they show changed. */
  fun refreshItems() {
    refreshFromCache()
  }

  /** Redraws every row. */
  fun updateItems() {
    notifyDataSetChanged()
  }

  /** Ends a refresh or a load: the loading state and the refresh spinner are cleared. */
  fun onRefreshFinished() {
    setLoadingMore(false)
    stopRefreshing()
  }

  fun refreshFinished() {
    onRefreshFinished()
  }

  fun stopRefresh() {
    stopRefreshing()
  }

  /** Whether the list should fetch its items again when its host comes back: its data went out of date while nothing loads. */
  fun shouldRefresh(): Boolean = isCurrentDataExpired && canLoad

  /** Called when the list's host resumes: data that went out of date meanwhile is fetched again. */
  fun onRecyclerResume() {
    if (isDetached) return
    if (shouldRefresh()) refresh()
  }

  /** Rebuilds the list's scroll listeners: the scroll handler and the elevation listener. */
  fun recreateScrollListeners() {
    resetScrollListeners()
    onScrollListener = null
    setupScrollElevation()
  }

  /** Redraws the row of the item at [position] (a data position). */
  fun refreshItem(position: Int) {
    if (position in items.indices) notifyItemChanged(position)
  }

  /** Redraws the row of the item at [position] (a data position). */
  fun updateItem(position: Int) {
    refreshItem(position)
  }

  /** Redraws the row of [item]; false when the list does not hold it. */
  fun updateItem(item: T): Boolean {
    val index = items.indexOf(item)
    if (index < 0) return false
    notifyItemChanged(index)
    return true
  }

  /** Puts [item] in the place of the first item matching [predicate] and redraws its row; false when none matches. */
  fun updateItem(item: T, predicate: (T) -> Boolean): Boolean = replace(item, predicate)

  /** Whether the list is loading (a refresh or the next page), so image loads are not paused or resumed on scrolls. */
  val isBusy: Boolean
    get() = !canLoad

  /** Whether the list's host is still attached (the opposite of [isDetached]). */
  val isAttached: Boolean
    get() = !isDetached

//endregion

//region State

  val isRefreshingPaused: Boolean
    get() = !isReloading && (swipeRefreshLayout?.isRefreshing != true || swipeRefreshLayout?.isEnabled == false)

  val isItemsUnchanged: Boolean
    get() {
      val initialItems = initialItems
      // The size comparison runs first as a cheap check before comparing elements.
      return initialItems != null && items.size == initialItems.size && items == this.initialItems
    }

  /** Whether the owning fragment exists but is no longer attached. */
  @Suppress("INAPPLICABLE_JVM_NAME")
  @get:JvmName("isRecyclerDetached")
  val isDetached: Boolean
    get() {
      val fragment = fragment
      return fragment != null && !fragment.isAttached()
    }

  /** Whether the owning fragment's view is gone, so [recyclerView] can no longer be reached. */
  fun isViewDestroyed(): Boolean = fragment?.isViewAccessible() == false

  val showsEmptyState: Boolean
    get() = isEmpty() && canLoad && !showsPlaceholders

  val isCurrentDataExpired: Boolean
    get() = isDataExpired(dataKey)

  /**
   * Showing placeholders counts as empty, even when items are present.
   */
  fun isEmpty(): Boolean = items.isEmpty() || showsPlaceholders

  /** Treated as computing when the recycler view can no longer be accessed. */
  val isComputingLayout: Boolean
    get() = try {
      recyclerView.isComputingLayout
    } catch (e: CancellationException) {
      throw e
    } catch (t: Throwable) {
      // A failed read counts as still computing, so queued notifications wait instead of touching
      // a view that is gone.
      logThrowable(3, t)
      true
    }

  var adapter: RecyclerView.Adapter<*>?
    get() {
      val fragment = fragment
      // While the fragment's view can't be accessed, the adapter reads as null and setting it does
      // nothing.
      return if (fragment != null && !fragment.isViewAccessible()) null else recyclerView.adapter
    }
    set(value) {
      val fragment = fragment
      if (fragment == null || fragment.isViewAccessible())
        recyclerView.adapter = value
    }

  var layoutManager: RecyclerView.LayoutManager?
    get() {
      val fragment = fragment
      return if (fragment != null && !fragment.isViewAccessible()) null else recyclerView.layoutManager
    }
    set(value) {
      val fragment = fragment
      if (fragment == null || fragment.isViewAccessible())
        recyclerView.layoutManager = value
    }

//endregion

//region Positions

  val firstCompletelyVisiblePosition: Int
    get() = when (val layoutManager = layoutManager) {
      is LinearLayoutManager -> layoutManager.findFirstCompletelyVisibleItemPosition()
      is StaggeredGridLayoutManager -> layoutManager.findFirstCompletelyVisibleItemPositions(null).firstOrNull() ?: RecyclerView.NO_POSITION
      else -> RecyclerView.NO_POSITION
    }

  val firstVisiblePosition: Int
    get() = when (val layoutManager = layoutManager) {
      is LinearLayoutManager -> layoutManager.findFirstVisibleItemPosition()
      is StaggeredGridLayoutManager -> layoutManager.findFirstVisibleItemPositions(null).firstOrNull() ?: RecyclerView.NO_POSITION
      else -> RecyclerView.NO_POSITION
    }

  val lastCompletelyVisiblePosition: Int
    get() = when (val layoutManager = layoutManager) {
      is LinearLayoutManager -> layoutManager.findLastCompletelyVisibleItemPosition()
      is StaggeredGridLayoutManager -> layoutManager.findLastCompletelyVisibleItemPositions(null).lastOrNull() ?: RecyclerView.NO_POSITION
      else -> RecyclerView.NO_POSITION
    }

  val lastVisiblePosition: Int
    get() = when (val layoutManager = layoutManager) {
      is LinearLayoutManager -> layoutManager.findLastVisibleItemPosition()
      is StaggeredGridLayoutManager -> layoutManager.findLastVisibleItemPositions(null).lastOrNull() ?: RecyclerView.NO_POSITION
      else -> RecyclerView.NO_POSITION
    }

  /** The first completely visible position, or else the middle of the visible range. */
  @Suppress("INAPPLICABLE_JVM_NAME") @get:JvmName("getCurrentListPosition")
  val currentPosition: Int
    get() {
      // NO_POSITION is -1, so -1 or lower means no row is fully visible. The middle of the visible
      // range is used instead. For example, first 3 and last 8 give ceil(5.5) = 6. With nothing
      // visible, the result stays -1.
      var position = firstCompletelyVisiblePosition
      if (position <= -1) {
        val first = firstVisiblePosition
        position = ceil((lastVisiblePosition + first) / 2.0).toInt()
      }
      return position
    }

  /**
   * Converts an adapter position to a data position, the inverse of toAdapterPosition. For
   * example, with 1 header and the empty row shown, adapter position 5 is data position 3.
   */
  fun toDataPosition(position: Int): Int = position - headerCount - (if (hasEmptyItem) 1 else 0)

  fun toAdapterPosition(position: Int): Int {
    val offsetPosition = headerCount + position
    return (if (hasEmptyItem) 1 else 0) + offsetPosition
  }

//endregion

//region Init

  fun setupRecycler(savedInstanceState: Bundle?) {
    emptyView?.visibility = View.GONE
    (emptyView as? TextView)?.text = emptyMessage
    emptyView?.setOnClickListener { onRefresh() }

    swipeRefreshLayout?.let { layout ->
      layout.isEnabled = isRefreshable()
      layout.setOnRefreshListener(this)
      layout.setProgressViewOffset(false, 0, ToolbarActivity.actionBarHeight)
      layout.setProgressBackgroundColorSchemeColor(layout.context.backgroundColor)
      val context = layout.context
      val firstColor = attributeColor(context, R.attr.refresh1, colorOf(R.color.refresh1, layout))
      // The first refresh colour is replaced by the contrast colour only when it equals the accent
      // colour. The other three colours come straight from theme attributes, falling back to
      // resources.
      layout.setColorSchemeColors(
        (if (firstColor == accentColor(layout.context)) layout.context.contrastColor else null)
          ?: attributeColor(layout.context, R.attr.refresh1, colorOf(R.color.refresh1, layout)),
        attributeColor(layout.context, R.attr.refresh2, colorOf(R.color.refresh2, layout)),
        attributeColor(layout.context, R.attr.refresh3, colorOf(R.color.refresh3, layout)),
        attributeColor(layout.context, R.attr.refresh4, colorOf(R.color.refresh4, layout))
      )
    }

    setUpScrolling()
    setOnDataChangeListener(DataChangeListener(this))
    initLayoutManager()

    val view = recyclerView
    // Built-in state saving is off. The scroll position is saved under "scroll_position" by
    // saveScrollPosition and restored below.
    view.isSaveEnabled = false
    view.itemAnimator = DefaultItemAnimator()
    if (isRecycleListenerEnabled) recyclerView.addRecyclerListener(RecycledViewListener<T>())
    // An adapter already set on the view is kept.
    if (view.adapter == null) view.adapter = createAdapter()
    view.addItemDecoration(RecyclerItemDecoration(this))
    view.setHasFixedSize(true)

    // Caps the recycled pool for view type 0 at 20 holders.
    setMaxRecycledViews(0, 20)

    // The current position is only a fallback. A value in the saved state bundle overrides it on
    // the next line.
    if (savedScrollPosition < 0)
      savedScrollPosition = currentPosition - (if (hasEmptyItem) 1 else 0)

    savedScrollPosition = savedInstanceState?.getInt("scroll_position", savedScrollPosition) ?: savedScrollPosition

    if (savedScrollPosition > -1 && !isEmpty())
      scrollToPosition(savedScrollPosition, dpToPx(16).toInt())
  }

  /** Attaches the list's scroll listeners (elevation tracking and [scrollHandler]); lists add their own after these. */
  fun setUpScrolling() {
    setupScrollElevation()
    recyclerView.addOnScrollListener(scrollHandler)
  }

  /** Gives the list its layout manager ([setupLayoutManager]); a list may adjust the manager after it. */
  fun initLayoutManager() = setupLayoutManager()

  fun setupLayoutManager() {
    val manager: RecyclerView.LayoutManager

    // Fewer than 2 spans means a plain list, and staggered grids take no span lookup. Only the
    // regular grid uses the lookup, with span index caching enabled.
    if (spanCount < 2) {
      spanSizeLookup = null
      manager = CoordinatedLinearLayoutManager(this)
    } else if (staggered) {
      spanSizeLookup = null
      manager = CoordinatedStaggeredGridLayoutManager(this)
    } else {
      val gridManager = CoordinatedGridLayoutManager(this)
      manager = gridManager
      spanSizeLookup = RecyclerSpanSizeLookup(this)
      spanSizeLookup!!.isSpanIndexCacheEnabled = true
      gridManager.spanSizeLookup = spanSizeLookup
    }

    layoutManager = manager
  }

  /** Keeps the toolbar or list shadow elevation in sync with whether the list is scrolled away from the top. */
  fun setupScrollElevation() {
    if (!tracksScrollElevation) return

    // The listener is created once and reused across calls. It is only cleared when attaching it
    // fails, so the next call builds a new one.
    if (onScrollListener == null && !isDetached) {
      onScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
          val canScrollUp = recyclerView.canScrollVertically(-1)
          val hasToolbarShadow = toolbarActivity?.hasToolbarShadow == true
          val shadowDelegated = toolbarActivity?.toolbarShadowDelegated

          if (hasToolbarShadow && shadowDelegated == false)
            toolbarActivity?.setToolbarElevation(canScrollUp)

          if (!hasToolbarShadow || shadowDelegated == true) {
            (fragment as? ScreenFragment)?.let { screenFragment ->
              if (screenFragment.pager?.setTabsElevation(canScrollUp) != true)
                screenFragment.parentScreen?.pager?.setTabsElevation(canScrollUp)

              // The list shadow is looked up on this screen first, then up to two parent screens.
              val shadow =
                screenFragment.getElevatedView() ?:
                screenFragment.parentScreen?.getElevatedView() ?:
                screenFragment.parentScreen?.parentScreen?.getElevatedView()

              shadow?.elevation = if (canScrollUp) defaultElevation() else 0f
            }
          }
        }
      }
    }

    if (!isDetached) {
      val error = try {
        recyclerView.addOnScrollListener(onScrollListener!!)
        // A zero scroll applies the correct elevation for the current position right away, without
        // waiting for the first real scroll.
        onScrollListener?.onScrolled(recyclerView, 0, 0)

        (fragment as? ScreenFragment)?.let { screenFragment ->
          val view =
            screenFragment.getElevatedView() ?:
            screenFragment.parentScreen?.getElevatedView()

          if (view != null && view.id == R.id.vListShadow)
            view.visibility = View.VISIBLE
        }

        null
      } catch (t: Throwable) {
        if (t is CancellationException) throw t
        logThrowable(6, t)
        t
      }

      if (error != null)
        onScrollListener = null
    }
  }

  fun resetScrollListeners() {
    val view = try {
      recyclerView
    } catch (e: CancellationException) {
      throw e
    } catch (t: Throwable) {
      logThrowable(2, t)
      null
    } ?: return

    // This also drops the elevation listener, leaving only scrollHandler attached.
    view.clearOnScrollListeners()
    view.addOnScrollListener(scrollHandler)

    val screenFragment = fragment as? ScreenFragment
    // Screens that are not currently shown skip the reset callback.
    if (screenFragment == null || screenFragment.isOnScreen)
      onScrollListenerReset()
  }

//endregion

//region Loading

  fun loadIfNeeded() {
    try {
      if (isLoadingInitial)
        reloadPage()
      else {
        cancelPendingUpdates()

        if (!isEmpty() && !isFinished) {
          if (canLoadMore)
            notifyDataSetChanged()
        } else if (shouldReload) {
          setLoadingMore(true)
          doWithRecyclerView { loadData() }
        } else
          setupAfterLoad(recyclerView)
      }

      // This is cleared on every branch. loadData sets it back to true when the fragment is
      // detached, so the next call reloads the page.
      isLoadingInitial = false
    } catch (t: Throwable) {
      if (t is CancellationException) throw t
      logThrowable(6, t)
    }
  }

  fun setupAfterLoad(rv: RecyclerView) {
    restoreItems()
    emptyView?.visibility = if (emptyViewEnabled && isEmpty() && !isReloading) View.VISIBLE else View.GONE

    if (!shouldReload && spanCount > 1 && staggered)
      rv.onLaidOut(fragment) { (layoutManager as? StaggeredGridLayoutManager)?.invalidateSpanAssignments() }

    Config.preferenceTracker?.onRecyclerAttached(this)
  }

  fun loadData() {
    if (isDataExpired(dataKey))
      refresh()
    else if (!isDetached) {
      restoreItems()
      onDataLoaded()
    } else
      isLoadingInitial = true
  }

  fun refresh() {
    setLoading(true)
    setLastUpdate(dataKey)
    clearCache()
    notifyRefreshStarted()
  }

  override fun onRefresh() {
    if (!isDetached)
      reloadPage()
    else
      setLastUpdate(time = 0L)
  }

  fun stopRefreshing() {
    if (!isDetached) {
      setLoading(false)
      lifecycleScope.launchSafely { swipeRefreshLayout?.isRefreshing = false }
    }
  }

  fun setRefreshingAsync(refreshing: Boolean) {
    lifecycleScope.launchSafely { swipeRefreshLayout?.isRefreshing = refreshing }
  }

  /** Shows or hides the list's refresh spinner. */
  fun setRefreshing(refreshing: Boolean) {
    setRefreshingAsync(refreshing)
  }

  fun setItems(collection: Collection<T>?) {
    // A null collection triggers a refresh instead of clearing the list.
    if (collection == null) {
      setLoadingMore(true)
      lifecycleScope.launchSafely { refresh() }
    } else
      lifecycleScope.launchSafely {
        recyclerSetItemsAll(collection)
        notifyDataSetChanged()
        // The empty state follows the items the list now holds.
        emptyView?.visibility = if (emptyViewEnabled && isEmpty()) View.VISIBLE else View.GONE
      }
  }

  /** Restores cached items, or requests a reload if the data expired. */
  private fun restoreItems() {
    setItems(if (isCurrentDataExpired) null else cachedItems)
  }

//endregion

//region Layout

  fun doWithRecyclerView(block: (RecyclerView) -> Unit) {
    if (!isDetached)
      recyclerView.onLaidOut(fragment, block)
  }

  fun onConfigChanged(newConfig: Configuration) {
    if (!isDetached)
      recyclerView.onLayoutChanged(fragment) { recreateLayoutManager() }
  }

  fun recreateLayoutManager(recreateAdapter: Boolean = false, restoreItems: Boolean = false) {
    var oldPosition = -1

    try {
      // The position must be read before the layout manager is replaced, because the new one has
      // nothing laid out yet.
      oldPosition = firstCompletelyVisiblePosition
      if (oldPosition < 0) oldPosition = firstVisiblePosition
    } catch (t: Throwable) {
      if (t is CancellationException) throw t
      logThrowable(6, t)
    }

    try {
      setupLayoutManager()
    } catch (t: Throwable) {
      if (t is CancellationException) throw t
      logThrowable(6, t)
    }

    if (recreateAdapter) adapter = createAdapter()

    if (restoreItems)
      restoreItems()
    else
      notifyDataSetChanged()

    // Position 0 is skipped since a new layout already starts at the top.
    if (oldPosition > 0)
      scrollToPosition(oldPosition, dimensionPixelSize(R.dimen.recreate_layout_manager_scroll_offset))
  }

  fun View.fixOutOfBoundsViewMargin() {
    val staggeredManager = if (staggered) layoutManager as? StaggeredGridLayoutManager else null
    val orientation = staggeredManager?.orientation ?: (layoutManager as? LinearLayoutManager)?.orientation

    // In vertical lists, negative margins equal to the recycler padding let the view reach the
    // recycler's edges. Each call subtracts the padding again, so apply it once per view.
    if (orientation == RecyclerView.VERTICAL) {
      (layoutParams as? ViewGroup.MarginLayoutParams)?.let { lp ->
        lp.leftMargin -= recyclerView.paddingLeft
        lp.rightMargin -= recyclerView.paddingRight
      }
    }

    if (staggeredManager != null) makeFullSpan()
  }

  fun View.makeFullSpan() {
    (layoutParams as? StaggeredGridLayoutManager.LayoutParams)?.isFullSpan = true
  }

  fun onRecyclerStop() {
    setLoading(false)
    savedScrollPosition = currentPosition

    swipeRefreshLayout?.let { refreshLayout ->
      refreshLayout.destroyDrawingCache()
      refreshLayout.clearAnimation()
    }
  }

  fun detachScrollListener(discard: Boolean) {
    if (!discard) {
      toolbarActivity?.resetToolbarElevation()

      (fragment as? ScreenFragment)?.let { screenFragment ->
        if (screenFragment.pager?.setTabsElevation(true) != true)
          screenFragment.parentScreen?.pager?.setTabsElevation(true)

        val shadow =
          screenFragment.getElevatedView() ?:
          screenFragment.parentScreen?.getElevatedView()

        shadow?.elevation = defaultElevation()
      }
    }

    try {
      recyclerView.removeOnScrollListener(onScrollListener ?: return)
    } catch (t: Throwable) {
      if (t is CancellationException) throw t
      logThrowable(6, t)
    }

    if (discard)
      onScrollListener = null
  }

  fun destroy() {
    // Each teardown step has its own catch, so a failure in one never skips the others.
    try {
      val view = recyclerView
      for (holder in view.children.map(RecyclerChildViewHolderLookup(this))) {
        (holder as? RecyclerViewHolder<*>)?.let { viewHolder ->
          viewHolder.unbind()
          viewHolder.holderLifecycle?.let { it.destroy() }
          viewHolder.holderLifecycle = null
        }
      }
    } catch (t: Throwable) {
      if (t is CancellationException) throw t
      logThrowable(6, t)
    }

    try {
      if (this is ScreenFragment)
        recyclers.clear()
      else if (this is ToolbarActivity)
        listeners.clear()
    } catch (t: Throwable) {
      if (t is CancellationException) throw t
      logThrowable(6, t)
    }

    try {
      adapter = null
      layoutManager = null
      emptyView?.setOnClickListener(null)
      swipeRefreshLayout?.setOnRefreshListener(null)
      // recyclerView's hash code is the default tag of every image request made here. Cancelling
      // it stops all of this recycler's untagged loads.
      picasso.cancelTag(recyclerView.hashCode())
    } catch (t: Throwable) {
      if (t is CancellationException) throw t
      logThrowable(6, t)
    }
  }

//endregion

//region Scrolling

  fun scrollToPosition(position: Int, offset: Int? = null) {
    // The scrolling flag is raised only for positions past the top. It is always cleared in the
    // posted block, even if the fragment detached meanwhile.
    if (position > 0 && !isDetached)
      setScrollingToPosition(true)

    // The scroll is posted so it runs after any pending layout pass.
    uiDelayed(0L) {
      if (!isDetached) {
        when (val manager = layoutManager) {
          is LinearLayoutManager -> manager.scrollToPositionWithOffset(position, offset ?: 0)
          is StaggeredGridLayoutManager -> manager.scrollToPositionWithOffset(position, offset ?: 0)
          else -> recyclerView.scrollToPosition(position)
        }
      }
      setScrollingToPosition(false)
    }
  }

  fun smoothScrollToPosition(position: Int) {
    if (position > -1 && !isDetached) {
      if (position > 0)
        setScrollingToPosition(true)

      try {
        recyclerView.smoothScrollToPosition(position)
      } catch (t: Throwable) {
        if (t is CancellationException) throw t
        logThrowable(5, t)
      }

      // The flag is cleared on the next UI turn, not when the smooth scroll ends.
      if (position > 0) {
        uiDelayed(0L) {
          setScrollingToPosition(false)
        }
      }
    }
  }

  /** Called once a drag of an item has started (FolderDragListener); lists that react to drags override it. */
  fun onDragStarted(position: Int, view: View?) {}

//endregion

//region Images

  fun cancelImage(target: ImageView) {
    picasso.cancelRequest(target)
  }

  fun loadImageResource(
    resId: Int,
    target: ImageView,
    tag: Any?,
    callbackData: Any?,
    modification: Recycler<T>.(RequestCreator) -> Unit,
    callback: ((Any?, Boolean) -> Unit)?
  ) {
    if (isDetached) return

    val request = requestResource(resId).tag(tag ?: recyclerView.hashCode())
    modification(this, request)

    if (callback != null)
      request.intoWithCallback(target, callbackData, callback)
    else
      request.into(target)
  }

  fun loadEmptyCover(
    target: ImageView,
    tag: Any?,
    callbackData: Any?,
    modification: Recycler<T>.(RequestCreator) -> Unit,
    callback: ((Any?, Boolean) -> Unit)?
  ) {
    loadImageResource(com.dorderio.presentations.R.drawable.empty_cover, target, tag, callbackData, modification, callback)
  }

  fun <C> loadImageFile(
    file: File?,
    target: ImageView,
    tag: Any?,
    callbackData: C,
    modification: (Recycler<T>.(RequestCreator) -> Unit)?,
    callback: ((C, Boolean) -> Unit)?
  ) {
    if (isDetached) return

    val request = requestFile(file).tag(tag ?: recyclerView.hashCode())
    modification?.invoke(this, request)

    if (callback != null)
      request.intoWithCallback(target, callbackData, callback)
    else
      request.into(target)
  }

  fun <C> loadImageWithPlaceholder(
    url: String?,
    target: ImageView,
    placeholder: View?,
    tag: Any?,
    callbackData: C,
    modification: (Recycler<T>.(RequestCreator) -> Unit)?,
    callback: ((C, Boolean) -> Unit)?
  ) {
    if (isDetached) return

    // A null or blank URL becomes a fixed non-empty string, so a request is still issued instead
    // of skipped.
    val validUrl = url?.takeIf { it.trim().isNotEmpty() } ?: "INVALID"

    // Images of screens that are not currently shown in a pager load with lower priority
    val priority = (fragment as? ScreenFragment)?.let { screenFragment ->
      if (screenFragment.pager == null || screenFragment.isOnScreen) {
        val parent = screenFragment.parentScreen
        // HIGH is used only when neither this screen nor its parent is off-screen inside a pager.
        if (parent == null || parent.pager == null || parent.isOnScreen) Picasso.Priority.HIGH else Picasso.Priority.NORMAL
      } else
        Picasso.Priority.NORMAL
    } ?: Picasso.Priority.HIGH

    val request = requestUrl(validUrl, priority).tag(tag ?: recyclerView.hashCode())
    modification?.invoke(this, request)

    when {
      placeholder != null -> request.intoWithPlaceholder(target, placeholder, callbackData, callback)
      callback != null -> request.intoWithCallback(target, callbackData, callback)
      else -> request.into(target)
    }
  }

  fun <C> loadImageWithCallback(
    url: String?,
    target: ImageView,
    tag: Any? = null,
    callbackData: C,
    modification: Recycler<T>.(RequestCreator) -> Unit,
    callback: ((C, Boolean) -> Unit)? = null
  ) {
    loadImageWithPlaceholder(url, target, null, tag, callbackData, modification, callback)
  }

  fun loadImage(
    url: String?,
    target: ImageView,
    tag: Any? = null,
    modification: Recycler<T>.(RequestCreator) -> Unit,
    callback: ((Recycler<T>, Boolean) -> Unit)? = null
  ) {
    loadImageWithCallback(url, target, tag, this, modification, callback)
  }

  /**
   * Loads [url] into [target] like [loadImageWithCallback], but fetches it again from its source
   * (past the caches) when it was last loaded before [requireUpdateAfter] (a time in ms).
   */
  fun <C> loadImageUrlTimed(
    url: String?,
    target: ImageView,
    tag: Any? = null,
    caller: C,
    requireUpdateAfter: Long,
    modification: Recycler<T>.(RequestCreator) -> Unit,
    onResult: ((C, Boolean) -> Unit)? = null
  ) {
    val stale = url != null && lastImageLoad(url) < requireUpdateAfter
    loadImageWithPlaceholder(url, target, null, tag, caller, { request ->
      if (stale)
        request.memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE)
      modification(this, request)
    }) { data, success ->
      if (success && stale && url != null) recordImageLoad(url)
      onResult?.invoke(data, success)
    }
  }

  /** The image URL of the item at [position], null when the item has none. */
  fun getItemImageUrl(position: Int): String? = null

  /** Loads the image of the item at [position] ([getItemImageUrl]) into [target]. */
  fun <C> loadImageAt(
    position: Int,
    target: ImageView,
    tag: Any? = null,
    caller: C,
    modification: Recycler<T>.(RequestCreator) -> Unit,
    onResult: ((C, Boolean) -> Unit)? = null
  ) {
    loadImageWithPlaceholder(getItemImageUrl(position), target, null, tag, caller, modification, onResult)
  }

  fun loadVideoThumbnail(
    videoUrl: String?,
    target: ImageView,
    startUs: Long,
    tag: Any?,
    callbackData: Any?,
    modification: (Recycler<T>.(RequestCreator) -> Unit)?,
    callback: ((Any?, Boolean) -> Unit)?
  ) {
    if (isDetached) return

    // The video URL and start offset form one request string, so thumbnails at different offsets
    // are separate requests.
    val request = requestUrl("video:$videoUrl:$startUs", Picasso.Priority.HIGH).tag(tag ?: recyclerView.hashCode())
    modification?.invoke(this, request)

    if (callback != null)
      request.intoWithCallback(target, callbackData, callback)
    else
      request.into(target)
  }

//endregion

//region Storage

  fun getLastUpdate(dataKey: String): Long =
    Config.preferenceTracker?.getTimestamp(dataKey) ?: 0L

  fun setLastUpdate(dataKey: String = this.dataKey, time: Long = System.currentTimeMillis()) {
    Config.preferenceTracker?.recordTime(time, dataKey)
  }

  fun isDataExpired(dataKey: String): Boolean {
    val now = System.currentTimeMillis()
    val lastUpdate = getLastUpdate(dataKey)
    val timeout = Config.preferenceTracker?.getDuration(dataKey) ?: DEFAULT_TIMEOUT

    // Data stays fresh for the configured duration after the last update. With the default of
    // 3,600,000 ms, an update at time T expires once the clock passes T + 3,600,000. A last update
    // of 0 is always expired.
    return now > lastUpdate + timeout
  }

  /**
   * Returns the error instead of throwing, or null on success. Coroutine cancellation is always
   * rethrown, as in every catch in this file.
   */
  fun saveScrollPosition(outState: Bundle): Throwable? =
    try {
      outState.putInt("scroll_position", savedScrollPosition)
      null
    } catch (t: Throwable) {
      if (t is CancellationException) throw t
      logThrowable(6, t)
      t
    }

//endregion

//region Data

  /** Inserts [items] at [position]; lists that adjust what is added override this or the one-argument form. */
  fun addItems(position: Int, items: Collection<T>) {
    if (items.isNotEmpty()) {
      val oldSize = this.items.size

      this.items.addAll(position, items)

      // A first batch into a list with no headers or footers, or any item that asks for
      // notification, falls back to a full refresh. Otherwise only the inserted range is notified.
      if (oldSize != 0 || headerCount != 0 || footerCount != 0) {
        if (items.none { shouldNotifyItem(it) }) {
          notifyItemRangeInserted(position, items.size)
          updateSpansFrom(position)
          return
        }
      }

      notifyDataSetChanged()
    }
  }

  /** Appends [items] at the end of the list. */
  fun addItems(items: Collection<T>) {
    addItems(this.items.size, items)
  }

  fun addAll(position: Int, items: Collection<T>) {
    addItems(position, items)
  }

  fun addAll(items: Collection<T>) {
    addItems(items)
  }

  /** Inserts [item] at [position], or removes the item at [position] when [item] is null, returning the added or removed item. */
  fun addOrRemove(position: Int, item: T?): T? {
    val isRemoval = item == null

    // A removal outside the list returns null and changes nothing. An insertion outside the list
    // is appended at the end.
    if (isRemoval && (position < 0 || items.size <= position))
      return null

    val index = if (!isRemoval && (position < 0 || items.size < position)) items.size else position
    val hadEmptyItem = hasEmptyItem

    if (!isRemoval)
      items.add(index, item!!)

    // Removing the only item needs a full refresh. An insertion whose item asks for notification
    // also needs one. So does any change that has a full-span item within the next spanCount rows,
    // because every span after the index shifts. For example, with spanCount 3, index 2 and 10
    // items, rows 3..5 are checked.
    val notifyAll = (if (isRemoval) items.size == 1 else shouldNotifyItem(item!!)) ||
      spanCount > 1 && index < items.size - 1 && (index + 1..min(items.size - 1, spanCount + index)).any { isItemFullSpan(it) }

    var changePrevious = false
    var result = item

    if (isRemoval) {
      // This must be computed before the removal, while index still points at the item being
      // removed. When that item was full-span, the row before it is redrawn instead of rescanning
      // spans.
      changePrevious = !notifyAll && spanCount > 1 && position > 0 && isItemFullSpan(index)
      result = items.removeAt(index)
    }

    if (notifyAll)
      notifyDataSetChanged()
    else {
      if (isRemoval)
        notifyItemRemoved(index)
      else
        notifyItemInserted(index)

      // The extra empty row appears or disappears as the list empties or fills. Position -1
      // addresses the slot in front of the first data item; after an insertion the row sits
      // behind the new item, at position 1.
      if (hasEmptyItem != hadEmptyItem) {
        if (isRemoval)
          notifyItemInserted(-1)
        else
          notifyItemRemoved(1)
      }

      if (changePrevious)
        notifyItemChanged(index - 1)
      else
        updateSpansFrom(index)
    }

    if (isRemoval)
      Config.preferenceTracker?.onRecyclerDetached(this)

    return result
  }

  /**
   * Every matched item must be removable. A null result from remove throws.
   */
  fun removeAll(predicate: (T) -> Boolean): List<T> =
    items.filter(predicate).map { remove(it)!! }.toList()

  fun removeFirst(predicate: (T) -> Boolean): T? =
    items.firstOrNull(predicate)?.let { remove(it) }

  fun replace(item: T, predicate: (T) -> Boolean): Boolean {
    val oldItem = items.firstOrNull(predicate) ?: return false
    @Suppress("UNCHECKED_CAST")
    (recyclerView.findViewHolderForAdapterPosition(toAdapterPosition(items.indexOf(oldItem))) as? RecyclerViewHolder<T>)?.onItemUpdated(items.indexOf(oldItem), item)
    set(items.indexOf(oldItem), item)
    return true
  }

  fun replace(item: T, position: Int, predicate: (T) -> Boolean): Boolean {
    val oldItem = items.firstOrNull(predicate) ?: return false

    if (items.size == 1)
      set(0, item)
    else {
      val oldIndex = items.indexOf(oldItem)

      if (oldIndex == position)
        set(position, item)
      else {
        items.removeAt(oldIndex)
        items.add(position, item)
        notifyItemMoved(oldIndex, position)
      }
    }

    return true
  }

  /** Refreshes the row before [position] when a full-span item in the visible range may have shifted spans. */
  private fun updateSpansFrom(position: Int) {
    try {
      if (spanCount > 1 && position > 0) {
        val firstPosition = toDataPosition(firstVisiblePosition)

        // The row before position is redrawn only when a full-span item lies in the checked range.
        // Errors here are logged rather than thrown.
        if (position > firstPosition && (max(firstPosition, 0)..position).any { isItemFullSpan(it) })
          notifyItemChanged(position - 1)
      }
    } catch (t: Throwable) {
      if (t is CancellationException) throw t
      logThrowable(3, t)
    }
  }

//endregion

//region Notifications

  fun runWhenNotComputingLayout(block: Recycler<T>.() -> Unit) {
    if (isDetached) return

    if (isComputingLayout) {
      val reference = WeakReference(this)
      // While layout is being computed, or the recycler view can't be read, the block is retried
      // every 10 ms. The weak reference keeps a pending retry from holding this recycler alive,
      // and the retry is dropped once the owner is gone.
      recyclerView.postDelayed({ reference.get()?.runWhenNotComputingLayout(block) }, 10L)
    } else {
      try {
        block()
      } catch (t: Throwable) {
        if (t is CancellationException) throw t
        logThrowable(6, t)
      }
    }
  }

  /** Called once the list's items have been replaced (the loading jobs call it). */
  fun onItemsChanged() {}

  /** Marks the items as out of date; [recyclerSetItemsAll] clears it when new items are in. GUESS: nothing in the files reads it. */
  fun setItemsStale(stale: Boolean) {}

  /** Whether the scroll to [pendingScrollPosition] after [setItems] is held back. GUESS: no file holds it back. */
  fun isScrollSuppressed(): Boolean = false

  @SuppressLint("NotifyDataSetChanged")
  fun notifyDataSetChanged() {
    runWhenNotComputingLayout {
      adapter?.notifyDataSetChanged()
    }
  }

  fun notifyItemChangedFor(item: T) {
    notifyItemChanged(items.indexOf(item))
  }

  fun notifyItemInserted(position: Int) {
    runWhenNotComputingLayout {
      // Data positions are shifted to adapter positions here. The changed, moved and range methods
      // below pass their positions unchanged.
      adapter?.notifyItemInserted(toAdapterPosition(position))
    }
  }

  fun notifyItemRemoved(position: Int) {
    runWhenNotComputingLayout {
      adapter?.notifyItemRemoved(toAdapterPosition(position))
    }
  }

  fun notifyItemChanged(viewPosition: Int) {
    runWhenNotComputingLayout {
      adapter?.notifyItemChanged(viewPosition)
    }
  }

  fun notifyItemMoved(fromPosition: Int, toPosition: Int) {
    runWhenNotComputingLayout {
      adapter?.notifyItemMoved(fromPosition, toPosition)
    }
  }

  fun notifyItemRangeChanged(viewPositionStart: Int, count: Int) {
    runWhenNotComputingLayout {
      adapter?.notifyItemRangeChanged(viewPositionStart, count)
    }
  }

  fun notifyItemRangeInserted(viewPositionStart: Int, count: Int) {
    runWhenNotComputingLayout {
      adapter?.notifyItemRangeInserted(viewPositionStart, count)
    }
  }

  fun notifyItemRangeRemoved(viewPositionStart: Int, count: Int) {
    runWhenNotComputingLayout {
      adapter?.notifyItemRangeRemoved(viewPositionStart, count)
    }
  }

  // Adapter-position forms: implementers that take data positions in notifyItem* map them with
  // toAdapterPosition and pass them on to these.

  fun notifyAdapterItemChanged(adapterPosition: Int) {
    runWhenNotComputingLayout {
      adapter?.notifyItemChanged(adapterPosition)
    }
  }

  fun notifyAdapterItemMoved(fromAdapterPosition: Int, toAdapterPosition: Int) {
    runWhenNotComputingLayout {
      adapter?.notifyItemMoved(fromAdapterPosition, toAdapterPosition)
    }
  }

  fun notifyAdapterItemRangeChanged(adapterPositionStart: Int, count: Int) {
    runWhenNotComputingLayout {
      adapter?.notifyItemRangeChanged(adapterPositionStart, count)
    }
  }

  fun notifyAdapterItemRangeInserted(adapterPositionStart: Int, count: Int) {
    runWhenNotComputingLayout {
      adapter?.notifyItemRangeInserted(adapterPositionStart, count)
    }
  }

//endregion
}
