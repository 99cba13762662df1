/*
 * Builds the format step of a paged setup dialog. onActivityCreated seeds configuredFormats from a
 * bundled JSON asset, chosen by the user's earlier setup answers. fillPager then reconciles that
 * list with the formats repository, splits it into pages and hands each page fragment its slice as
 * JSON. If the repository is empty, refreshFromNetwork fetches formats first and rebuilds the
 * pager on success. The Done button starts an event round trip with the pages: each page reports
 * its enabled-format count, each commits if any are enabled, and only the last reply moves the
 * dialog on. The event handler changes the round-trip counters under formatsMutex.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.DialogScreen
import com.dorderio.app.R
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.FormatConfig
import com.dorderio.app.model.UserType
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.getUserPreferences
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.utilities.showContactErrorDialog
import com.dorderio.app.utilities.userNeedsToGoOnline
import com.dorderio.core.base.PagerScreen
import com.dorderio.core.base.putBoolean
import com.dorderio.core.base.readString
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.util.ensureArguments
import com.dorderio.core.util.fromJsonOrNull
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.putJson
import com.dorderio.core.util.readStream
import com.dorderio.core.util.report
import com.dorderio.core.util.toUpperCaseUS
import com.dorderio.core.view.Button
import com.dorderio.core.view.ImageView
import com.google.gson.reflect.TypeToken
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class SetupFormats : AccountSetupFragment() {
    class FormatsTypeToken : TypeToken<List<FormatConfig>>()
    class FormatsListTypeToken : TypeToken<List<FormatConfig>>()

    /**
     * Replies still expected from pages in the current round; set to screens.size before each
     * count or commit round and decremented once per reply.
     */
    private var pendingRequests = 0

    /**
     * Sum of the enabled-format counts that pages report in the count round; zero means nothing is
     * enabled, and the commit round is skipped.
     */
    private var pendingFormatCount = 0

    /**
     * Set by the Done click; while it is false, the event handler ignores page replies, so they
     * cannot move the dialog.
     */
    private var awaitingCommit = false

    private val formatsRepository = Dorderio.formatsRepository

    /**
     * Application-wide scope, used in onDismiss so the preference write is not launched in this
     * fragment's lifecycleScope.
     */
    private val scope = Dorderio.Companion.appScope

    /**
     * Serializes counter updates in onEventMainThread, whose bodies run on the default dispatcher
     * and can overlap.
     */
    private val formatsMutex = Mutex()

    override val dialogScreen = DialogScreen.SETUP_FORMATS

    override val screenType = 2

    /**
     * Formats offered in setup: seeded in onActivityCreated, reconciled with the repository in
     * fillPager, and sliced into pages.
     */
    private val configuredFormats = ArrayList<FormatConfig>()

    private val pages = ArrayList<ArrayList<FormatConfig>>()

    /**
     * Hides the refresh button while loading and shows it again only when the user must go online;
     * after a failed fetch the loader hides, the button stays gone and the pager is not rebuilt.
     */
    fun refreshFromNetwork() {
        setLoadingVisibility(View.VISIBLE)
        requireView().findViewById<View>(R.id.bRefresh).visibility = View.GONE

        lifecycleScope.launch {
            if (userNeedsToGoOnline(activity)) {
                view?.findViewById<View>(R.id.bRefresh)?.visibility = View.VISIBLE
                setLoadingVisibility(View.GONE)
            } else {
                val success = formatsRepository.fetchFormats().success

                setLoadingVisibility(View.GONE)

                if (success)
                    refreshPager()
            }
        }
    }

    override val layoutId get() = com.dorderio.presentations.R.layout.dialog_setup_formats

    override fun fillPager() {
        val formatsRepository = formatsRepository

        // With no formats known yet, paging waits for a network fetch, and refreshPager runs only
        // if that fetch succeeds.
        if (formatsRepository.getFlattenedFormats().isEmpty()) {
            refreshFromNetwork()
            return
        }

        setLoadingVisibility(View.GONE)

        view?.findViewById<View>(R.id.bRefresh)?.visibility = View.GONE

        val formatIds = formatsRepository.getFlattenedFormats().asSequence().map { it.id }.toList()

        // Drops seeded formats the repository doesn't know, unless an id in their pull list is
        // known; for example, a config whose own id is absent but whose pull is [7] survives when
        // format 7 exists.
        configuredFormats.removeAll {
            formatIds.contains(it.id).not() &&
            (it.pull == null || it.pull.intersect(formatIds).isEmpty())
        }

        // Top-level repository formats covered neither by a configured id nor by any configured
        // pull list get a default FormatConfig, so each one appears on some page.
        val missingFormats =
            formatsRepository
                .formats
                .asSequence()
                .filter {
                    configuredFormats.any { f ->
                        it.id == f.id || f.pull?.contains(it.id) == true
                    }.not()
                }

        for (format in missingFormats) {
            configuredFormats += FormatConfig(
                id = format.id
            )
        }

        // Split the configured formats into pages, spreading the remainder over the last pages
        pages.clear()
        // With Int.MAX_VALUE as the divisor, 5 formats give remainingFormats 5, additionalPages 0
        // and remainingPages 1; the loop below is skipped because 1 != 0, so all five go on one
        // page, and an empty list yields no pages.
        var remainingFormats = configuredFormats.size % Int.MAX_VALUE
        val additionalPages = configuredFormats.size / Int.MAX_VALUE
        val remainingPages =
            if (remainingFormats > additionalPages)
                additionalPages + 1
            else
                additionalPages
        val remainingFormatsPerPage = ArrayList<Int>().apply { repeat(remainingPages) { add(Int.MAX_VALUE) } }
        var page = remainingPages - 1

        if (remainingPages == additionalPages) {
            while (remainingFormats > 0 && page >= 0) {
                remainingFormatsPerPage[page]++
                remainingFormats--
                page--
            }
        }

        // Starts a new page once the last page reaches its limit in remainingFormatsPerPage,
        // indexed by the page count minus one.
        configuredFormats.forEach { format ->
            if (pages.isEmpty() || pages.last().size >= remainingFormatsPerPage[pages.size - 1])
                pages += arrayListOf<FormatConfig>()
            pages.last() += format
        }

        // Adds one pager screen per slice; onPageCreated later looks up the slice by the same
        // position.
        repeat(pages.size) {
            addPage(Screen.FORMAT_SETUP_PAGE)
        }
    }

    override val isPaged get() = true

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        configuredFormats.clear()

        // The asset maps setup answers, plus the key pdf, to JSON strings of FormatConfig lists.
        val formatConfiguration =
            JSONObject(requireActivity().assets.open("format_configuration.json").readStream())
        val formatsTypeToken = FormatsTypeToken()

        var cause: Throwable? =
            try {
                // A missing answer, an unknown user type or an absent JSON key throws here and is
                // captured as cause rather than crashing.
                when (UserType.valueOf(Cache.setupAnswers!!["dorderio_general_use"]!!.last().toUpperCaseUS())) {
                    UserType.PERSONAL -> {
                        Cache.setupAnswers!!["dorderio_specific_use"]!!.filter {
                            formatConfiguration.has(it)
                        }.forEach { specificUse ->
                            val specificUseFormats =
                                formatConfiguration
                                    .getString(specificUse)
                                    .fromJsonOrNull<List<FormatConfig>>(formatsTypeToken, "")

                            // When two specific uses list the same id, one entry is kept with the
                            // larger scale; for example, scales 2 and 3 leave 3.
                            specificUseFormats?.forEach {
                                val existingFormat = configuredFormats.firstOrNull { f -> f.id == it.id }

                                if (existingFormat != null) {
                                    if (it.scale > existingFormat.scale)
                                        existingFormat.scale = it.scale
                                } else {
                                    configuredFormats += it
                                }
                            }
                        }
                    }
                    // Non-personal users get the single list keyed by their last company_status
                    // answer; a list that parses to null adds nothing.
                    UserType.CLIENTS -> {
                        configuredFormats +=
                            formatConfiguration
                                .getString(Cache.setupAnswers!!["company_status"]!!.last())
                                .fromJsonOrNull<List<FormatConfig>>(formatsTypeToken, "")
                                ?: emptyList()
                    }
                    else -> {
                        configuredFormats +=
                            formatConfiguration
                                .getString(Cache.setupAnswers!!["company_status"]!!.last())
                                .fromJsonOrNull<List<FormatConfig>>(formatsTypeToken, "")
                                ?: emptyList()
                    }
                }

                null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                e
            }

        // In the pdf flavor, a failed lookup falls back to the pdf list; otherwise the error is
        // wrapped with the stored prefsKeyDetails text as its message.
        if (cause != null) {
            cause =
                if (isPdfFlavor()) {
                    try {
                        configuredFormats +=
                            formatConfiguration
                                .getString("pdf")
                                .fromJsonOrNull<List<FormatConfig>>(formatsTypeToken, "")
                                ?: emptyList()

                        null
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                        e
                    }
                } else {
                    IllegalStateException(getUserPreferences().readString("prefsKeyDetails"), cause)
                }

            // The error is reported and shown only when no fallback succeeded.
            if (cause != null) {
                cause.report()
                activity?.showContactErrorDialog(t = cause)
            }
        }

        // super runs before the redirect, so on the error path the fragment still finishes setup
        // before returning to the user type screen.
        super.onActivityCreated(savedInstanceState)

        if (cause != null)
            showScreen(DialogScreen.SETUP_USER_TYPE, false)
    }

    /**
     * Two-phase handshake with the pages: count replies first, then, only if some format is
     * enabled, commit replies, each counted down from the page count.
     */
    fun onEventMainThread(event: Event) {
        lifecycleScope.launch(defaultDispatcher) {
            if (event.key == "cmdProvideEnabledFormatsCount" && awaitingCommit) {
                formatsMutex.withLock {
                    // Decrement and sum under the lock so concurrent replies each count once; for
                    // example, three pages replying 0, 2 and 0 end with pendingRequests 0 and
                    // pendingFormatCount 2, which starts the commit round.
                    val remainingRequests = --pendingRequests
                    pendingFormatCount += event.value

                    if (remainingRequests == 0) {
                        if (pendingFormatCount > 0) {
                            // Rearms the counter before posting, so commit replies are counted
                            // down from the full page count.
                            pendingRequests = screens.size

                            withContext(mainDispatcher) {
                                Event("cmdCommitFormatConfiguration").postDelayed(0L)
                            }
                        } else {
                            // When nothing is enabled, no commit is requested; the loader is
                            // cleared and the flow ends before moving on.
                            withContext(mainDispatcher) {
                                setLoadingVisibility(View.GONE)
                                awaitingCommit = false
                                showScreen(DialogScreen.SETUP_APP_THEME, false)
                            }
                        }
                    }
                }
            } else if (event.key == "cmdCommittedFormatConfiguration" && awaitingCommit) {
                formatsMutex.withLock {
                    if (--pendingRequests == 0) {
                        // Maps each flattened format id to its enabled state as the text true or
                        // false for the analytics event.
                        val formatsSelected = mapOf(
                            *formatsRepository.getFlattenedFormats().asSequence().map { it.id to it.isEnabled().toString() }.toList().toTypedArray()
                        )

                        withContext(mainDispatcher) {
                            Event("cmdNotifyFormatsChanged").postDelayed(0L)
                            Analytics.logEvent("setup_formats", formatsSelected)
                            showScreen(DialogScreen.SETUP_APP_THEME, false)
                        }
                    }
                }
            }
        }
    }

    /**
     * bPrevious is hidden on the first page and bNext on the last; their listeners below step
     * currentPage by one.
     */
    override fun onPageSelected(position: Int) {
        onPageChanged(position)

        view?.findViewById<ImageView>(R.id.bPrevious)?.visibility =
            if (position > 0)
                View.VISIBLE
            else
                View.GONE

        view?.findViewById<ImageView>(R.id.bNext)?.visibility =
            if (position < count - 1)
                View.VISIBLE
            else
                View.GONE
    }

    /**
     * Each page fragment receives its slice under item; position must match the pages built in
     * fillPager.
     */
    override fun onPageCreated(position: Int, item: PagerScreen?, fragment: ScreenFragment) {
        fragment.ensureArguments().putJson(
            "item",
            pages[position],
            FormatsListTypeToken()
        )
    }

    /**
     * The flag write runs in the app scope on the io dispatcher and only when the repository holds
     * formats; runSetup is called without waiting for it.
     */
    override fun onDismiss() {
        scope.launch(ioDispatcher) {
            if (formatsRepository.getFlattenedFormats().isNotEmpty())
                getUserPreferences().putBoolean("prefsKeyHasSetUpFormats", true)
        }

        runSetup()
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        requireView().findViewById<View>(R.id.bRefresh).setOnClickListener { refreshFromNetwork() }
        requireView().findViewById<ImageView>(R.id.bPrevious).setOnClickListener { onPageSelected(currentPage - 1) }
        requireView().findViewById<ImageView>(R.id.bNext).setOnClickListener { onPageSelected(currentPage + 1) }
        requireView().findViewById<Button>(R.id.bBack).setOnClickListener { showScreen(DialogScreen.SETUP_USER_TYPE, false) }
        // Starts the count round: each page is expected to answer cmdRequestEnabledFormatsCount,
        // so the counter starts at screens.size and the sum at zero.
        requireView().findViewById<Button>(R.id.bDone).setOnClickListener {
            awaitingCommit = true
            setLoadingVisibility(View.VISIBLE)
            pendingRequests = screens.size
            pendingFormatCount = 0
            Event("cmdRequestEnabledFormatsCount").postDelayed(0L)
        }
    }
}
