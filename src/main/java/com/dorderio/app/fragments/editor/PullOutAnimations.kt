/*
 * Runs the editor's pull-out panel for page and element animations: a horizontal list of animation
 * buttons plus sliders and text fields for page duration and in/out duration. User picks and edits
 * change the in-memory Project, either on the current page, on every page, or on the selected
 * elements' map entries. Each change then goes out to the editor as an Event through
 * sendAnimationUpdate. Incoming events swap in selected elements or an updated project and refresh
 * the controls. updateHeight reports the laid-out panel height whenever rows, sliders or errors
 * change its size.
 */
package com.dorderio.app.fragments.editor

import android.content.res.ColorStateList
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.updatePadding
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.activity.ActionClickListener
import com.dorderio.app.model.EditorElement
import com.dorderio.app.activity.main.isAnimateElementAction
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.model.TimeFormatter
import com.dorderio.app.model.updateProject
import com.dorderio.app.utilities.editor.EditorFeatures
import com.dorderio.app.utilities.editor.MsPlacesAccuracy
import com.dorderio.app.utilities.hasPlusOrCompanyAccess
import com.dorderio.app.utilities.readProject
import com.dorderio.app.utilities.showProUpgrade
import com.dorderio.app.utilities.test.animations
import com.dorderio.app.utilities.userPreferences
import com.dorderio.core.base.*
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.util.AddressTextWatcher
import com.dorderio.core.util.clearError
import com.dorderio.core.util.fromJsonOrNull
import com.dorderio.core.util.isViewAvailable
import com.dorderio.core.util.logError
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.safeArguments
import com.dorderio.core.util.showErrorText
import com.dorderio.presentations.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import kotlinx.android.synthetic.main.fragment_pull_out_animations.*
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * The list items are animation keys from launch data; a leading null item is present only while
 * animatable elements are selected.
 */
class PullOutAnimations : RecyclerScreenFragment<String?>() {
    /**
     * Zero-based index into project.pages; the editor sends a one-based page number, so every
     * store subtracts one.
     */
    private var currentIndex = 0
    /**
     * Held so the watcher can be detached before the page-duration controls are rebuilt, which
     * keeps two watchers from both reacting to one field.
     */
    private var pageDurationWatcher: AddressTextWatcher? = null
    /**
     * Held so the in/out field can be rewritten from code without the watcher handling that text
     * as a user edit.
     */
    private var inOutDurationWatcher: AddressTextWatcher? = null
    lateinit var project: Project

    override val screen: Screen = Screen.PULL_OUT_ANIMATIONS
    /**
     * Elements last reported as selected by the editor; null means no usable selection, including
     * the case of a lone background element.
     */
    private var elements: List<EditorElement>? = null

    /**
     * Weak, so a dismissed or destroyed snackbar is not kept alive by the fragment.
     */
    private var tooltipSnackbarRef: WeakReference<Snackbar>? = null

    companion object {
        /**
         * Reads the default from launch data under animation/default_in_out_duration_ms, using
         * 1000 ms when the key or the launch data is absent.
         */
        fun defaultInOutDuration(): Long =
            Dorderio.launchData?.optJSONObject("animation")?.optLong("default_in_out_duration_ms", 1000L)
                ?: 1000L

        /**
         * When all three flags are false, the update only replays the editor timeline and sends no
         * property change. Otherwise it saves the project and posts cmdUpdatePageProperties,
         * holding only the properties named by the flags.
         */
        fun sendAnimationUpdate(fragment: PullOutAnimations, newAnimation: Boolean = false, newElementAnimations: Boolean = false, newDuration: Boolean = false) {
            if (newAnimation == false && newElementAnimations == false && newDuration == false) {
                Event(
                    "cmdEditorRunJs",
                    "AppBridge.animation.call('timeline', 'play')"
                )
                    .postDelayed(0L)
            } else {
                // Saves the project before building the message, so this runs even when the later
                // early return posts nothing.
                fragment.activity.updateProject(fragment.project, true)

                val defaultElementPageDuration = 3000L
                // The launch-data value wins; 3000 ms is used when it is missing.
                val defaultPageDuration = Dorderio.launchData?.optJSONObject("animation")?.optLong("default_page_duration_ms", defaultElementPageDuration) ?: defaultElementPageDuration
                val pageDuration: Long = fragment.pageDuration() ?: defaultPageDuration
                val pageInOutDuration: Long =
                    fragment.pageInOutDuration() ?: defaultInOutDuration()

                // firstOrNull yields null when the first item is the null "use page's animation"
                // entry, so the default then falls to index 1. For example, with items [null,
                // "fade", "zoom"] the default is "fade".
                val defaultAnimation = fragment.items.firstOrNull() ?: fragment.items.getOrNull(1)

                // The page's own animation is used only while in/out duration is positive. With
                // inOutDuration 0 the default animation is sent, even if the page stored another
                // one.
                val animationForSinglePage = fragment.currentPage()?.animation.takeIf {
                    pageInOutDuration > 0 && fragment.currentPage() != null
                } ?: defaultAnimation

                val properties = JSONObject()
                    .apply {
                        if (newAnimation) {
                            put(
                                "animation",
                                animationForSinglePage
                            )

                            fragment.currentPage()?.let {
                                put("animateElementsTogether", it.animateElementsTogether)
                            }
                        }

                        if (newDuration) {
                            put(
                                "duration",
                                pageDuration
                            )
                            // Without any animation on the page or its elements there is nothing to fade in or out
                            put(
                                "inOutDuration",
                                if (animationForSinglePage == defaultAnimation && (fragment.currentPage()?.elementAnimations?.values?.all { it == defaultAnimation } != false)) 0L else pageInOutDuration
                            )
                        }
                    }

                // Element and group animations are never sent in the all-pages form, because they
                // belong to a single page's element ids.
                val applyToAllPages = (newAnimation && fragment.project.applyAnimationAllPages) || (newDuration && fragment.project.applyDurationAllPages)

                val message = JSONObject()
                    .put(
                        "properties",
                        properties
                    )
                    .put(
                        "previewAnimationOnCurrentPage",
                        true
                    )

                // A per-page message must name the design, so with no current page nothing is
                // posted.
                val payload = if (applyToAllPages) message.toString() else {
                    val page = fragment.currentPage() ?: return

                    message.put("designId", page.remoteId)

                    // Sends the whole element map, not just the changed entries, so the editor
                    // gets the complete per-element state for this page.
                    if (newElementAnimations) {
                        properties.put(
                            "elementAnimations",
                            JSONObject().apply {
                                page.elementAnimations?.forEach { (key, value) ->
                                    put(
                                        key,
                                        value
                                    )
                                }
                            }
                        )

                        // Each group is a map from a key to a list of element ids; it is rebuilt
                        // as a JSON array of objects whose values are JSON arrays.
                        if (page.groupAnimations != null) {
                            properties.put(
                                "groupAnimations",
                                JSONArray().apply {
                                    page.groupAnimations?.forEach {
                                        put(
                                            JSONObject().apply {
                                                it.forEach { (key, value) ->
                                                    put(
                                                        key,
                                                        JSONArray().apply {
                                                            value.forEach { put(it) }
                                                        }
                                                    )
                                                }
                                            }
                                        )
                                    }
                                }
                            )
                        }
                    }

                    message.toString()
                }

                Event(
                    "cmdUpdatePageProperties",
                    payload,
                    applyToAllPages = applyToAllPages
                ).postDelayed(0L)
            }
        }

        /**
         * Warns when the chosen duration is shorter than minimumDuration, the page's own length.
         * Example: 1500 is under a minute and not whole seconds, so it gets three decimal places.
         * 5000 shows as "5" plus the short seconds suffix. 90000 uses the default format.
         */
        fun checkPageDuration(minimumDuration: Long, fragment: PullOutAnimations, duration: Long) {
            val errorChanged = if (duration < minimumDuration) {
                fragment.etPageDuration?.showErrorText(
                    getString(
                        R.string.your_s_video_will_be_cut,
                        if (minimumDuration < 1000L || (minimumDuration < 60000L && minimumDuration % 1000L != 0L)) TimeFormatter.format(places = 3, time = minimumDuration) else if (minimumDuration < 60000L) "${minimumDuration / 1000L}${getTextResource(R.string.seconds_short)}" else TimeFormatter.format(time = minimumDuration)
                    ), true)
            } else fragment.etPageDuration?.clearError()

            // Only a non-null result from showing or clearing the error triggers a height report.
            if (errorChanged != null)
                fragment.updateHeight()
        }
    }

    /**
     * Null when the project has no page at the current index.
     */
    fun currentPage() = project.pages.getOrNull(currentIndex)

    /**
     * With animatable elements selected, returns their common animation, or null when they differ;
     * for example "fade" plus "zoom" yields null. Without a selection, returns the page's
     * animation.
     */
    fun currentAnimation(): String? =
        if (animatableElements()?.isNotEmpty() == true)
            animatableElements()!!
                .map { it.animation }
                .toSet()
                .singleOrNull()
        else currentPage()?.animation

    /**
     * Builds a new list on every call from the elements whose applicable actions pass
     * isAnimateElementAction. It is null when nothing is selected.
     */
    fun animatableElements(): ArrayList<EditorElement>? =
        elements?.filterTo(ArrayList()) { element -> element.applicableActions.any(isAnimateElementAction) }

    fun pageDuration(): Long? =
        currentPage()?.pageDuration

    fun pageInOutDuration(): Long? =
        currentPage()?.inOutDuration

    override fun getItemLayoutId(viewType: Int) = R.layout.item_animation

    override fun createViewHolder(viewType: Int, v: View) = ViewHolder(v)

    /**
     * Each row is one MaterialButton; a click applies that animation, and bind paints its label,
     * width and highlight.
     */
    inner class ViewHolder(v: View) : BaseItemHolder(v) {
        val bAnimation: MaterialButton = v.findViewById(R.id.bAnimation)
        // Taken before bind resizes anything, so a reused holder can return to the single width
        // after showing the double-width null entry.
        val originalWidth = bAnimation.layoutParams.width

        init {
            setOnPositionClickListener(bAnimation) { index ->
                val animation = items[index]
                // The first entry stands for no animation
                val chosenAnimation = animation.takeIf { index != 0 }
                // The previous choice falls back to the first item when nothing is set. The
                // comparisons below use this value to decide which rows to repaint.
                val oldAnimation = currentAnimation() ?: items.firstOrNull()
                // With a selection, this set can hold several animations; every one of them must
                // be repainted after the click.
                val oldAnimations = animatableElements()?.map { it.animation }?.toSet()
                    ?: setOf(oldAnimation)
                val animationChanged = chosenAnimation != currentAnimation()
                // Element mode is used whenever an animatable element is selected, and it never
                // touches the page-level animation.
                val isProMode = animatableElements()?.isNotEmpty() == true

                if (isProMode) {
                    // Without a current page, element mode changes nothing locally, but the update
                    // below is still sent.
                    currentPage()?.let { page ->
                        val elementAnimations = page.elementAnimations
                            ?: mutableMapOf()

                        animatableElements()!!.forEach { element ->
                            element.animation = chosenAnimation

                            element.id.let { id ->
                                if (chosenAnimation != null)
                                    elementAnimations[id] = chosenAnimation
                                else
                                    elementAnimations.remove(id)
                            }

                            // Sub-elements lose their own animation, so only the parent's
                            // animation applies to them.
                            element.subElements?.forEach {
                                it.animation = null
                                elementAnimations.remove(it.id)
                            }

                            // Removes the element and its sub-elements from every group's id list,
                            // and drops a group once its list is empty. The iterator is used so
                            // removal is allowed while looping.
                            page.groupAnimations?.let { groups ->
                                val i = groups.iterator()

                                for (mutableGroup in i) {
                                    // Only the first value of each group map is edited, and only
                                    // when it is a mutable list.
                                    val subIds = mutableGroup.values.firstOrNull() as? MutableList<String>
                                    if (subIds != null) {
                                        subIds.remove(element.id)
                                        element.subElements?.forEach {
                                            subIds.remove(it.id)
                                        }

                                        if (subIds.isEmpty())
                                            i.remove()
                                    }
                                }
                            }
                        }

                        // Attaches the newly created map; when the page already had one, the edits
                        // above already live in it.
                        if (page.elementAnimations == null) {
                            page.elementAnimations = elementAnimations
                        }
                    }
                } else {
                    // In page mode the "apply to all pages" flag decides whether the choice is
                    // copied to every page or set only on the current one.
                    if (project.applyAnimationAllPages) {
                        project.pages.forEach {
                            it.animation = chosenAnimation
                        }
                    } else {
                        currentPage()?.animation = chosenAnimation
                    }
                }

                // When the choice equals the current animation, both flags are false, so the click
                // just replays the timeline.
                sendAnimationUpdate(this@PullOutAnimations, newAnimation = (!isProMode && animationChanged), newElementAnimations = (isProMode && animationChanged))

                // Mixed previous element animations each had a highlighted row, so all of them are
                // repainted. Otherwise only the single old row is repainted, and only if it
                // changed.
                if (oldAnimations.size > 1) {
                    oldAnimations.forEach { animation ->
                        notifyItemChangedFor(animation)
                    }
                } else {
                    if (chosenAnimation != oldAnimation) {
                        notifyItemChangedFor(oldAnimation)
                    }
                }

                if (chosenAnimation != oldAnimation) {
                    notifyItemChangedFor(animation)
                }
            }
        }

        // Highlight, width and label all depend on the current selection, so rows are rebound
        // whenever the selection changes.
        override fun bind(position: Int, item: String?) {
            // Looks up a string resource named from the animation key. A missing resource is
            // logged and the raw key is shown. The null item and the default animation are
            // labelled as "no animation".
            fun animationName(animation: String?, defaultAnimation: String?): String =
                if (animation != null && animation != defaultAnimation) {
                    val result = try {
                        Result.success(getTextResource(getResourceId("top_submenuanimation$animation", "string")))
                    } catch (e: CancellationException) {
                        throw e
                    } catch (t: Throwable) {
                        Result.failure(t)
                    }

                    if (result.exceptionOrNull() == null) result.getOrThrow() else {
                        logError("NO KEY FOUND top_submenu:animation:$animation")
                        animation
                    }
                } else getTextResource(R.string.no_animation)

            val color = when {
                // With elements selected, every animation any of them uses is highlighted. With
                // none selected, only the page's animation is highlighted, or row 0 when it has
                // none.
                animatableElements()?.map { it.animation }?.toSet()?.contains(item) == true
                -> itemView.context.getAccentOrCustomColor()
                animatableElements().isNullOrEmpty() && (item == currentAnimation() || position == 0 && currentAnimation() == null)
                -> itemView.context.getAccentOrCustomColor()
                else -> itemView.context.getTextColorPrimary()
            }
            // Worked the same way as in sendAnimationUpdate: a leading null item moves the default
            // to index 1.
            val defaultAnimation = items.firstOrNull() ?: items.getOrNull(1)

            // The "use page's animation" entry takes the room of two buttons
            bAnimation.layoutParams.width =
                if (item == null) (bAnimation.layoutParams as ViewGroup.MarginLayoutParams).let {
                    // Example: width 100 with margins 8 and 8 gives 216, the space of two buttons
                    // plus the gap between them.
                    originalWidth * 2 + (it.leftMargin + it.rightMargin)
                } else originalWidth

            bAnimation.strokeColor = ColorStateList.valueOf(color)
            bAnimation.setTextColor(color)
            // The null entry names the page's animation in brackets, falling back to the item at
            // index 1 when the page has none.
            bAnimation.text =
                if (item == null) com.dorderio.core.base.getString(
                    R.string.s1_s2_in_brackets,
                    getTextResource(R.string.use_pages_animation),
                    animationName(currentPage()?.animation ?: items.getOrNull(1), defaultAnimation)
                ) else animationName(item, defaultAnimation)
        }
    }

    val isBottomNavContainer: Boolean get() = false
    val isStaticList: Boolean get() = true
    override fun getLayoutRes(): Int = R.layout.fragment_pull_out_animations

    override fun refreshFromNetwork() {
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        // Posted before the view is built, so the current selection arrives through
        // cmdEditorElementsSelected rather than being read here.
        Event("cmdRequestSelectedElements").postDelayed(0L)
        super.onCreateView(savedInstanceState)

        // Hands the views to the animations holders so they can be reached outside this fragment.
        animations.animationList.set(recyclerView)
        animations.checkBox.applyToAll.set(cbApplyToAll)
        animations.checkBox.animateElementsTogether.set(cbAnimateElementsTogether)
        animations.textField.pageDuration.set(etPageDuration)
        animations.textField.inOutDuration.set(etInOutDuration)
        animations.slider.pageDuration.set(sbPageDuration)
        animations.slider.inOutDuration.set(sbInOutDuration)
        animations.button.animations.set(bAnimations)
        animations.button.duration.set(bDuration)
        animations.button.pages.set(bPages)

        // Horizontal padding of 8 dp on the list.
        dpToPx(8).toInt().let { padding -> recyclerView.updatePadding(left = padding, right = padding) }

        // Page controls run first, so currentIndex is clamped before any duration is read for the
        // current page.
        updatePageControls()
        updateHeight()

        // The numeric argument tells the shared listener classes which checkbox or tab fired.
        cbApplyToAll.setOnCheckedChangeListener(CheckChangeListener(this, 0))
        cbAnimateElementsTogether.setOnCheckedChangeListener(CheckChangeListener(this, 1))
        bAnimations.setOnClickListener(TabClickListener(this, 0))
        bDuration.setOnClickListener(TabClickListener(this, 1))
        bPages.setOnClickListener(ActionClickListener(14))

        // Builds the page-duration controls separately from the in/out controls below, because
        // they must be rebuilt whenever the page or its length changes.
        updatePageDuration()

        val msPlacesAccuracy = MsPlacesAccuracy.MS_500

        // In/out duration is capped at 30000 ms and starts at the page's value or the launch-data
        // default.
        inOutDurationWatcher = EditorFeatures.setUpDurationControls(
            sbInOutDuration,
            etInOutDuration,
            30000L,
            pageInOutDuration() ?: defaultInOutDuration(),
            msPlacesAccuracy,
            onFocusChanged = { hasFocus ->
                val layout = tilInOutDuration

                // A custom end icon marks the field as locked behind the upgrade
                if (hasFocus && layout != null && layout.endIconMode == -1) {
                    // Dropping focus and the keyboard keeps the locked field from being edited
                    // while the upgrade prompt is shown.
                    etInOutDuration?.clearFocus()
                    etInOutDuration?.hideKeyboardFromView(null)
                    activity.showProUpgrade("Change in out duration")
                } else {
                    // Both durations share one slider slot: focusing a field shows its slider and
                    // hides the other, and the height is re-reported.
                    if (hasFocus && sbInOutDuration?.let { it.visibility != View.VISIBLE } == true) {
                        sbPageDuration?.visibility = View.GONE
                        sbInOutDuration?.visibility = View.VISIBLE

                        updateHeight()
                    }

                    // Falls back to a plain accent or inactive color when the color resource
                    // cannot be resolved.
                    layout?.setBoxStrokeColorStateList(ResourcesCompat.getColorStateList(
                        layout.resources, if (hasFocus) R.color.selected_stroke_color else com.stripe.android.R.color.mtrl_outlined_stroke_color, layout.context.getActivity()?.theme
                    ) ?: ColorStateList.valueOf(if (hasFocus) layout.getViewAccentOrCustomColor() else layout.context.getIconInactiveColor()))
                }
            },
            onDurationChanged = { animationDuration, fromUser ->
                if (fromUser) {
                    // Captured before the write, so the update is flagged as a new duration only
                    // when the value really changed.
                    val oldDuration = pageInOutDuration()
                    // The same flag as the page duration: when set, every page gets the value.
                    if (project.applyDurationAllPages) {
                        project.pages.forEach { page ->
                            page.inOutDuration = animationDuration
                        }
                    } else {
                        currentPage()?.inOutDuration = animationDuration
                    }

                    sendAnimationUpdate(this@PullOutAnimations, newDuration = animationDuration != oldDuration)
                }
            })

        // The locked end icon mode is what both focus handlers check; cmdNotifyProUnlocked resets
        // it to 0.
        if (!hasPlusOrCompanyAccess()) {
            tilPageDuration.endIconMode = -1
            tilInOutDuration.endIconMode = -1

            etPageDuration.isLongClickable = false
            etInOutDuration.isLongClickable = false
        }
    }

    fun updateHeight() {
        // Waits for idle and then for layout, so the height read is the final one after list,
        // slider or error changes.
        executeOnIdle(0L) {
            llContent?.onLaidOut(this@PullOutAnimations) {
                val newPickerHeight = height

                // The height is posted only when it differs from the last one sent, which avoids
                // duplicate events from repeated calls.
                if (newPickerHeight != pickerHeight) {
                    pickerHeight = newPickerHeight

                    Event(
                        "cmdSetPullOutPickerHeight",
                        newPickerHeight
                    ).postDelayed(0L)
                }
            }
        }
    }

    fun updatePageDuration() {
        // The page's own length is the minimum allowed duration; 0 when the page has none.
        val currentPageDuration = currentPage()?.duration ?: 0L

        val defaultPageDuration = Dorderio.launchData?.optJSONObject("animation")?.optLong("default_page_duration_ms", 3000L) ?: 3000L

        val msPlacesAccuracy = MsPlacesAccuracy.MS_500
        val pageSliderProgress = pageDuration() ?: defaultPageDuration
        // Leave room beyond the length of the page's video
        val max = max(30000L, 15000L + currentPageDuration)

        // Detaches the old watcher before new controls attach theirs, since this method runs again
        // on page changes.
        pageDurationWatcher?.let { etPageDuration?.removeTextChangedListener(it) }

        pageDurationWatcher = EditorFeatures.setUpDurationControls(
            sbPageDuration,
            etPageDuration,
            max,
            pageSliderProgress,
            msPlacesAccuracy,
            onFocusChanged = { hasFocus ->
                val layout = tilPageDuration

                if (hasFocus && layout != null && layout.endIconMode == -1) {
                    etPageDuration?.clearFocus()
                    etPageDuration?.hideKeyboardFromView(null)
                    activity.showProUpgrade("Change page duration")
                } else {
                    if (hasFocus && sbPageDuration?.let { it.visibility != View.VISIBLE } == true) {
                        sbInOutDuration?.visibility = View.GONE
                        sbPageDuration?.visibility = View.VISIBLE

                        updateHeight()
                    }

                    layout?.setBoxStrokeColorStateList(
                        ResourcesCompat.getColorStateList(
                            layout.resources,
                            if (hasFocus) R.color.selected_stroke_color else com.stripe.android.R.color.mtrl_outlined_stroke_color,
                            layout.context.getActivity()?.theme
                        )
                            ?: ColorStateList.valueOf(if (hasFocus) layout.getViewAccentOrCustomColor() else layout.context.getIconInactiveColor())
                    )
                }
            },
            onDurationChanged = { newDuration, fromUser ->
                if (fromUser) {
                    // Revalidated on every user edit so the warning appears or clears as the value
                    // crosses the page's length.
                    checkPageDuration(
                        minimumDuration = currentPageDuration,
                        fragment = this,
                        duration = newDuration
                    )

                    val oldPageDuration = pageDuration()
                    if (project.applyDurationAllPages) {
                        project.pages.forEach { page ->
                            page.pageDuration = newDuration
                        }
                    } else {
                        currentPage()?.pageDuration = newDuration
                    }

                    sendAnimationUpdate(this, newDuration = newDuration != oldPageDuration)
                }
            }
        )

        // Checks the starting value too, so a stored duration already shorter than the page shows
        // the warning at once.
        checkPageDuration(
            minimumDuration = currentPageDuration,
            fragment = this,
            duration = pageSliderProgress
        )
    }

    /**
     * Reads the animation keys from launch data; missing or unparseable data gives an empty list.
     */
    override fun getCache(): List<String?> {
        val list = (Dorderio.launchData?.optJSONObject("animation")?.optJSONArray("animations"))?.let {
            it.toString().fromJsonOrNull<MutableList<String?>>()
        }

        return list?.also {
            // Selected elements can fall back to their page's animation
            if (animatableElements()?.isNotEmpty() == true)
                // The null entry is the "use page's animation" row, so adding or removing a
                // selection changes the item count and needs a reload.
                it.add(0, null)
        } ?: listOf()
    }

    fun updatePageControls() {
        val pagesCount = project.pages.size

        // Keeps the index valid after pages are removed, resetting to the first page.
        if (currentIndex >= pagesCount)
            currentIndex = 0

        cbAnimateElementsTogether.isChecked = currentPage()?.animateElementsTogether == true

        // Counts above 9 share one icon and zero has its own. Counts from 1 to 9 pick a drawable
        // by name, which relies on those resources existing.
        bPages?.setIconResource(
            when {
                pagesCount < 1 -> R.drawable.ic_filter_none_24dp
                pagesCount > 9 -> R.drawable.ic_filter_9_plus_24dp
                else -> getResourceId("ic_filter_${pagesCount}_24dp", "drawable")
            }
        )
    }

    /**
     * Last height sent to the editor, used by updateHeight to skip unchanged values.
     */
    private var pickerHeight = 0

    override fun setItems(newItems: Collection<String?>?) {
        super.setItems(newItems)
        // Reported after new items, since a reload can add or drop the wide null row and change
        // the layout.
        updateHeight()
    }

    override fun setupLayoutManager() {
        super.setupLayoutManager()
        (layoutManager as LinearLayoutManager).orientation = LinearLayoutManager.HORIZONTAL
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        updateHeight()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val arguments = safeArguments()

        // Saved state takes precedence over arguments, and an empty Project is used when neither
        // can be read.
        project = savedInstanceState?.readProject() ?: arguments.readProject() ?: Project()

        // The argument is one-based and defaults to 1, so with no argument the first page is
        // shown.
        currentIndex = arguments.getInt("argEditorCurrentPage", 1) - 1

        (savedInstanceState ?: arguments).let {
            if (it.containsKey("argRestrictions"))
                restrictions = JSONObject(it.getString("argRestrictions")!!)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        with(outState) {
            putString("argRestrictions", restrictions.toString())
            // Only the project's cache key is stored, under the same key onCreate reads the
            // project from.
            putString("argProject", project.cacheKey)
        }
    }

    private var restrictions = JSONObject()

    override fun onDestroyView() {
        // Dismisses the tooltip with the view so it does not outlive the panel.
        tooltipSnackbarRef?.get()?.dismiss()

        super.onDestroyView()
    }

    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdEditorElementsSelected" -> {
                // The state before the update decides whether the list needs a full reload or just
                // a rebind.
                val hadElements = animatableElements()?.isNotEmpty() == true
                elements = event.payload as List<EditorElement>

                if (elements!!.isNotEmpty()) {
                    // A selection that is only the background is treated as no selection.
                    if (elements?.singleOrNull()?.type == ElementType.background) {
                        elements = null
                    }
                } else {
                    elements = null
                }

                val hasElements = animatableElements()?.isNotEmpty() == true

                if (isViewAvailable) {
                    // The checkbox shows the animation setting while the list tab is visible and
                    // the duration setting otherwise, with matching text.
                    cbApplyToAll?.let { checkBox ->
                        checkBox.isChecked = if (recyclerView.visibility == View.VISIBLE) {
                            cbApplyToAll?.setText(R.string.apply_same_animation_to_all_pages)
                            project.applyAnimationAllPages
                        } else {
                            cbApplyToAll?.setText(R.string.apply_same_duration__to_all_pages)
                            project.applyDurationAllPages
                        }
                    }
                }

                // When the flag is not true the rows are refreshed. A change in whether elements
                // are selected reloads items, because getCache then adds or drops the null row.
                // Otherwise the rows are only rebound.
                if (event.flag != true) {
                    if (hasElements != hadElements) reloadItems()
                    else notifyDataSetChanged()

                    if (hasElements) {
                        tooltipSnackbarRef?.get()?.dismiss()
                    }
                } else if (!hasElements) {
                    // The tooltip is shown at most three times; each dismissal stores the count
                    // plus one.
                    val timesSeenTooltip = userPreferences.getInt("prefsKeyTimesSeenElementAnimationTooltip", 0)

                    if (timesSeenTooltip < 3) {
                        showSnackbarRes(
                            R.string.select_one_or_more_elements_to_animate_them,
                            Snackbar.LENGTH_INDEFINITE,
                            getFragmentColor(R.color.gray_themed),
                            android.R.string.ok
                        )?.let {
                            tooltipSnackbarRef = WeakReference(it)
                            it.addCallback(object : Snackbar.Callback() {
                                override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                                    tooltipSnackbarRef = null
                                    userPreferences.putInt(
                                        "prefsKeyTimesSeenElementAnimationTooltip",
                                        timesSeenTooltip + 1
                                    )
                                    // The callback removes itself so a reused snackbar does not
                                    // count dismissals twice.
                                    transientBottomBar?.removeCallback(this)
                                }
                            })
                        }
                    }
                }
            }
            "cmdUpdateProjectInPageOrder",
            "cmdUpdateCurrentPage" -> {
                // Events for a different project are ignored; the equality check decides this.
                val project = event.project?.takeIf { it == project } ?: return
                // Values are captured before the swap, so the checks below can tell whether the
                // controls need rebuilding.
                val lastDesignId = currentPage()?.remoteId
                val lastPageDuration = pageDuration()
                val lastDuration = currentPage()?.duration
                val lastInOutDuration = pageInOutDuration()

                this.project = project

                arguments?.putString("argProject", this.project.cacheKey)

                if (event.command == "cmdUpdateCurrentPage") {
                    // The event value is a one-based page number, stored back into arguments in
                    // the same form.
                    currentIndex = event.value - 1
                    arguments?.putInt("argEditorCurrentPage", event.value)
                }

                updatePageControls()

                // Duration fields are refreshed when another page is shown, and on the same page
                // when its values changed; the page's length also changes the slider range.
                val pageChanged = lastDesignId != currentPage()?.remoteId

                if (pageChanged || lastPageDuration != pageDuration())
                    updatePageDuration()
                else if (lastDuration != currentPage()?.duration)
                    updatePageDuration()

                val newInOutDuration = pageInOutDuration()

                if (pageChanged || lastInOutDuration != newInOutDuration) {
                    // The watcher is detached while the text is set from code, so the new value is
                    // not handled as a user edit and sent back.
                    inOutDurationWatcher?.let { etInOutDuration?.removeTextChangedListener(it) }

                    etInOutDuration?.setText(TimeFormatter.format(places = MsPlacesAccuracy.MS_500.places, time = newInOutDuration ?: defaultInOutDuration()))

                    inOutDurationWatcher?.let { etInOutDuration?.addTextChangedListener(it) }
                }

                if (event.command == "cmdUpdateCurrentPage") {
                    // Only a page switch rebinds rows, because highlights and the null row's label
                    // depend on the current page.
                    notifyDataSetChanged()
                }
            }
            "cmdNotifyProUnlocked" -> {
                // Resets the locked icon mode that both focus handlers check, so the duration
                // fields can be edited again.
                tilPageDuration?.endIconMode = 0
                tilInOutDuration?.endIconMode = 0

                etPageDuration?.isLongClickable = true
                etInOutDuration?.isLongClickable = true
            }
        }
    }
}
