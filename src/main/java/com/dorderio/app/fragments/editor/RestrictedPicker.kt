/*
 * Shows the options passed in the fragment arguments as a one-column text list or an image grid,
 * and posts a "cmdElementSelected" event for the tapped option after navigating back. onCreate
 * must run first: it reads the content type and the options, which are either EditorElement.Source
 * objects or a plain string array. onScreenCreated then binds the rows. Image rows load their
 * pictures, write the drawable's intrinsic size into the matching element and track which loads
 * are still running. When a video is tapped while its size is unknown and its load is running, the
 * selection waits in pendingPosition until that load finishes.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.Event
import com.dorderio.app.model.Size
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.runDelayed
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.util.argIndex
import com.dorderio.core.util.getExtra
import com.dorderio.core.util.placeholderAndError
import com.dorderio.core.util.requireArgs
import com.dorderio.core.util.resizeForRecyclerWithDefaults
import com.dorderio.presentations.R
import com.google.gson.reflect.TypeToken
import org.json.JSONObject
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

class RestrictedPicker : RecyclerScreenFragment<String>() {
    override val screen: Screen = Screen.RESTRICTED_PICKER
    private var contentType = RestrictedContentType.text
    private var options: List<EditorElement.Source> = emptyList()
    private var labels: List<String> = emptyList()
    /**
     * -1 means no selection is waiting; only onItemClick sets another value, and only for a video
     * still loading.
     */
    private var pendingPosition = -1
    /**
     * Positions whose image load has started but whose callback has not yet finished.
     */
    private val loadingPositions: MutableSet<Int> = Collections.newSetFromMap(ConcurrentHashMap())

    private fun selectOption(position: Int, element: EditorElement.Source?) {
        goBack2()

        // The event carries the row's string (thumbnail or label), not the element itself.
        val payload = items[position]
        // Only a label starting with '{' is parsed as JSON, so a plain URL gives false without
        // parsing; video options are never vectors.
        val isVector = contentType != RestrictedContentType.video && labels[position].let {
            it.startsWith('{') && JSONObject(it).optBoolean("is_vector")
        }
        Event("cmdElementSelected", payload, 0, null, contentType, element, null, null, null, isVector)
            .postDelayed(0)
    }

    override val spanCount: Int get() = when (contentType) {
        RestrictedContentType.text -> 1
        RestrictedContentType.logo,
        RestrictedContentType.icon -> {
            // Column count scales with display width, e.g. 1080 px on a phone gives 1080 / 100 =
            // 10 columns; widths under 100 (or 120) would give 0, so it is raised to 1.
            val c = fullDisplaySize.x / if (isTablet) 120 else 100
            if (c > 0) c else 1
        }
        else -> when {
            // Image, video and any other type use fixed counts by device size and orientation.
            isLargeTablet -> if (isLandscape) 9 else 6
            isTablet -> if (isLandscape) 6 else 4
            else -> if (isLandscape) 3 else 2
        }
    }

    override fun getLayoutRes(): Int = R.layout.fragment_static_list

    val isScrollable: Boolean
        get() = false

    val isMediaType
        get() = contentType.let { it == RestrictedContentType.image || it == RestrictedContentType.video }

    override fun onScreenCreated(state: Bundle?) {
        super.onScreenCreated(state)

        val padding = dpToPx(4).toInt()
        recyclerView.setPadding(padding, padding, padding, padding)
        // The rows: the options' pictures (a text's words)
        setItems(thumbnails)

        // Nothing to pick from, so close the picker
        if (labels.isEmpty())
            // The close is delayed by 100 ms rather than done inside screen creation.
            runDelayed(100) { goBack2() }
    }

    val thumbnails: List<String>
        get() = when (contentType) {
            RestrictedContentType.logo,
            RestrictedContentType.icon -> labels.map { if (it.startsWith('{')) JSONObject(it).optString("thumb_src") else it }
            else -> labels
        }

    override fun getItemLayout(position: Int) = when (contentType) {
        RestrictedContentType.text -> R.layout.item_text_option
        else -> R.layout.item_image_option
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The argument is an ordinal into values(); an out-of-range index throws.
        contentType = RestrictedContentType.values()[argIndex()]

        // If the extra is absent, options stays the empty default.
        options = requireArgs().getExtra("argOptions", EditorElementListToken()) ?: options

        // With elements present, labels are their thumbnail URLs; otherwise the string array must
        // exist under the same key, or !! throws.
        labels = if (options.isNotEmpty())
            options.map { it.thumbUrl }
        else
            requireArgs().getStringArray("argOptions")!!.toList()
    }

    override fun onItemsLoaded() = Unit

    override fun clearViewCache() {
        viewCache.clear()
    }

    /**
     * Only non-null lookups are cached, so a missing id is searched again on each call.
     */
    private val viewCache = mutableMapOf<Int, View>()

    fun getViewById(id: Int): View? {
        var view: View? = viewCache[id]

        if (view == null) {
            view = this@RestrictedPicker.view?.findViewById<View>(id)

            if (view != null)
                viewCache[id] = view
        }

        return view
    }

    override fun createViewHolder(position: Int, v: View) = when (contentType) {
        RestrictedContentType.text -> TextOptionViewHolder(v)
        else -> ImageOptionViewHolder(v)
    }

    override fun onItemClick(position: Int, v: View) {
        val element = options.getOrNull(position)

        // Tapping such a video before its picture has loaded would send an element with no size,
        // so the selection waits for the load callback.
        if (contentType == RestrictedContentType.video && element != null && element.size == null && loadingPositions.contains(position)) {
            pendingPosition = position
        } else {
            pendingPosition = -1
            selectOption(position, element)
        }
    }

    inner class TextOptionViewHolder(v: View) : RecyclerScreenFragment<String>.BaseItemHolder(v) {
        val label: TextView = v.findViewById<TextView>(R.id.tvLabel)

        override fun bind(position: Int, item: String) {
            label.text = item
        }
    }

    inner class ImageOptionViewHolder(v: View) : RecyclerScreenFragment<String>.BaseItemHolder(v) {
        val image: ImageView = v.findViewById<ImageView>(R.id.ivImage)

        override fun bind(position: Int, item: String) {
            onLaidOut(position) {
                loadingPositions.add(position)
                loadImage(item, image, modification = {
                    it.placeholderAndError(R.drawable.empty_cover).resizeForRecyclerWithDefaults(this, dpToPx(8).toInt(), 0)
                }) { _, success ->
                    if (success) {
                        val element = options.getOrNull(position)

                        if (element != null) {
                            // Size comes from the loaded drawable; an existing Size is updated in
                            // place, otherwise a new one is attached.
                            val intrinsicWidth = image.drawable.intrinsicWidth
                            val intrinsicHeight = image.drawable.intrinsicHeight
                            element.size?.let { size ->
                                size.width = intrinsicWidth.toFloat()
                                size.height = intrinsicHeight.toFloat()
                            } ?: run {
                                element.size = Size(intrinsicWidth, intrinsicHeight)
                            }

                            // Completes a selection that was waiting for this position.
                            if (position == pendingPosition)
                                this@RestrictedPicker.selectOption(position, element)
                        }
                    } else {
                        // On a failed load, a waiting selection still goes through, with the
                        // element's size left unset.
                        if (position == pendingPosition)
                            this@RestrictedPicker.selectOption(position, options.getOrNull(position))
                    }

                    // Removed only after the callback's checks, so onItemClick defers taps for the
                    // whole load.
                    loadingPositions.remove(position)
                }
            }
        }
    }

    /**
     * A TypeToken subclass keeps the list's element type for Gson deserialization of the
     * "argOptions" extra.
     */
    class EditorElementListToken : TypeToken<List<EditorElement.Source>>()
}
