package com.dorderio.core.base.recycler

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.activity.PositionClickListener
import com.dorderio.core.util.AttachStateListener
import com.dorderio.core.util.LayoutListenerHolder
import com.dorderio.core.util.PreDrawListener
import com.dorderio.core.util.VideoProvider
import com.dorderio.core.util.ioDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.dorderio.core.util.isAlive
import com.dorderio.core.util.laidOut
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.toolbarActivity
import com.squareup.picasso.RequestCreator
import java.io.File
import java.lang.ref.WeakReference

/**
 * View holder that keeps a weak reference to its [recycler]
 */
abstract class RecyclerViewHolder<T>(
    recycler: Recycler<T>,
    itemView: View,
    @JvmField val clickable: Boolean = true
) : RecyclerView.ViewHolder(itemView), View.OnClickListener, View.OnLongClickListener {

    companion object {
        const val DEFAULT_POSITION = 0

        fun <T> RecyclerViewHolder<T>.loadImageInto(url: String?, imageView: ImageView, modification: (Recycler<T>, RequestCreator) -> Unit, onResult: ((RecyclerViewHolder<T>, Boolean) -> Unit)? = null) =
                loadImageUrl(url, imageView, null, this, modification, onResult)

        inline fun <T, reified C : RecyclerViewHolder<T>> C.loadImageUrlFrom(url: String?, imageView: ImageView, caller: C, noinline modification: (Recycler<T>, RequestCreator) -> Unit, noinline onResult: ((C, Boolean) -> Unit)? = null) =
            loadImageUrl(url, imageView, null, caller, modification, onResult)

        fun <T> RecyclerViewHolder<T>.loadImageUrlTimed(url: String?, imageView: ImageView, requireUpdateAfter: Long, modification: (Recycler<T>, RequestCreator) -> Unit) {
            recycler?.loadImageUrlTimed(url, imageView, caller = this, requireUpdateAfter = requireUpdateAfter, modification = modification)
        }

        fun <T> RecyclerViewHolder<T>.loadImageFile(file: File?, imageView: ImageView, modification: (Recycler<T>, RequestCreator) -> Unit, onResult: ((RecyclerViewHolder<T>, Boolean) -> Unit)? = null) {
            recycler?.loadImageFile(file, imageView, null, this, modification, onResult)
        }

        /**
         * Loads the frame at [timeMs] of the video at [path] into [imageView]: the frame is taken off
         * the main thread into an image file, which then loads as [loadImageFile] does.
         */
        fun <T> RecyclerViewHolder<T>.loadVideoFrame(path: String, imageView: ImageView, timeMs: Long, modification: (Recycler<T>, RequestCreator) -> Unit) {
            val recycler = recycler ?: return
            recycler.lifecycleScope.launch {
                val frame = withContext(ioDispatcher) { VideoProvider.saveFrameInMillis(path, timeMs) }
                loadImageFile(frame, imageView, modification)
            }
        }

        fun <T, C : RecyclerViewHolder<T>> RecyclerViewHolder<T>.loadImageAt(position: Int, imageView: ImageView, caller: C, modification: (Recycler<T>, RequestCreator) -> Unit, onResult: ((C, Boolean) -> Unit)?) {
            recycler?.loadImageAt(position, imageView, caller = caller, modification = modification, onResult = onResult)
        }
    }

    init {
        if (clickable) {
            itemView.setOnClickListener(this)
            itemView.setOnLongClickListener(this)
        }
    }

    /**
     * Set by the holder's owner when this item hosts a nested recycler; null otherwise.
     */
    @JvmField
    var item: NestedRecycler<*>? = null

    /**
     * Weak so a recycled holder does not keep its fragment or activity alive; every access must
     * handle null.
     */
    @JvmField
    var recyclerRef: WeakReference<Recycler<T>> = WeakReference(recycler)

    val recycler: Recycler<T>?
        get() = recyclerRef.get()

    /**
     * Null when the holder is unbound, the adapter is gone, or the position lies outside the
     * items.
     */
    val validPosition: Int?
        get() {
            val viewPosition = adapterPosition
            if (recycler?.adapter != null && -1 < viewPosition && viewPosition < recycler!!.adapter!!.itemCount) {
                val dataPosition = recycler!!.toDataPosition(viewPosition)
                val viewHolder: RecyclerView.ViewHolder? = recycler!!.recyclerView.getChildViewHolder(itemView)

                // Special view types (-4 and below) have no valid data position
                if (viewHolder == null || viewHolder.itemViewType > -4) {
                    // Non-clickable holders such as headers and footers may report negative
                    // positions or positions past the items; clickable ones are limited to the
                    // items.
                    val minPosition = if (clickable) 0 else -recycler!!.headerCount
                    val size = recycler!!.items.size
                    val extra = if (clickable) 0 else recycler!!.footerCount

                    if (dataPosition < size + extra && minPosition <= dataPosition)
                        return dataPosition
                }
            }

            return null
        }

    val dataPosition: Int
        get() {
            val viewPosition = adapterPosition
            // Unbound holders return the raw adapter position, typically -1, without conversion.
            return if (viewPosition > -1 && recycler != null)
                recycler!!.toDataPosition(viewPosition)
            else
                viewPosition
        }

    open fun onBindItem(position: Int, item: T) {}

    abstract fun bind(position: Int, item: T)

    /** The item this holder shows at [position] was replaced by [item] (Recycler.replace), before the row is bound again. */
    open fun onItemUpdated(position: Int, item: T) {}

    /**
     * Binds a row that shows no item of the list (a header or a footer); [position] is its data
     * position: negative for headers, past the items for footers.
     */
    open fun bind(position: Int) {}

    /**
     * Lifecycle of what this holder's row hosts, if the row has one; the recycler destroys it and
     * drops it when it is destroyed.
     */
    var holderLifecycle: HolderLifecycle? = null

    /** Called when the recycler is destroyed: the holder lets go of what [bind] set up. */
    open fun unbind() {}

    open fun onAttached() {}
    open fun onDetached() {}
    /** Called when this holder is recycled; the item it showed at [position], if any, goes to [onUnbindItem]. */
    open fun onRecycledAt(position: Int) {
        recycler?.items?.getOrNull(position)?.let { onUnbindItem(position, it) }
    }

    /** Called when the holder that showed [item] at [position] is recycled: it lets go of what binding it started. */
    open fun onUnbindItem(position: Int, item: T) {}

    fun <C : RecyclerViewHolder<T>> loadImageUrl(
        url: String?,
        target: ImageView,
        tag: Any?,
        caller: C,
        modification: (Recycler<T>, RequestCreator) -> Unit,
        onResult: ((C, Boolean) -> Unit)?
    ) {
        recycler?.loadImageWithPlaceholder(url, target, null, tag, caller, modification, onResult)
    }

    /** [loadImageUrl] without a tag; [onResult] gets [caller] and whether the image loaded. */
    fun <C : RecyclerViewHolder<T>> loadImageUrl(
        url: String?,
        target: ImageView,
        caller: C,
        modification: Recycler<T>.(RequestCreator) -> Unit,
        onResult: ((C, Boolean) -> Unit)? = null
    ) = loadImageUrl(url, target, null, caller, modification, onResult)

    override fun onClick(v: View) {
        onItemClick(v, false)
    }

    override fun onLongClick(v: View): Boolean {
        onItemClick(v, true)
        // Always consumes the long click so a normal click does not follow it.
        return true
    }

    fun onItemClick(v: View, longClick: Boolean) {
        // Clicks are ignored while the position is invalid, for example during a layout change or
        // after the recycler is released.
        validPosition?.let { position ->
            if (longClick)
                recycler!!.onItemLongClick(position, v)
            else {
                recycler!!.items.getOrNull(position)?.let { itemClicked(position, it) }
                recycler!!.onItemClick(position, v)
                recycler!!.onItemClick2(position, v)
            }
        }
    }

    /** Called on a click of this holder's item, before the list's [Recycler.onItemClick]. */
    open fun itemClicked(position: Int, item: T) {}

    fun onLaidOut(position: Int, onLayout: () -> Unit) {
        recycler?.let { recycler ->
            if (recycler.isDetached)
                return
            recycler.recyclerView.onLaidOut(recycler.fragment) {
                // The layout may run after the holder was rebound to another item, so the callback
                // only runs if the position is still the same.
                if (position == if (clickable) dataPosition else adapterPosition) {
                    onLayout()
                }
            }
        }
    }

    /**
     * Runs [onLayout] right away if this view is laid out and attached, otherwise waits for its next pre-draw.
     */
    fun <V : View> V.runWhenLaidOut(onLayout: (V) -> Unit) {
        recycler?.let { recycler ->
            val itemView = this@RecyclerViewHolder.itemView
            val fragment = recycler.fragment

            // Waits while the activity is changing configuration or not yet laid out, or the
            // fragment is gone, or the item view is detached.
            if (toolbarActivity?.run { configChanged || !isWindowMeasured } == true
                || !laidOut || (fragment != null && !fragment.isAlive) || itemView.parent == null
            ) {
                // Listeners are held weakly by the holder so either listener can remove both.
                val listeners = LayoutListenerHolder()
                val onPreDraw = PreDrawListener(this, itemView, fragment, listeners, onLayout)
                val onAttach = AttachStateListener(listeners)

                listeners.preDraw = WeakReference(onPreDraw)
                listeners.attach = WeakReference(onAttach)

                viewTreeObserver?.addOnPreDrawListener(onPreDraw)

                addOnAttachStateChangeListener(onAttach)
            } else
                onLayout(this)
        }
    }

    fun View.setOnPositionClickListener(onClick: ((Int) -> Unit)? = null) {
        // The callback receives the holder's current position when clicked, not the position at
        // bind time.
        setOnClickListener(PositionClickListener(this@RecyclerViewHolder, onClick, PositionClickListener.DATA_POSITION))
    }

    @JvmName("setOnPositionClickListenerFor")
    fun setOnPositionClickListener(view: View, onClick: ((Int) -> Unit)?) {
        view.setOnPositionClickListener(onClick)
    }
}
