/*
 * Shows each configured format as a circle and lets the user toggle which formats are enabled.
 * When the container lays out, each configuration entry that matches a flattened format from the
 * repository gets a circle. The circle's size follows the entry's weight, and it is packed against
 * circles already placed before a view is inflated at that spot. Selection lives in
 * enabledFormats, seeded in onCreate from saved state or from the configuration, and saved again
 * in onSaveInstanceState. Events ask for the enabled count or commit the selection back to the
 * repository, and each is answered by another event posted from the UI thread.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.model.FormatConfig
import com.dorderio.app.model.FormatsRepository
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.widget.Circle
import com.dorderio.app.widget.CircleDefaults
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.getCustomColorAdjusted
import com.dorderio.core.base.getDrawable
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.KeyedTransformation
import com.dorderio.core.util.getExtra
import com.dorderio.core.util.inflateInto
import com.dorderio.core.util.launchCoroutine
import com.dorderio.core.util.loadPath
import com.dorderio.core.util.onLayoutChanged
import com.dorderio.core.util.placeholderAndError
import com.dorderio.core.util.tintOrNull
import com.dorderio.core.util.uiThread
import com.dorderio.presentations.R
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.fragment_format_setup_page.container
import kotlin.jvm.internal.Ref
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

class FormatSetupPage : ScreenFragment() {
    override fun getLayoutRes() = R.layout.fragment_format_setup_page
    override val screen = Screen.FORMAT_SETUP_PAGE

    /**
     * Read in onScreenCreated and in the event handlers, so it must already be set; onCreate
     * assigns it and falls back to an empty list.
     */
    lateinit var configuration: List<FormatConfig>

    /**
     * Circles placed so far, in placement order; both placement searches build their candidates
     * from these.
     */
    val circles = ArrayList<Circle>()

    /**
     * Selection keyed by format id or alias; a missing key counts as not enabled, since every read
     * compares with true.
     */
    val enabledFormats = LinkedHashMap<String, Boolean>()

    override fun onScreenCreated(savedInstanceState: Bundle?) {
        // Clears old circle views before the layout callback adds new ones.
        container.removeAllViews()

        container.onLayoutChanged(this) { layout ->
            val formatsCount = if (configuration.all { it.weight == 1 }) 2 else 1

            configuration.forEach configuration2@ { config ->
                val category =
                    Dorderio.formatsRepository.getFlattenedFormats().firstOrNull { it.id == config.id || config.aliases?.contains(it.id) == true }
                    ?: return@configuration2

                val multiplier = config.weight * formatsCount
                // Diameter grows with the square root of the weight, so circle area follows the
                // weight; e.g. multiplier 2 on a phone gives sqrt(2)/4.5 ≈ 0.314 of the usable
                // width, about 314 px of 1000.
                val circleShare = sqrt(multiplier.toDouble()) / if (isTablet) 6.0 else 4.5

                val maxWidth = layout.run { width - paddingLeft - paddingRight }
                val diameter: Double = maxWidth * circleShare
                val radius = diameter / 2
                val margin = dpToPx(1f).toDouble()

                // s and e are handed to CirclePlacer.fits with every candidate and get the layout
                // padding added after each attempt; their smaller value decides whether pair
                // placement is tried.
                val s = Ref.IntRef()
                val e = Ref.IntRef()
                var circle: Circle? = null

                // Repeats until a candidate is accepted; an attempt that yields no fitting
                // candidate leaves circle null.
                while (circle == null) {
                    circle = if (circles.isEmpty())
                        // The first circle is centred horizontally, with its top touching the top
                        // edge because y equals the radius.
                        Circle(maxWidth / 2.0, radius, radius)
                    else if (circles.size != 1 && !(min(s.element, e.element) > diameter)) {
                        // Candidates that touch two of the circles placed so far
                        val pairs = LinkedHashSet<Pair<Circle, Circle>>()
                        // Builds each unordered pair once: the circle at index i+1 is paired with
                        // every earlier one, so three circles give three pairs.
                        circles.drop(1).forEachIndexed { i, st -> circles.take(i + 1).forEach { pairs += st to it } }

                        pairs.flatMap { (st, sp) ->
                            val r0 = radius + st.radius
                            val r1 = radius + sp.radius
                            val d = sqrt((st.y - sp.y) * (st.y - sp.y) + (st.x - sp.x) * (st.x - sp.x))

                            // Intersection of the two circles grown by the new radius:
                            // distance from the center of st to the chord through both intersection points
                            val p0p1 = (d * d + (r0 * r0 - r1 * r1)) / (2 * d)

                            // Middle of that chord
                            val p0x = p0p1 * (sp.x - st.x) / d + st.x
                            val p0y = p0p1 * (sp.y - st.y) / d + st.y

                            // Half the length of that chord
                            val p0pf1 = sqrt(r0 * r0 - p0p1 * p0p1)

                            // The two intersection points lie on either side of the chord middle,
                            // offset perpendicular to the line between the centres.
                            val q1px = p0x + (sp.y - st.y) * p0pf1 / d
                            val q1py = p0y - p0pf1 * (sp.x - st.x) / d
                            val q2px = p0x - (sp.y - st.y) * p0pf1 / d
                            val q2py = p0y + p0pf1 * (sp.x - st.x) / d

                            val candidate1 = Circle(q1px, q1py, radius)
                            val candidate2 = Circle(q2px, q2py, radius)

                            val list = mutableListOf<Circle>()

                            // Only candidates accepted by CirclePlacer.fits are kept; one is
                            // picked at random, or null if there are none, which repeats the outer
                            // loop.
                            if (CirclePlacer.fits(candidate1, s, maxWidth, e, this@FormatSetupPage, margin))
                                list += candidate1

                            if (CirclePlacer.fits(candidate2, s, maxWidth, e, this@FormatSetupPage, margin))
                                list += candidate2

                            list
                        }.let { if (it.isNotEmpty()) it[CircleDefaults.random.nextInt(it.size)] else null }
                    } else
                        run {
                            // Reset before the random search.
                            s.element = 0
                            e.element = 0

                            var newCircle: Circle? = null

                            // Candidates that touch one of the placed circles at a random angle
                            do {
                                // Tries each placed circle in turn at a fresh random whole-degree
                                // angle; break only leaves the for loop, and the do-while ends
                                // once a candidate is set.
                                for (circle2 in circles) {
                                    val r0r = radius + circle2.radius
                                    val a0 = Math.toRadians(CircleDefaults.random.nextInt(360).toDouble())
                                    // Offsets are truncated to whole pixels.
                                    val candidate = Circle(circle2.x + (cos(a0) * r0r).toInt(), circle2.y + (sin(a0) * r0r).toInt(), radius)

                                    if (CirclePlacer.fits(candidate, s, maxWidth, e, this@FormatSetupPage, margin)) {
                                        newCircle = candidate
                                        break
                                    }
                                }
                            } while (newCircle == null)

                            newCircle
                        }

                    s.element += layout.paddingLeft
                    e.element += layout.paddingRight
                }

                circles += circle

                layout.inflateInto(R.layout.item_format_circle, attachToRoot = false).apply {
                    (layoutParams as ViewGroup.MarginLayoutParams).apply {
                        width = (circle.radius * 2).toInt()
                        height = width
                        // Margins put the view's top-left corner at the centre minus the radius;
                        // e.g. x 500 and radius 157 give a start margin of 343.
                        marginStart = (circle.x - circle.radius).toInt()
                        topMargin = (circle.y - circle.radius).toInt()
                    }
                    findViewById<View>(R.id.vSelector).layoutParams.apply {
                        this.width = (circle.radius * CircleDefaults.selectorScale).toInt()
                        this.height = width
                    }
                    findViewById<TextView>(R.id.tvName).apply {
                        // Each space becomes a line break, so maxLines equals the word count;
                        // "Photo Book" shows on two lines.
                        maxLines = category.title.orEmpty().count { it == ' ' } + 1

                        text = category.title.orEmpty().replace(' ', '\n')
                    }
                    findViewById<ImageView>(R.id.ivImage).run {
                        // Uses the category's own url when it is a LayoutFormat, otherwise the url
                        // of its first contained format.
                        val thumb = (category as? LayoutFormat ?: category.formats.firstOrNull())?.url

                        loadPath(thumb, Picasso.Priority.HIGH)
                            .fit().centerCrop()
                            .also { creator ->
                                layout.context?.getCustomColorAdjusted()?.let { color ->
                                    val tinted = tintOrNull(getDrawable(R.drawable.circle_accent, layout.context), color)
                                    // Falls back to the untinted circle when there is no custom
                                    // color or no tinted drawable.
                                    if (tinted == null) {
                                        creator.placeholderAndError(R.drawable.circle_accent)
                                    } else {
                                        creator.placeholder(tinted).error(tinted)
                                    }
                                } ?: creator.placeholderAndError(R.drawable.circle_accent)
                            }
                            .transform(KeyedTransformation("format_" + category.id))
                            .into(this)
                    }

                    val overlay = findViewById<View>(R.id.vOverlay)
                    val overlaySelected = findViewById<View>(R.id.vOverlaySelected)

                    val selected = enabledFormats[category.id] == true

                    // Unselected circles are mostly covered by the plain overlay; selected ones
                    // show only the selection overlay, at half opacity.
                    overlay.alpha = if (selected) .0f else 0.9f
                    overlaySelected.alpha = if (selected) .5f else .0f

                    setOnClickListener(FormatClickListener(this@FormatSetupPage, category, overlay, overlaySelected))

                    container.addView(this)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        configuration = arguments?.getExtra("item", ConfigurationTypeToken()) ?: emptyList()

        // Restored ids are all set to true; the configuration defaults apply only when no saved
        // list exists, since forEach on a present list returns Unit and the elvis branch is
        // skipped.
        savedInstanceState?.getStringArrayList("enabled_formats")?.forEach { enabledFormats[it] = true }
            ?: configuration.forEach { config ->
                val enabled = config.enabled

                enabledFormats[config.id] = enabled

                // Aliases share the entry's enabled flag.
                config.aliases?.forEach { enabledFormats[it] = enabled }
            }
    }

    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdRequestEnabledFormatsCount" -> launchCoroutine(lifecycleScope) {
                var count = 0

                configuration.forEach { config ->
                    val format = Dorderio.formatsRepository.getFlattenedFormats().firstOrNull { (it.id == config.id || config.aliases?.contains(it.id) == true) && enabledFormats[it.id] == true }

                    if (format != null)
                        ++count
                }

                uiThread {
                    // The count goes back as an event posted from the UI thread.
                    Event("cmdProvideEnabledFormatsCount", count).postDelayed(0L)
                }
            }
            "cmdCommitFormatConfiguration" -> launchCoroutine(lifecycleScope) {
                configuration.forEach { config ->
                    Dorderio.formatsRepository.getFlattenedFormats().firstOrNull { it.id == config.id || config.aliases?.contains(it.id) == true }
                        ?.setEnabled(enabledFormats[config.id] == true || config.aliases?.any { enabledFormats[it] == true } ?: false)
                }

                uiThread {
                    Event("cmdCommittedFormatConfiguration").postDelayed(0L)
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putStringArrayList(
            "enabled_formats",
            ArrayList(enabledFormats.filterValues { it }.keys)
        )
    }

    companion object
}
