/*
 * Runs a reaction game: bubbles are packed into a frame, one is highlighted after a random delay,
 * and the time until it is tapped is stored per bubble count as a best time. The seek bar sets how
 * many bubbles exist, and the container's child views and the bubbles list are removed by the same
 * index. BubbleClickListener reads selectedIndex and startTimeNanos, which startGame sets. The
 * pendingStart token lets only the latest start highlight a target.
 */
package com.dorderio.app.fragments.tour

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.SeekBar
import com.dorderio.app.Screen
import com.dorderio.app.utilities.usagePrefs
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.inflate
import com.dorderio.core.util.log
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.onLaidOutIf
import com.dorderio.core.util.toast
import com.dorderio.presentations.R
import kotlinx.android.synthetic.main.fragment_bubble_game.*
import org.jetbrains.anko.textColor
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.fragments.tour.CirclePacking
import com.dorderio.core.util.toolbarActivity
import com.dorderio.core.base.applyInsets
import com.dorderio.core.base.color
import com.dorderio.core.base.formatDecimal
import com.dorderio.core.base.formatInteger
import com.dorderio.core.base.formatString
import com.dorderio.core.base.resourceString
import com.dorderio.core.base.postDelayed
import com.dorderio.core.base.put as putPrefs
import java.util.Random
import kotlin.math.sqrt

class BubbleGame : ScreenFragment(), CirclePacking, SeekBar.OnSeekBarChangeListener {
    companion object {
        val random = Random()

        fun onTargetHit(game: BubbleGame) {
            // Elapsed microseconds: for example, 2,500,000,000 ns becomes 2,500,000 µs and then
            // 2.5 s below. The microsecond value is what gets stored and compared.
            val timeTaken = (System.nanoTime() - game.startTimeNanos) / 1000
            val bubbleCount = game.sbBubbles.progress
            val timeTakenSeconds = formatDecimal(timeTaken / 1_000_000.0)
            val key = "prefsKeyTimeForBubbles$bubbleCount"
            val preferences = usagePrefs()
            val currentBestTime = preferences.getLong(key, -1)

            // A missing record reads as -1. A first time is saved but logged with new_record
            // false, and an equal or slower time is shown but not stored.
            if (currentBestTime < 0) {
                // No previous record for this number of bubbles
                Analytics.logEvent("Bubble hit", mapOf(
                    "total" to bubbleCount.toString(),
                    "seconds" to timeTakenSeconds,
                    "new_record" to false.toString()
                ))

                game.toast(formatString(R.string.s_seconds, timeTakenSeconds))
                preferences.putPrefs(key, timeTaken)
                game.updateTimeLabel(bubbleCount, timeTakenSeconds)
            } else if (timeTaken < currentBestTime) {
                // Faster than the previous record
                Analytics.logEvent("Bubble hit", mapOf(
                    "total" to bubbleCount.toString(),
                    "seconds" to timeTakenSeconds,
                    "new_record" to true.toString()
                ))

                game.toast(
                    resourceString(R.string.new_record) + "\n" + formatString(R.string.s_seconds, timeTakenSeconds)
                )
                preferences.putPrefs(key, timeTaken)

                game.updateTimeLabel(bubbleCount, timeTakenSeconds, true)
            } else {
                game.toast(formatString(R.string.s_seconds, timeTakenSeconds))
                // -1 is white, which clears any orange new-record colour from the label.
                game.tvTime.textColor = -1
            }
        }
    }

    override val screen = Screen.BUBBLE_GAME

    val bubbles = mutableListOf<CirclePacking.Circle>()

    /**
     * Stays -1 while no target is lit, including the delay before a round's highlight, so every
     * tap then counts as a miss.
     */
    var selectedIndex = -1
    var startTimeNanos = 0L

    /**
     * Holds the most recently scheduled highlight; a delayed callback runs only while it is still
     * this exact lambda.
     */
    var pendingStart: (() -> Unit)? = null

    override fun getLayoutRes() = R.layout.fragment_bubble_game

    /**
     * Returns null when the container is not a FrameLayout. The size factor sqrt(1 + 4r) runs from
     * 1 to about 2.24: with r = 0.75 it is 2, and a portrait phone divides that by 8 to get 0.25.
     */
    fun addBubble() =
        (container as? FrameLayout)?.run {
            // Random relative size, scaled by orientation and screen type
            val pos = getRandomAdjacentCircle(
                sqrt(1 + 4 * random.nextDouble()) / (if (isLandscape && isTablet) 20 else if (!isLandscape && !isTablet) 8 else 14)
            )

            addView(
                inflate(R.layout.item_bubble, false).apply {
                    pos.applyTo(layoutParams as ViewGroup.MarginLayoutParams)

                    findViewById<View>(R.id.vSelector).layoutParams.apply {
                        width = (pos.size * CirclePacking.size).toInt()
                        height = width
                    }

                    setOnClickListener(BubbleClickListener(this@run, this, this@BubbleGame))
                }
            )
        }

    /**
     * Returns null on success, or the caught throwable after logging it. coerceAtMost keeps the
     * list index in range if the list is shorter than the child count.
     */
    fun removeBubble(i: Int) = try {
        container.removeViewAt(i)
        bubbles.removeAt(i.coerceAtMost(bubbles.lastIndex))
        null
    } catch (ex: Throwable) {
        log(6, ex)
        ex
    }

    /**
     * The default time comes from the stored microseconds for the current count. With none stored
     * it is null, which hides the time icon and seconds text and shows the help text.
     */
    fun updateTimeLabel(
        bubbleCount: Int = sbBubbles.progress,
        timeTakenSecondsFormatted: String? =
            usagePrefs().getLong("prefsKeyTimeForBubbles$bubbleCount", -1).takeIf { it >= 0 }?.let { formatDecimal(it / 1_000_000.0) },
        newBest: Boolean = false
    ) {
        tvTime.textColor = if (newBest) color(R.color.orange) else Color.WHITE
        tvTime.text = timeTakenSecondsFormatted
        ivTime.visibility = if (timeTakenSecondsFormatted != null) View.VISIBLE else View.GONE
        tvSeconds.text = if (timeTakenSecondsFormatted != null) formatString(R.string.s_seconds, "") else null
        tvHelp.visibility = if (timeTakenSecondsFormatted == null) View.VISIBLE else View.GONE
    }

    override fun onUserVisibilityChanged(visible: Boolean) {
        if (visible) startGame()
    }

    override fun onCreateView(bundle: Bundle?) {
        bClose.setOnClickListener {
            pager?.selectPage(0)
            toolbarActivity(this@BubbleGame)?.showTabs(true)
        }

        container.applyInsets()
        // Clears views and circles together, then adds one bubble per seek bar step once the
        // container is laid out.
        container.removeAllViews()
        bubbles.clear()
        container.onLaidOut(this) {
            val n = sbBubbles.progress
            repeat(n) {
                addBubble()
            }
        }

        sbBubbles.setOnSeekBarChangeListener(this)
        updateTimeLabel()
    }

    override fun circles() = bubbles

    /**
     * Only the labels follow the drag; bubbles are added or removed when the touch ends.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        tvBubbles.text = formatInteger(progress)
        updateTimeLabel()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        // Works from the end: with 7 children and progress 5, it removes index 6 and then index 5.
        while ((container as FrameLayout).childCount < seekBar.progress) addBubble()
        while ((container as FrameLayout).childCount > seekBar.progress) removeBubble((container as FrameLayout).childCount - 1)
        startGame()
    }

    fun startGame() {
        if (selectedIndex > -1) {
            (container as? FrameLayout)?.let {
                it.getChildAt(selectedIndex)?.findViewById<View>(R.id.vOverlay)?.animate()?.alpha(0f)
            }

            selectedIndex = -1
            startTimeNanos = 0L
        }

        // A progress of 0 returns from startGame at once, so the retry below only runs when
        // bubbles are expected but none exist yet.
        if ((sbBubbles.progress > 0).also { canStart ->
                if (!canStart) return
            } && (container as FrameLayout).childCount > 0) {
            val nextTarget = random.nextInt((container as FrameLayout).childCount)
            // Highlights the next target and starts the timer
            val init = {
                selectedIndex = nextTarget
                (container as? FrameLayout)?.let {
                    it.getChildAt(nextTarget)?.findViewById<View>(R.id.vOverlay)?.alpha = 1f
                }
                startTimeNanos = System.nanoTime()
            }

            pendingStart = init

            // nextInt(3000) gives 0 to 2999, so the highlight waits 2000 to 4999 ms.
            postDelayed(random.nextInt(3000) + 2000L) {
                // Only if no newer start has replaced this one
                if (pendingStart == init)
                    init()
            }
        } else
            container.onLaidOutIf(this, { it.childCount > 0 }) { // Retry once the container has bubbles
                startGame()
            }
    }
}
