/*
 * Lets the user choose which social targets a scheduled post goes to, listing them and handing the
 * chosen set back as JSON when the screen finishes. The selection is seeded from saved state or
 * the launching intent before super.onCreate runs, saved on rotation, and written into the result
 * in finish. Row clicks toggle membership, and an event announcing added or updated targets both
 * selects them and puts them in the list. setItems and that event handler show or hide the list
 * and its two headers depending on whether the list has items.
 */
package com.dorderio.app.activity.main

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.model.ScheduledPost
import com.dorderio.app.model.SocialTarget
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.applyColor
import com.dorderio.app.utilities.socialTargets as getAllSocialTargets
import com.dorderio.app.utilities.test.socialAccounts
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.base.getDrawable
import com.dorderio.core.base.getIconInactiveColor
import com.dorderio.core.base.getViewColor
import com.dorderio.core.util.KeyedTransformation
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.getExtra
import com.dorderio.core.util.getExtraFromIntent
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.placeholderAndError
import com.dorderio.core.util.putJson
import com.dorderio.core.util.showDialog
import com.dorderio.core.util.toJson
import com.dorderio.core.view.TextView
import com.dorderio.presentations.R
import com.google.gson.reflect.TypeToken

class SocialTargetPickerActivity : RecyclerActivity<SocialTarget>() {
    companion object {
        /**
         * Key for the selection in the launching intent, the saved state and the result intent,
         * always carried as JSON.
         */
        const val INTENT_KEY_TARGETS = "TARGETS"
    }

    /**
     * Post read from the "item" extra; when it is null, getCache lists only the known targets.
     */
    private var item: ScheduledPost? = null
    /**
     * Kept as a set, so adding a target that is already present leaves it unchanged under
     * SocialTarget equality.
     */
    private val selectedTargets = mutableSetOf<SocialTarget>()

    override val layoutRes get() = R.layout.activity_social_target_picker

    // Targets of the post plus all known targets, limited to networks that qualify
    override fun getCache(): List<SocialTarget> =
        (item?.targets ?: mutableSetOf()).plus(getAllSocialTargets()).toList().filter { it.app.isSchedulable }

    /**
     * A row is highlighted exactly when its target is in the selection.
     */
    override fun isPositionHighlighted(position: Int) = selectedTargets.contains(items[position])

    override fun onCreateFromBundle(bundle: Bundle?) {
        super.onCreateFromBundle(bundle)

        socialAccounts.socialAccountList.set(recyclerView)
    }

    override fun onCreate(bundle: Bundle?) {
        item = intent.extras?.getExtra("item", object : TypeToken<ScheduledPost>() {})

        // Saved state wins over the intent, so after rotation the user's edits survive instead of
        // the initial selection coming back; with neither present the selection starts empty.
        selectedTargets += (bundle?.getExtra(INTENT_KEY_TARGETS, object : TypeToken<Set<SocialTarget>>() {})
            ?: intent.getExtraFromIntent(INTENT_KEY_TARGETS, object : TypeToken<Collection<SocialTarget>>() {})
            ?: emptySet())

        // item and selectedTargets are filled before this call, so any base-class setup that reads
        // them already sees their values.
        super.onCreate(bundle)

        setTitle(R.string.social_accounts)

        // Only on first creation; a recreated activity does not show the network picker again.
        if (bundle == null) {
            showScreen(Screen.NETWORK_PICKER, R.id.container)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putJson(INTENT_KEY_TARGETS, selectedTargets, object : TypeToken<Set<SocialTarget>>() {})
    }

    override fun createViewHolder(viewType: Int, v: View) = ViewHolder(v)

    override fun getItemLayoutId(viewType: Int) = R.layout.item_social_page_full

    override fun onItemClick(position: Int, v: View) {
        val target = items[position]

        // remove returns true when the target was selected, so that path just deselects. Otherwise
        // it is added, except LinkedIn pages, which get an alert and an analytics event and stay
        // unselected.
        if (!selectedTargets.remove(target)) {
            // LinkedIn company pages can't be selected
            if (target.app == App.LINKEDIN && target.isPage) {
                alertCompat(R.string.since_march_2019_linkedin_does_not_allow_third_parties_etc, R.string.sorry) {
                    positiveButton(android.R.string.ok) {}

                    Analytics.logEvent("LinkedIn company page blocked", true, true)
                }.showDialog()
            }
            else {
                selectedTargets += target
            }
        }

        // Redraws the row in every case, including the blocked one, so its tick matches the set.
        notifyItemChanged(position)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Hands the result on as an event posted with no delay, for whichever listener handles
        // this command.
        Event("cmdSchedulerOnActivityResult", value = requestCode, payload = resultCode, secondaryPayload = data).postDelayed(0L)
    }

    override fun finish() {
        setResult(Activity.RESULT_OK, Intent().apply {
            // The result code is always RESULT_OK and carries the current set, even when nothing
            // changed.
            putExtra(INTENT_KEY_TARGETS, toJson(object : TypeToken<Set<SocialTarget>>() {}, selectedTargets))
        })

        super.finish()
    }

    @Suppress("UNUSED", "UNCHECKED_CAST")
    override fun onEventMainThread(event: Event) {
        if (event.command == "cmdSocialTargetsAddedOrUpdated") {
            // payload holds newly added targets and secondaryPayload holds updated ones; both are
            // selected.
            val added = event.payload as List<SocialTarget>
            val changed = event.secondaryPayload as List<SocialTarget>

            selectedTargets += added
            selectedTargets += changed

            for (target in changed)
                // Each updated target replaces the row equal to it in place.
                updateItem(target) { it == target }

            // This path does not go through setItems, so the headers and list hidden for an empty
            // list are shown here before the first items arrive.
            if (isEmpty() && added.isNotEmpty()) {
                findViewById<TextView>(R.id.tvSelectedAccounts).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvMoreOptions).visibility = View.VISIBLE
                recyclerView.visibility = View.VISIBLE
            }

            addItems(added)

            recyclerView.requestLayout()
        }
    }

    override val refreshesFromNetwork: Boolean get() = false

    override fun isRefreshable(): Boolean = false

    override val isPaginated: Boolean get() = false

    override fun refreshFromNetwork() = Unit

    override fun setItems(data: Collection<SocialTarget>?) {
        super.setItems(data)

        // Visibility changes run in a coroutine on the main thread, tied to the activity
        // lifecycle.
        lifecycleScope.launchOnMain {
            if (isEmpty()) {
                findViewById<TextView>(R.id.tvSelectedAccounts).visibility = View.GONE
                findViewById<TextView>(R.id.tvMoreOptions).visibility = View.GONE
                recyclerView.visibility = View.GONE
            }
            else {
                findViewById<TextView>(R.id.tvSelectedAccounts).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvMoreOptions).visibility = View.VISIBLE
                recyclerView.visibility = View.VISIBLE
            }

            recyclerView.requestLayout()
        }
    }

    /**
     * Binds one target row: selection tick, avatar or reminder icon, name, and a network badge
     * with label.
     */
    inner class ViewHolder(v: View) : RecyclerActivity<SocialTarget>.RecyclerItemViewHolder(v) {
        private val selectedIcon: ImageView = v.findViewById(R.id.ivSelected)
        private val imageView: ImageView = v.findViewById(R.id.ivImage)
        private val ivNetwork: ImageView = v.findViewById(R.id.ivNetwork)
        private val networkText: android.widget.TextView = v.findViewById(R.id.tvNetwork)
        private val nameText: android.widget.TextView = v.findViewById(R.id.tvName)

        override fun bind(position: Int, item: SocialTarget) {
            val activity = this@SocialTargetPickerActivity

            selectedIcon.visibility = if (activity.selectedTargets.contains(item)) View.VISIBLE else View.GONE

            // A target that can neither publish nor share is shown as reminders with a tinted bell
            // icon instead of an avatar.
            if (!item.app.canPublish && !item.app.canShare) {
                imageView.apply {
                    // Cancels any image load still pending for this recycled view so it cannot
                    // overwrite the bell icon.
                    activity.cancelImage(this)
                    setImageDrawable(Logger2.tinted(getDrawable(R.drawable.ic_notifications_24dp, activity), activity.getIconInactiveColor()))
                }
                nameText.setText(R.string.reminders)
            } else {
                loadImage(item.picture, imageView, modification = {
                    it.fit().centerCrop().transform(KeyedTransformation("network")).placeholderAndError(R.drawable.avatar_placeholder_circle)
                })
                nameText.text = item.name
            }

            ivNetwork.setImageResource(item.app.iconRes)
            // Facebook gets a solid circle and other networks a stroked one, each then tinted with
            // the network's colour.
            ivNetwork.setBackgroundResource(if (item.app == App.FACEBOOK) R.drawable.solid_circle_black else R.drawable.solid_circle_black_stroke)
            ivNetwork.background.applyColor(getViewColor(item.app.color, itemView), 0, itemView.context, true)

            // Facebook pages get their own label; every other target shows the network's display
            // name.
            if (item.app == App.FACEBOOK && item.isPage)
                networkText.setText(R.string.facebook_page)
            else
                networkText.text = item.app.displayName
        }
    }
}
