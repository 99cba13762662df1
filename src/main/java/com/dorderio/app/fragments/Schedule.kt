/*
 * Shows the user's scheduled posts as a list under a calendar and keeps the two in step. getCache
 * expands each cached post into one row per scheduled time and sorts the rows. setItems then
 * selects the day of the first future row, or of the last row, and scrolls there. While the list
 * scrolls, CalendarScrollListener moves the calendar selection, and tapping a day scrolls the list
 * to it. Edit, duplicate, post-now and delete start from a row click or from a "cmdExecuteAction"
 * event for the post that showPostOptions stored in selectedPost, and they end in server requests
 * that update Cache.
 */
package com.dorderio.app.fragments

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Bundle
import android.text.style.LineBackgroundSpan
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.SchedulePostActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.ScheduledPost
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.fetchProject
import com.dorderio.app.utilities.fetchScheduledPosts
import com.dorderio.app.utilities.handleEvent
import com.dorderio.app.utilities.showError
import com.dorderio.app.utilities.test.myPosts
import com.dorderio.app.utilities.tintBackground
import com.dorderio.app.utilities.tintShape
import com.dorderio.app.utilities.toJsonBody
import com.dorderio.app.utilities.userId
import com.dorderio.app.utilities.checkCanSchedule
import com.dorderio.app.widget.Action
import com.dorderio.core.activity.DrawerActivity
import com.dorderio.core.base.accentColor
import com.dorderio.core.base.color
import com.dorderio.core.base.colorOf
import com.dorderio.core.base.dimen
import com.dorderio.core.base.dp
import com.dorderio.core.base.drawableCompat
import com.dorderio.core.base.themeColorOrNull as getThemeColor
import com.dorderio.core.base.localizedNumber
import com.dorderio.core.base.primaryColor
import com.dorderio.core.base.primaryDarkColor
import com.dorderio.core.base.setWindowInsetPaddingSimple
import com.dorderio.core.base.string
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.util.serialize
import com.dorderio.core.util.DateSerialization
import com.dorderio.core.util.Search
import com.dorderio.core.util.Searchable
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.confirm
import com.dorderio.core.util.isDisplayed
import com.dorderio.core.util.isPendingImage
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.showWithButtonDescriptions
import com.dorderio.core.util.tint
import com.dorderio.core.util.toJson
import com.dorderio.core.util.toast
import com.dorderio.presentations.R
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.CalendarMode
import com.prolificinteractive.materialcalendarview.DayViewDecorator
import com.prolificinteractive.materialcalendarview.DayViewFacade
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso
import com.dorderio.core.util.withArgs as setArgs
import com.dorderio.core.util.setIcon
import com.dorderio.core.util.setPaddingBottom
import com.dorderio.core.util.setPaddingTop
import com.dorderio.core.util.withAlpha
import org.jetbrains.anko.internals.AnkoInternals.createIntent
import kotlinx.android.synthetic.main.fragment_schedule.*
import org.json.JSONArray
import org.json.JSONObject
import org.threeten.bp.DayOfWeek
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneId
import java.lang.ref.WeakReference
import java.text.DateFormat
import java.util.Calendar
import java.util.Date

class Schedule : RecyclerScreenFragment<ScheduledPost>(), Searchable {

    override val screen = Screen.SCHEDULE

    companion object {
        /** Returns the cached instance equal to [post], or [post] itself. */
        fun cachedPost(post: ScheduledPost): ScheduledPost = Cache.cachedScheduledPosts?.find { it == post } ?: post

        /**
         * Cuts a Date back to local midnight in the device's zone. For example, 14:30 on a given
         * day becomes 00:00 that day, so posts and calendar days compare by day only.
         */
        fun toLocalDate(date: Date): Date =
            Date(Instant.ofEpochMilli(date.time).atZone(ZoneId.systemDefault()).toLocalDate().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli())
    }

    /**
     * The text getCache filters by, matched against link, title and description. An empty string
     * shows every row.
     */
    override var searchQuery = ""

    /** Data index of the post whose day is currently selected in the calendar. */
    override var selectedIndex = -1

    /**
     * Set by showPostOptions to the row whose options dialog is open. onEventMainThread acts only
     * on actions whose payload equals this post's JSON.
     */
    var selectedPost: ScheduledPost? = null

    override val isConvertFilesScreen = true

    /**
     * Splits the post's ids by whether the key's app can post or publish now. Those ids go in one
     * "postscheduled/postnow" request. The rest are edited through "schedulepost/editpost" to be
     * marked posted at a new schedule time, so one post can send both requests.
     */
    private fun ScheduledPost.postNow() {
        val postNowIds = mPostIds.filterKeys { it.first.app.canPostNow || it.first.app.canPublishNow }
        // Starts as a full copy so that removing the post-now keys leaves only the other ids. For
        // example, 3 ids with 1 post-now app give 1 id to postnow and 2 to editpost.
        val remainingIds = mPostIds.toMutableMap()

        if (postNowIds.isNotEmpty()) {
            val array = JSONArray()
            for ((key, id) in postNowIds) {
                remainingIds.remove(key)
                array.put(id)
            }

            val joParams = JSONObject().put("post_ids", array)

            // Only the post-now request shows the progress indicator. The edit request below runs
            // without it.
            setMainProgressVisibility(View.VISIBLE)
            FirestarterK<Any>(url = "postscheduled/postnow", body = joParams.toJsonBody()) { handlePostNowResponse(it) }
        }

        if (remainingIds.isNotEmpty()) {
            val now = Calendar.getInstance()
            // applyMinimumDelay adjusts now in place before it is formatted as the new
            // schedule_time.
            ScheduledPost.applyMinimumDelay(now)

            val array = JSONArray()
            remainingIds.values.forEach { array.put(it) }

            val joParams = JSONObject().put("post_ids", array).put("edit_data", JSONObject()
                    .put("posted", "1")
                    .put("schedule_time", DateSerialization.DATE_FORMAT.format(now.time))
            )

            FirestarterK<Any>(url = "schedulepost/editpost", body = joParams.toJsonBody()) { response ->
                if (response.status != 200) showError()
                clearCachedScheduledPostsAfterPost(response)
            }
        }
    }

    /**
     * Sends every id of the post, covering all times and targets, in one delete request. On status
     * 200 it drops the matching cached posts and posts "cmdPostDeleted". onEventMainThread handles
     * that event by removing the matching rows and redrawing the calendar dots.
     */
    fun ScheduledPost.delete() {
        val array = JSONArray()
        mPostIds.values.forEach { array.put(it) }

        val joParams = JSONObject().put("post_ids", array)

        setMainProgressVisibility(View.VISIBLE)

        FirestarterK<Any>(url = "schedulepost/deletepost", body = joParams.toJsonBody()) { response ->
            setMainProgressVisibility(View.GONE)

            if (response.status == 200) {
                // SameScheduledPost(this) is the predicate that picks which cached posts are
                // removed.
                Cache.cachedScheduledPosts?.removeAll(SameScheduledPost(this@delete))
                toast(R.string.finished)
                Event("cmdPostDeleted", this@delete).postDelayed(0L)
            } else {
                showError()
            }
        }
    }

    /** Deletes [post] (every one of its times) on the server, as a confirmed delete does. */
    fun deletePost(post: ScheduledPost) = post.delete()

    /**
     * Posted posts are deleted without asking. A post with one time gets a plain confirmation. A
     * post with several times lists each one, in the default date-time format, because the delete
     * removes them all.
     */
    private fun confirmDelete(post: ScheduledPost) {
        when {
            post.posted -> post.delete()
            post.mTimes.size == 1 -> {
                confirm(R.string.are_you_sure_q, ConfirmDeleteCustomAlert(this, post)).showWithButtonDescriptions(myPosts.button.delete.key)
            }
            else -> {
                alertCompat(string(R.string.the_following_times_will_be_deleted) + "\n" +
                        post.mTimes.joinToString("\n") { DateFormat.getDateTimeInstance().format(it) },
                        string(R.string.are_you_sure_q), ConfirmDeleteAlert(this, post)).showWithButtonDescriptions(myPosts.button.delete.key)
            }
        }
    }

    /**
     * clickedPost is the tapped row. If it is past and refreshing is possible, posts are fetched
     * again first, and the edit restarts on the fresh cached post. Otherwise it opens
     * SchedulePostActivity with the project, the post's JSON, the first future time and the
     * duplicate flag. It fetches the project first when none is cached for this user or the cached
     * one is incomplete.
     */
    fun ScheduledPost.edit(clickedPost: ScheduledPost?, duplicate: Boolean) {
        lifecycleScope.launchOnMain {
            // Nothing happens when checkCanSchedule returns false.
            if (!checkCanSchedule()) return@launchOnMain

            if (clickedPost != null && clickedPost.isPast && canRefresh) {
                setRefreshing(true)
                setMainProgressVisibility(View.VISIBLE)
                val date = mTimes.min()
                // These are the ids at the earliest time only. They find the same post again after
                // fetchPosts replaces the cache.
                val postIds = mPostIds.filterKeys { it.second == date }.values
                fetchPosts { success ->
                    setMainProgressVisibility(View.GONE)

                    if (success) {
                        val refreshedPost = Cache.cachedScheduledPosts?.find { cached ->
                            cached.mTimes.contains(date) && cached.mPostIds.values.any { it in postIds }
                        }
                        (refreshedPost ?: this@edit).edit(null, duplicate)
                    }
                }
            } else {
                val now = Date()
                // This is null when every time has passed, and it is sent as "DATE" that way.
                val date = mTimes.find { it.after(now) }
                val userId = userId()
                // Takes the project lists whose key contains the user id, flattens them, and picks
                // the project with a page whose id equals the post's pageId.
                val project = Cache.projectLists.filterKeys { it.contains(userId) }.values.flatten()
                        .find { project -> project.pages.any { it.id == pageId } }

                if (project != null && !project.isIncomplete) {
                    val args = arrayOf("argProject" to project.serialize(), "item" to this@edit.toJson(),
                            "DATE" to date, "DUPLICATING" to duplicate)
                    // No activity is started while the fragment has no activity.
                    activity?.let { createIntent(it, SchedulePostActivity::class.java, *args) }?.let { startActivity(it) }
                } else {
                    setMainProgressVisibility(View.VISIBLE)
                    fetchProject(activity, projectId) { handleEditProject(it, this@edit, date, duplicate) }
                }
            }
        }
    }

    /**
     * Sets up the list padding, calendar mode and first weekday, the decorators, and the listeners
     * that link the calendar, the list and the schedule button.
     */
    override fun onScreenCreated(savedInstanceState: Bundle?) {
        super.onScreenCreated(savedInstanceState)

        myPosts.button.start.set(bSchedule)
        myPosts.postList.set(recycler)
        recycler.setPaddingTop(dp(8).toInt())

        // Inside a DrawerActivity, the bottom padding grows by the bottom navigation height plus
        // 64dp, so the last rows can scroll above the navigation.
        if (activity is DrawerActivity) {
            recycler.setPaddingBottom(dimen(R.dimen.bottom_navigation_height) + dp(64).toInt() +
                    recycler.paddingBottom
            )
        }

        recycler.setWindowInsetPaddingSimple()
        llEmpty?.setWindowInsetPaddingSimple()

        if (App.PINTEREST.isAvailable)
            tvDescription.setText(R.string.schedule_your_designs_to_appear_on_facebook_pinterest_etc)

        // The calendar library served here (1.4.3) builds its top bar without the header and
        // month_name ids, so these two find nothing there.
        calendar.findViewById<View>(R.id.header)?.layoutDirection = View.LAYOUT_DIRECTION_LTR

        // Tapping the month name switches between WEEKS and MONTHS. .also records the new mode in
        // displayMode before commit, because calendarMode here reads displayMode.
        calendar.findViewById<View>(R.id.month_name)?.setOnClickListener {
            calendar.state().edit().setCalendarDisplayMode(
                    (if (calendar.calendarMode == CalendarMode.WEEKS) CalendarMode.MONTHS else CalendarMode.WEEKS).also { displayMode = it }
            ).commit()
        }

        getThemeColor(activity)?.let {
            // Keeps the calendar's current selection alpha (the top byte) and takes the colour
            // from the theme. For example, a selectionColor of 0x80FFFFFF keeps alpha 0x80.
            calendar.selectionColor = it.toInt().withAlpha((calendar.selectionColor shr 24) and 0xff)
        }

        // Maps java.util.Calendar's first weekday to threeten's DayOfWeek. Any value not listed,
        // Sunday included, becomes SUNDAY.
        val firstDayOfWeek = when (Calendar.getInstance().firstDayOfWeek) {
            Calendar.MONDAY -> DayOfWeek.MONDAY
            Calendar.TUESDAY -> DayOfWeek.TUESDAY
            Calendar.WEDNESDAY -> DayOfWeek.WEDNESDAY
            Calendar.THURSDAY -> DayOfWeek.THURSDAY
            Calendar.FRIDAY -> DayOfWeek.FRIDAY
            Calendar.SATURDAY -> DayOfWeek.SATURDAY
            else -> DayOfWeek.SUNDAY
        }

        // value % 7 + 1 turns DayOfWeek numbering (MONDAY=1 … SUNDAY=7) into Calendar's: MONDAY
        // 1→2, SUNDAY 7→1. The mode is restored from the saved "CALENDAR_MODE" ordinal and
        // defaults to WEEKS.
        calendar.state().edit()
                .setFirstDayOfWeek(firstDayOfWeek.value % 7 + 1)
                .setCalendarDisplayMode(CalendarMode.values()[savedInstanceState?.getInt("CALENDAR_MODE", CalendarMode.WEEKS.ordinal) ?: CalendarMode.WEEKS.ordinal].also { displayMode = it })
                .commit()

        // decorateDates removes these two and adds them back along with the dot decorators.
        calendar.addDecorator(FutureDecorator())
        calendar.addDecorator(TodayDecorator(activity))

        // Scrolls to the first row whose earliest time falls on the tapped day. A day without
        // posts leaves the list where it is.
        calendar.setOnDateChangedListener { _, date, _ ->
            val index = items.indexOfFirst { CalendarDay.from(toLocalDate(it.mTimes.min())) == date }
            if (index > -1) scrollToPosition(toAdapterPosition(index), 0)
        }

        // Opens SchedulePostActivity with no extras, unlike edit, which passes a project and a
        // post.
        bSchedule.setOnClickListener {
            activity?.let { startActivity(Intent(it, SchedulePostActivity::class.java)) }
        }
    }

    /** The calendar's display mode as last set here (the calendar view keeps its own private). */
    private var displayMode = CalendarMode.WEEKS

    private val com.prolificinteractive.materialcalendarview.MaterialCalendarView.calendarMode: CalendarMode
        get() = displayMode

    override fun headerView(): View? = calendar

    /** The list's empty state: the layout's llEmpty (its text and Schedule post button), not a tvEmpty. */
    override val emptyView: View? get() = llEmpty

    override fun isRefreshable() = true

    /**
     * Counts rows per local day of their earliest time, then groups the days by that count, giving
     * one decorator per distinct count. For example, 2 rows on the 3rd and 1 each on the 5th and
     * 7th make {2:[3rd], 1:[5th, 7th]}: one 2-dot and one 1-dot decorator.
     */
    fun decorateDates(items: Collection<ScheduledPost>) {
        val days1 = items.groupingBy { toLocalDate(it.mTimes.min()) }.eachCount()
        val days = days1.entries.groupBy({ it.value }, { CalendarDay.from(it.key) })

        // Every decorator is cleared, so FutureDecorator and TodayDecorator must be added again
        // below.
        calendar?.removeDecorators()

        calendar?.addDecorators(
                days.map { EventDotDecorator(it.value, it.key, accentColor(this)) } +
                        FutureDecorator() +
                        TodayDecorator(activity)
        )
    }

    /**
     * selectedPost is stored even when no toolbar activity exists. The dialog gets the post's
     * JSON, which later comes back in the action event's secondaryPayload.
     */
    fun showPostOptions(i: Int, v: View) {
        selectedPost = items[i]
        val activity = toolbarActivity ?: return

        val fragment = DialogScreen.SCHEDULED_POST_OPTIONS.create()
        fragment.setArgs("item" to selectedPost!!.toJson())
        activity.showDialog(fragment, false)
    }

    override fun getLayoutRes() = R.layout.fragment_schedule

    override fun createViewHolder(viewType: Int, view: View) = ViewHolder(view)

    override fun getSearchSubmit(v: Any?) = Search.Submit.SUGGESTION

    override fun getItemLayoutId(viewType: Int) = R.layout.item_scheduled_post

    /** Posts scheduled at several times are listed once per time. */
    override fun getCache(): List<ScheduledPost> {
        // A post with several times becomes one copy per time. Each copy keeps only the ids for
        // that time, copies the targets and shares the other fields. For example, 2 targets at
        // 9:00 and 17:00 give two rows with 2 ids each.
        val items = ArrayList<ScheduledPost>()
        Cache.cachedScheduledPosts?.forEach { post ->
            if (post.mTimes.size == 1) {
                items += post
            } else {
                post.mTimes.forEach { time ->
                    items += ScheduledPost(
                            post.mPostIds.filterKeys { it.second == time }.toMutableMap(),
                            post.mActiveTargets.toMutableSet(),
                            mutableSetOf(time),
                            post.boards,
                            post.link,
                            post.title,
                            post.description,
                            post.modifiedAt,
                            post.imageUrl,
                            post.projectId,
                            post.pageId,
                            post.size,
                            post.posted,
                            post.failed
                    )
                }
            }
        }

        // Rows are ordered by their earliest time. setItems and the calendar listeners rely on
        // this when they pick the first future row and the row for a day.
        items.sortBy { it.mTimes.min() }

        return if (searchQuery.isEmpty()) items else items.filter {
            isMatch(it.link, searchQuery) || isMatch(it.title, searchQuery) || isMatch(it.description, searchQuery)
        }
    }

    /**
     * Fetches with no callback. fetchPosts itself relists the rows and ends the refresh.
     */
    override fun refresh() = fetchPosts(null)

    /** Lists the cached posts again (getCache), as a fetch or a search leaves them. */
    override fun updateItems() = setItems(getCache())

    /**
     * Binds one row: time, caption, text, a status icon, up to three target icons with a count for
     * the rest, and the preview image.
     */
    inner class ViewHolder(view: View) : BaseItemHolder(view) {
        val tvTime = view.findViewById<TextView>(R.id.tvTime)
        val tvCaption = view.findViewById<TextView>(R.id.tvCaption)
        val tvText = view.findViewById<TextView>(R.id.tvText)
        val tvTarget4OrMore = view.findViewById<TextView>(R.id.tvTarget4OrMore)
        val ivTarget1 = view.findViewById<ImageView>(R.id.ivTarget1)
        val ivTarget2 = view.findViewById<ImageView>(R.id.ivTarget2)
        val ivTarget3 = view.findViewById<ImageView>(R.id.ivTarget3)
        val ivStatus = view.findViewById<ImageView>(R.id.ivStatus)
        val ivImage = view.findViewById<ImageView>(R.id.ivImage)

        init {
            view.findViewById<View>(R.id.bMore).run {
                myPosts.cell.button.options.set(this)
                setOnPositionClickListener(ViewHolderShowOptions(this@Schedule, this@ViewHolder))
            }
        }

        override fun bind(i: Int, item: ScheduledPost) {
            // posted is checked first. A posted row gets the green check icon, a past unposted row
            // the busy icon in the error colour, and any other row the gray clock.
            val late = item.posted || item.isPast

            tvTime.text = item.time()
            tvCaption.text = item.title
            tvCaption.visibility = if (item.title.isNotEmpty()) View.VISIBLE else View.GONE
            tvText.text = item.description

            ivStatus.setIcon(
                    when {
                        item.posted -> R.drawable.ic_event_available_24dp
                        late -> R.drawable.ic_event_busy_24dp
                        else -> R.drawable.ic_access_time_24dp
                    }
            )

            ivStatus.tint(color(this@Schedule, when {
                item.posted -> R.color.green
                late -> R.color.error
                else -> R.color.gray5
            }))

            bindTargetIcon(ivTarget1, item, 0)
            bindTargetIcon(ivTarget2, item, 1)
            bindTargetIcon(ivTarget3, item, 2)

            (item.mActiveTargets.size - 3).let { diff ->
                tvTarget4OrMore.text = "+${localizedNumber(diff)}"
                tvTarget4OrMore.visibility = if (diff > 0) View.VISIBLE else View.GONE
            }

            // A pending preview is loaded after 10 000 ms and skips Picasso's memory cache lookup,
            // so an earlier cached image isn't reused.
            if (isPendingImage(item.previewUrl))
                loadImage(i, item, 10000L, true)
            else
                loadImage(i, item)
        }

        // Shows the i-th target in the set's iteration order. Facebook gets a filled circle with
        // no padding. Other apps get a stroked circle with 4dp padding, tinted in the app's
        // colour. The view is hidden when there is no such target.
        fun bindTargetIcon(ivTarget: ImageView, item: ScheduledPost, i: Int) {
            val active = item.mActiveTargets.elementAtOrNull(i)
            active?.let { t ->
                ivTarget.setImageResource(t.app.iconRes)
                ivTarget.setBackgroundResource(
                        if (t.app == App.FACEBOOK) R.drawable.solid_circle_black
                        else R.drawable.solid_circle_black_stroke
                )
                ivTarget.background.tintBackground(colorOf(t.app.colorRes, ivTarget), 0, ivTarget.context)
                val padding = if (t.app == App.FACEBOOK) 0 else dp(4).toInt()
                ivTarget.setPadding(padding, padding, padding, padding)
            }
            ivTarget.visibility = if (active == null) View.GONE else View.VISIBLE
        }

        private fun loadImage(
            position: Int,
            item: ScheduledPost,
            delay: Long = 0L,
            refresh: Boolean = false,
            fit: Boolean = true
        ) {
            // Waits for layout because fit() needs the view's measured size. The position and
            // isAdded checks stop a recycled holder, or a detached fragment, from receiving an old
            // image.
            onLaidOut(position) {
                ivImage.postDelayed({
                    if (adapterPosition == position && this@Schedule.isAdded) {
                        var request = Picasso.get().load(item.previewUrl)
                        if (refresh) request = request.memoryPolicy(MemoryPolicy.NO_CACHE)
                        if (fit) request = request.fit().centerCrop()
                        request.into(ivImage)
                    }
                }, delay)
            }
        }
    }

    /**
     * Returns null for every query. Filtering is done in getCache.
     */
    fun searchItems(query: String): List<ScheduledPost>? = null

    override fun onSearchQueryChanged(query: String) { }

    /**
     * Submitting a search goes through the same path as onQueryTextSubmit.
     */
    override fun onSearchSubmit(query: String) = onQueryTextSubmit(query)

    override fun onSearchDone(query: String?) { }

    override fun onSearchCleared() { }

    override fun canNavigateBack() = false

    override fun onMenuItemActionCollapse(item: MenuItem) = true

    override fun onMenuItemActionExpand(item: MenuItem) = true

    override fun onQueryTextChange(newText: String) = false

    /**
     * Acts only on a changed query. It fetches when nothing is cached and otherwise refilters the
     * cache. It returns true when it acted and false for a repeated query.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        if (query != searchQuery) {
            searchQuery = query

            if (Cache.cachedScheduledPosts == null)
                refresh()
            else
                updateItems()

            return true
        }
        return false
    }

    /**
     * On success, sorts the posts with FirstDateComparator, replaces Cache, records the update
     * time that isDataExpired checks, relists, and reports true. On failure it shows an error and
     * reports false. onRefreshFinished runs on both paths.
     */
    fun fetchPosts(callback: ((Boolean) -> Unit)?) {
        fetchScheduledPosts(activity, false, arrayOf<String>()) { posts ->
            if (posts != null) {
                val list = posts.toMutableList()
                list.sortWith(FirstDateComparator())

                Cache.setCachedScheduledPosts(ArrayList(list))

                setLastUpdate()
                updateItems()

                callback?.invoke(true)
            } else {
                showError()
                callback?.invoke(false)
            }

            onRefreshFinished()
        }
    }

    override fun onItemClick(i: Int, v: View) {
        val clickedPost = items[i]
        // A future unposted row may be a single-time copy from getCache, so it is swapped for the
        // full cached post. Posted or past rows are used as they are.
        val post = if (!clickedPost.posted && !clickedPost.isPast) cachedPost(clickedPost) else clickedPost
        post.edit(clickedPost, false)
    }

    override fun setItems(items: Collection<ScheduledPost>?) {
        // Calendar dots are redrawn on the main thread for every non-null list.
        lifecycleScope.launchOnMain {
            items?.let { decorateDates(it) }
        }

        val now = Date()
        // The list is sorted, so this is the first row with an earliest time after now, or the
        // latest row when none is ahead.
        val firstPostFromTodayOrLatest = items?.find { it.mTimes.min().after(now) } ?: items?.lastOrNull()
        val position = savedScrollPosition

        // Only when no scroll position was saved (negative) does the selection follow that row. A
        // saved position is left for the base class to restore.
        if (position < 0) {
            selectedIndex = if (firstPostFromTodayOrLatest != null) items!!.indexOf(firstPostFromTodayOrLatest) else -1
        }

        super.setItems(items)

        if (position < 0 && firstPostFromTodayOrLatest != null) {
            // Runs after super.setItems, so the list holds the rows that toAdapterPosition and the
            // scroll refer to.
            lifecycleScope.launchOnMain {
                calendar?.let { calendar ->
                    calendar.clearSelection()
                    calendar.setSelectedDate(toLocalDate(firstPostFromTodayOrLatest.mTimes.min()))
                    scrollToPosition(toAdapterPosition(selectedIndex), 0)
                }
            }
        }
    }

    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdPostScheduled" -> {
                refresh()
                if (isDisplayed())
                    Event("cmdShowFab", myPosts.button.schedulePost.key).postDelayed(0L)
            }
            "cmdFabPressed" -> bSchedule?.callOnClick()
            "cmdPostDeleted" -> (event.data as? ScheduledPost)?.let { post ->
                removeAll(matchesPost(post))
                decorateDates(items)
            }
            "cmdExecuteAction" -> {
                // Compares JSON strings, so an action applies only to the post whose options
                // dialog is open.
                if (event.secondaryPayload == selectedPost?.toJson()) {
                    val post = selectedPost ?: return
                    when (event.data as? Action) {
                        // The row itself is passed as clickedPost, so editing a past row fetches
                        // posts first.
                        Action.EDIT_POST -> cachedPost(post).edit(post, false)
                        Action.DUPLICATE_POST ->
                            (if (!post.posted && !post.isPast) cachedPost(post) else post).edit(post, true)
                        Action.POST_NOW -> post.postNow()
                        // Confirms on the full cached post so the dialog lists all of its times.
                        Action.DELETE_POST -> confirmDelete(cachedPost(post))
                        else -> { }
                    }
                }
            }
            else -> toolbarActivity?.handleEvent(event)
        }
    }

    fun onEmptyStateShown() {}

    override fun onResume() {
        super.onResume()

        // Only the first matching case runs. An empty list with a cache is relisted. A visible
        // empty state hides the FAB. Otherwise a displayed screen shows it.
        when {
            isEmpty() && Cache.cachedScheduledPosts != null -> updateItems()
            Cache.cachedScheduledPosts != null && llEmpty?.visibility == View.VISIBLE -> Event("cmdHideFab").postDelayed(0L)
            Cache.cachedScheduledPosts != null && isDisplayed() ->
                Event("cmdShowFab", myPosts.button.schedulePost.key).postDelayed(0L)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // When the calendar is gone, ?: return skips the put, and onScreenCreated falls back to
        // WEEKS.
        outState.putInt("CALENDAR_MODE", calendar?.calendarMode?.ordinal?:return)
    }

    /**
     * Data counts as expired when no posts or an empty list is cached. Otherwise it is expired
     * when the last update is earlier than now after applyMinimumDelay.
     */
    override fun isDataExpired(dataKey: String): Boolean {
        val posts = Cache.cachedScheduledPosts
        if (posts == null || posts.isEmpty()) return true

        val lastUpdate = getLastUpdate(dataKey)
        val now = Calendar.getInstance()
        ScheduledPost.applyMinimumDelay(now)
        return lastUpdate < now.timeInMillis
    }

    override fun setUpScrolling() {
        super.setUpScrolling()
        // Added after the base setup. The listener holds the fragment weakly.
        recycler.addOnScrollListener(CalendarScrollListener(this))
    }

    /**
     * Adds a DotSpan with dotCount dots to each day in days. decorateDates builds one of these for
     * each distinct count.
     */
    class EventDotDecorator(val days: List<CalendarDay>, val dotCount: Int, val dotColor: Int) :
        DayViewDecorator {
        override fun shouldDecorate(day: CalendarDay): Boolean = day in days

        override fun decorate(view: DayViewFacade) = view.addSpan(DotSpan(dotCount, color = dotColor))
    }

    /**
     * Disables every day after today, so future days can't be selected.
     */
    class FutureDecorator : DayViewDecorator {
        val today: CalendarDay = CalendarDay.today()

        override fun shouldDecorate(day: CalendarDay): Boolean = day.isAfter(today)

        override fun decorate(view: DayViewFacade) {
            view.setDaysDisabled(true)
        }
    }

    /**
     * Gives today a solid circle background tinted with the theme's primary colours. The drawable
     * is built once for each decorator.
     */
    class TodayDecorator(context: Context?) : DayViewDecorator {
        val today: CalendarDay = CalendarDay.today()

        val drawable = drawableCompat(R.drawable.solid_circle, context).apply {
            tintShape(primaryColor(context), primaryDarkColor(context), context)
        }

        override fun shouldDecorate(day: CalendarDay): Boolean = day == today

        override fun decorate(view: DayViewFacade) {
            view.setBackgroundDrawable(drawable)
        }
    }

    /**
     * Draws dotCount dots below the line, centred and 2.5 radii apart from centre to centre. With
     * 3 dots of radius r the offsets are -2.5r, 0 and +2.5r, at a height of bottom + r. The
     * paint's colour is restored after each dot.
     */
    class DotSpan(val dotCount: Int, val radius: Float = dp(2f), val color: Int) : LineBackgroundSpan {

        override fun drawBackground(
            canvas: Canvas, paint: Paint,
            left: Int, right: Int, top: Int, baseline: Int, bottom: Int,
            charSequence: CharSequence,
            start: Int, end: Int, lineNum: Int
        ) {
            val dots = dotCount

            repeat(dots) { idx ->

                val oldColor = paint.color
                paint.color = color
                canvas.drawCircle(((left + right) / 2).toFloat() - (((dots - 1) / 2F) - idx) * radius * 5 / 2, bottom + radius, radius, paint)
                paint.color = oldColor
            }
        }
    }

    /** Keeps the calendar selection on the day of the topmost visible post. */
    class CalendarScrollListener(
        schedule: Schedule,
    ) : RecyclerView.OnScrollListener() {

        /**
         * Held weakly. onScrolled does nothing once the fragment has been collected.
         */
        val schedule: WeakReference<Schedule> = WeakReference(schedule)

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

            schedule.get()?.let { schedule ->

            val firstCompletelyVisible = schedule.firstCompletelyVisiblePosition
            // Uses the first fully visible row, or else the first partly visible one, converted to
            // a data index. -1 is kept as it is.
            val position = if (firstCompletelyVisible > -1) schedule.toDataPosition(firstCompletelyVisible)
            else schedule.firstVisiblePosition.let { firstPosition ->
                if (firstPosition > -1) schedule.toDataPosition(firstPosition)
                else firstPosition
            }

            // Acts only on a new, in-range index, so a scroll within the same row changes nothing.
            if (position != schedule.selectedIndex && position > -1 && position < schedule.items.size) {

                schedule.calendar?.let { calendar ->

                    val selectedDate = calendar.selectedDates.firstOrNull()

                    val selectedDay = CalendarDay.from(toLocalDate(schedule.items[position].mTimes.min()))

                    // Selects the day only when it differs. setCurrentDate moves the shown week or
                    // month to it.
                    if (selectedDate != selectedDay) {

                        calendar.setSelectedDate(selectedDay)

                        calendar.setCurrentDate(selectedDay.date)
                    }

                    // Updated even when the day stays the same, so later scrolls within that day
                    // skip the calendar.
                    schedule.selectedIndex = position
                }
            }
            }
        }
    }
}
