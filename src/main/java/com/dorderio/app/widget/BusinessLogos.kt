/*
 * Shows a horizontally looping carousel in which each item stacks two business logo drawables,
 * sized so that a fixed number of items fill the screen width. The items are built once as pairs
 * of drawable ids and bound by ViewHolder. A main-thread Handler reruns AutoScrollTask, which
 * moves the list by one item width every two seconds. onResume starts that cycle, and onPause, a
 * user drag or a lost connection removes the pending task, while a LinearSnapHelper realigns the
 * items after each scroll.
 */
package com.dorderio.app.widget

import android.graphics.ColorMatrixColorFilter
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bekawestberg.loopinglayout.library.LoopingLayoutManager
import com.dorderio.app.Screen
import com.dorderio.presentations.R

import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.network.ConnectionChecker
import com.dorderio.core.util.dp
import com.dorderio.core.util.isDarkTheme
import com.dorderio.core.util.recycler.RecyclerItemListener
import com.dorderio.core.base.recycler.ScrollListener as RecyclerScrollListener
import com.dorderio.core.util.resourceId
import com.dorderio.core.util.setupScrolling

import com.dorderio.core.util.setSpacing

/**
 * An auto-scrolling, looping list of business logo pairs from the drawable resources business_1...business_25
 */
class BusinessLogos : RecyclerScreenFragment<Pair<Int, Int>>() {
    inner class ViewHolder(v: View) : ItemViewHolder(v, true) {
        val image1: ImageView = v.findViewById(R.id.ivImage1)
        val image2: ImageView = v.findViewById(R.id.ivImage2)

        init {
            // Runs once per holder, so the width and the theme filter are fixed when the holder is
            // created; each image gets the full item width minus its own horizontal margins.
            fun ImageView.setVerticalSpanAndFixTheme() { // Bind image width to fit the available horizontal space
                with(layoutParams as ViewGroup.MarginLayoutParams) {
                    width = itemWidth - leftMargin - rightMargin

                    if (this@BusinessLogos.isDarkTheme)
                        // colorFilter here resolves to the ImageView, because MarginLayoutParams
                        // has no such property.
                        colorFilter = ColorMatrixColorFilter(INVERT_MATRIX)
                }
            }

            image1.setVerticalSpanAndFixTheme()
            image2.setVerticalSpanAndFixTheme()
        }

        override fun bind(position: Int, item: Pair<Int, Int>) {
            image1.setImageResource(item.first)
            image2.setImageResource(item.second)
        }
    }

    inner class AutoScrollTask : Runnable {
        override fun run() {
            // Returning without reposting ends the two-second cycle, and in this class only
            // onResume posts the task again.
            if (!ConnectionChecker.isConnected(this@BusinessLogos)) {
                mainThreadHandler.removeCallbacks(this) // The task recycles itself otherwise
                return
            }

            (view?.parent as? View)?.getHitRect(visibleRect)

            // getLocalVisibleRect is true when any part of the fragment view is on screen, so a
            // hidden carousel keeps rescheduling but does not scroll.
            if (view?.getLocalVisibleRect(visibleRect) == true)
                recyclerView.smoothScrollBy(itemWidth, 0)

            mainThreadHandler.postDelayed(this, 2000L)
        }
    }

    class ScrollListener(recycler: BusinessLogos) : RecyclerScrollListener<BusinessLogos>(recycler) {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) // Stop auto-scrolling once the user drags the list
                recycler?.let { it.mainThreadHandler.removeCallbacks(it.autoScrollTask) }
        }
    }

    override fun createScrollListener() = ScrollListener(this)

    override val screen = Screen.BUSINESS_LOGOS

    /**
     * Assigned in onCreate, which runs before onResume and onPause use it.
     */
    private lateinit var mainThreadHandler: Handler

    /**
     * A single instance, so removeCallbacks in onPause, ScrollListener and the task itself all
     * target the same Runnable.
     */
    private val autoScrollTask = AutoScrollTask()

    private val visibleRect = Rect()

    /**
     * Items per screen width are 7 on a landscape tablet, 5 on a portrait tablet or landscape
     * phone, and 3 on a portrait phone. For example, a 1080 px wide portrait phone gets 360 px per
     * item.
     */
    private inline val itemWidth get() =
        displaySize.x / (if (isTablet) { if (isLandscape) 7 else 5 } else { if (isLandscape) 5 else 3 })

    override fun loadItems(): List<Pair<Int, Int>> = createLogoPairs()

    /**
     * Each of the 25 pairs takes two consecutive logo numbers and wraps after 25: index 0 gives
     * business_1 and business_2, index 12 gives business_25 and business_1, and index 13 gives
     * business_2 and business_3, so each logo appears twice.
     */
    fun createLogoPairs(): List<Pair<Int, Int>> =
        (0 until 25).map {
            val first = it * 2
            "business_${first % 25 + 1}".resourceId("drawable") to "business_${(first + 1) % 25 + 1}".resourceId("drawable") // Offset by 1 because the resource names start at 1
        }

    override fun createViewHolder(viewType: Int, v: View) = ViewHolder(v)

    override fun getItemLayoutId(viewType: Int) = R.layout.item_business_logos

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mainThreadHandler = Handler(Looper.getMainLooper())
    }

    override fun onPause() {
        mainThreadHandler.removeCallbacks(autoScrollTask)

        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        mainThreadHandler.postDelayed(autoScrollTask, 2000L)
    }

    override fun initLayoutManager() {
        itemListener = RecyclerItemListener(this)
        extraItemListener = null

        val activity = activity ?: return

        // Looping lets the list wrap endlessly, so auto-scroll never reaches an end.
        recyclerView.layoutManager = LoopingLayoutManager(activity, RecyclerView.HORIZONTAL)
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        // The base has set the list up and loaded it already (onScreenCreated).

        if (shouldRefresh())
            refreshItems()

        setSpacing(16.dp, recyclerView)
        recyclerView.setupScrolling(true, false)
        androidx.recyclerview.widget.LinearSnapHelper().attachToRecyclerView(recyclerView) // Snap the items into place
    }

    override fun getLayoutRes() = R.layout.fragment_horizontal_static_list

    fun onRefreshed() { }

    override val isPaginated: Boolean get() = false

    companion object {
        /**
         * These are the rows of a 4x5 ColorMatrix: each RGB channel becomes 255 minus itself and
         * alpha is kept, which inverts the logos on a dark theme.
         */
        val INVERT_MATRIX = floatArrayOf(-1f, 0f, 0f, 0f, 255f, 0f, -1f, 0f, 0f, 255f, 0f, 0f, -1f, 0f, 255f, 0f, 0f, 0f, 1f, 0f)
    }
}
