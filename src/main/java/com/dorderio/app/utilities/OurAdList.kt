/*
 * Defines a list contract that mixes ad rows into a recycler's items, with shared default logic
 * and a view holder for those rows. setItemsWithAds splices ads into each incoming batch, either
 * every adInterval+1 positions or once at adOffset. nextAd supplies those ads round-robin from the
 * cached saved searches and advances the list's adIndex between calls and batches. handleEvent
 * removes ad rows on a pro-unlock command and forwards an AI-text command meant for this list.
 * AdViewHolder fills in an ad's title, button label, badge and image, and passes CTA taps to
 * AdClickHandler.
 */
package com.dorderio.app.utilities

import com.dorderio.core.util.onLaidOut
import com.dorderio.app.network.NetworkErrors
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.Dorderio
import com.dorderio.app.activity.main.MainEventListener
import com.dorderio.app.model.Ad
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.placeholderAndError
import com.dorderio.core.util.resizeForRecyclerWithDefaults
import com.dorderio.core.util.toJson
import com.dorderio.presentations.R
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.textResource
import org.json.JSONException
import java.util.concurrent.CancellationException

interface OurAdList<T : Any> : com.dorderio.core.base.recycler.Recycler<T>, MainEventListener {
    val adOffset: Int
    val adInterval: Int
    /**
     * Holds the index of the last saved search used, so round-robin ad selection continues across
     * batches.
     */
    var adIndex: Int
    val isAdsActive: Boolean
    val isAdsEnabled: Boolean

    /**
     * Wraps an ad as a list item for the given position; nextAd returns this item to be spliced
     * in.
     */
    fun insertAd(position: Int, ad: Ad): T

    fun getAd(item: T): Ad?

    fun findAd(item: T): Ad?

    fun clearAds()

    /** The list was asked for AI text (event cmdAiTextRequested carrying this list's hash). */
    fun onAiTextRequested() {}

    /**
     * handleEvent uses this to pick which rows to remove on pro unlock.
     */
    fun isAdPosition(position: Int): Boolean

    /**
     * A result of -1 marks an item that is not found; containsItem and setItemsWithAds rely on
     * that value.
     */
    fun indexOfItem(item: T): Int

    @Throws(JSONException::class)
    override fun onEventMainThread(event: Event)

    /**
     * Default methods for our list with ads to satisfy [Recycler] and [MainEventListener] implementations.
     */
    object OurAdListDefaults {

        // Advances adIndex before reading and wraps to 0 past the end, so with three saved
        // searches and adIndex 2 the call uses index 0. Returns null, leaving adIndex as it was,
        // when the cache is null or empty.
        fun <T : Any> nextAd(recycler: OurAdList<T>, position: Int): T? {
            Cache.savedSearches?.takeIf { it.isNotEmpty() }?.let {
                recycler.adIndex++

                if (recycler.adIndex >= it.size)
                    recycler.adIndex = 0

                return recycler.insertAd(position, it[recycler.adIndex])
            }

            return null
        }

        fun <T : Any> containsItem(recycler: OurAdList<T>, item: T) =
                recycler.indexOfItem(item) != -1

        // Request code 100 keeps the ads; any other code clears them and reports false.
        fun <T : Any> onAdResult(recycler: OurAdList<T>, requestCode: Int) =
                if (requestCode == 100) {
                    true
                } else {
                    recycler.clearAds()
                    false
                }

        fun <T : Any> handleEvent(recycler: OurAdList<T>, event: Event) {
            if (event.command == "cmdNotifyProUnlocked") {
                // A pro user loses every ad row; otherwise only ads of type upgrade are removed.
                val removeAllAds = isProUser()

                // Walk from the end so that removing an ad doesn't shift the positions still to be removed
                val adPositions = (0 until recycler.items.size).reversed().filter { position ->
                    recycler.isAdPosition(position) &&
                            (removeAllAds || recycler.findAd(recycler.items[position])?.type == "upgrade")
                }

                for (position in adPositions)
                    recycler.remove(position)

                // Refreshes once, after all removals.
                recycler.refresh()
            } else if(event.command == "cmdAiTextRequested") {
                // The command targets a single list by hash code, so other lists ignore it.
                if(event.value == recycler.hashCode()) {
                    recycler.onAiTextRequested()
                }
            }
        }

        // Returns the batch unchanged when it is empty, when ads are disabled, when the list is
        // detached, or when anything other than cancellation throws.
        fun <T : Any> setItemsWithAds(recycler: OurAdList<T>, items: Collection<T>, fromSetItems: Boolean): Collection<T> {
            if (items.isEmpty() || !recycler.isAdsEnabled || recycler.isDetached)
                return items

            return try {
                val itemsAndAds = items.toMutableList()

                // A fresh set starts from scratch; an appended batch is anchored to the last
                // existing item that indexOfItem can find.
                val lastItem = if (fromSetItems)
                    null
                else
                    recycler.items.findLast { recycler.indexOfItem(it) > -1 }

                val interval = recycler.adInterval

                // With no interval, an appended batch gets no ad and only a fresh set gets one ad
                // at adOffset.
                if (lastItem == null || interval > 0) {
                    val offset = recycler.adOffset

                    if (interval > 0) {
                        val headerCount: Int
                        var dataPosition: Int

                        if (lastItem != null) {
                            // Positions in the new batch are counted after all existing rows, so
                            // subtracting this maps list positions to batch positions.
                            headerCount = recycler.items.size // Header and item ads — net based on what we've already added

                            // With lastItem at index 4 and interval 5, dataPosition is 10. With 8
                            // existing rows, the ad lands at batch slot 2.
                            dataPosition = recycler.indexOfItem(lastItem) + interval + 1 // + 1 since the list passed in will start from 0
                        } else {
                            headerCount = 0
                            dataPosition = offset
                        }

                        // If the computed position falls within the existing rows, insertion
                        // starts at the batch's first slot.
                        var index = if (dataPosition - headerCount >= 0) dataPosition else headerCount

                        // The bound grows as ads go in and allows an insert at the very end. A
                        // fresh set with offset 2, interval 3 and 5 items inserts at 2 (size 6),
                        // then at 6 (size 7), then stops at 10.
                        while (index <= itemsAndAds.size + headerCount) {
                            nextAd(recycler, index)?.let { insertAd ->
                                itemsAndAds.add(index - headerCount, insertAd) // "- headerCount" so that this part of the range starts at 0
                            }

                            // Stepping by interval+1 leaves interval items between ads; a null
                            // from nextAd simply skips that slot.
                            index += interval + 1
                        }
                    } else if (offset <= itemsAndAds.size) {
                        nextAd(recycler, offset)?.let { insertAd ->
                            itemsAndAds.add(offset, insertAd)
                        }
                    }
                }

                itemsAndAds
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                // The log carries the batch as JSON, truncated, and the original items are
                // returned without ads.
                val ex = Exception(NetworkErrors.truncateForLog("Our ads failed (fromSetItems ${fromSetItems}) for ${items.toJson()}"), t)
                Logger2.logException(ex)
                items
            }
        }
    }

    /**
     * View holder for our ad items.
     */
    class AdViewHolder<T : Any>(
            recycler: OurAdList<T>,
            v: View
    ) : com.dorderio.core.base.recycler.RecyclerViewHolder<T>(recycler, v) {

        /**
         * Set in bind and read by the click listener, so a tap acts on the ad last bound to this
         * holder.
         */
        var ad: Ad? = null
        val ctaTextView: TextView = v.findViewById(R.id.bCta)
        val textView: TextView = v.findViewById(R.id.tvTitle)
        val tvIncluded: TextView? = v.findViewById<View>(R.id.tvIncluded) as? TextView
        val imageView: ImageView = v.findViewById(R.id.ivImage)

        init {
            ctaTextView.setOnClickListener {
                ad?.let { clickedAd ->
                    recycler?.lifecycleScope?.launchOnMain {
                        AdClickHandler(clickedAd.app, this@AdViewHolder, clickedAd.url, clickedAd).handleClick()
                    }
                }
            }
        }

        @Suppress("UNCHECKED_CAST")
        override fun bind(position: Int, item: T) {
            // Rows whose item yields no ad are left as the holder last showed them.
            val ad = (recycler as? OurAdList<T>)?.getAd(item) ?: return
            this.ad = ad

            val app = ad.app

            ctaTextView.run {
                // Custom button text is shown as given; without it the default label is shown
                // upper-cased.
                ad.buttonText?.let {
                    isAllCaps = false
                    text = it
                } ?: run {
                    isAllCaps = true

                    if (app != null) {
                        // Offer to open the app instead of getting it once it is known to be installed
                        recycler?.lifecycleScope?.launchOnMain {
                            if (position != dataPosition)
                                return@launchOnMain

                            val list = recycler
                            if (list == null || list.isDetached)
                                return@launchOnMain

                            val installed = recycler?.hostActivity?.let { app.isAppInstalled(it) } == true
                            ctaTextView.textResource = if (installed) R.string.open else R.string.get_the_app
                        }
                    } else {
                        setText(R.string.get_the_app)
                    }
                }
            }

            textView.text = ad.title

            tvIncluded?.apply {
                // Since && binds tighter than ||, the badge case applies to an available app other
                // than WE_BRAND, or to any ai_write ad. COMMUNICATOR_AI also needs the launch
                // pricing flag ai_in_pro_plus along with plus or company access. Other apps need
                // only that access.
                visibility = if (app?.isAvailable() == true && app != App.WE_BRAND || ad.type == "ai_write") {
                    if (app == App.COMMUNICATOR_AI) {
                        val pricing = Dorderio.launchData?.optJSONObject("pricing")
                        if (pricing != null && pricing.optBoolean("ai_in_pro_plus") && hasPlusOrCompanyAccess())
                            View.VISIBLE
                        else
                            View.GONE
                    } else if (!hasPlusOrCompanyAccess())
                        View.GONE
                    else
                        View.VISIBLE
                } else
                    View.GONE
            }

            ad.url?.let { url ->
                recycler?.onLaidOut {
                    // The image is loaded after layout, and only if the holder still shows the
                    // same position.
                    if (position == dataPosition) {
                        recycler?.loadImage(
                            url,
                            imageView,
                            null,
                            { it.placeholderAndError(R.drawable.header).resizeForRecyclerWithDefaults(this) },
                            null
                        )
                    }
                }
            } ?: run {
                // Without a URL, the image request for this view is cancelled and a bundled header
                // is shown, with a separate drawable for dorderio ads.
                val isDorderio = ad.type == "dorderio"
                recycler?.cancelImage(imageView)
                imageView.imageResource = if (isDorderio) R.drawable.header_dorderio else R.drawable.header
            }
        }
    }
}

/** Runs [block] on this list once its recycler view is laid out. */
private fun <T : Any> com.dorderio.core.base.recycler.Recycler<T>.onLaidOut(block: com.dorderio.core.base.recycler.Recycler<T>.() -> Unit) {
    recyclerView.onLaidOut { block() }
}
