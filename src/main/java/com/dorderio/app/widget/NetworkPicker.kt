/*
 * Lists the social networks a user can connect for scheduled posting and opens a sign-in dialog
 * when one is tapped. loadItems supplies the filtered networks, NetworkViewHolder binds each row,
 * and onItemClick either prompts an upgrade or shows an add-network dialog whose button starts
 * that network's auth. Auth results come back through onActivityResult, either directly or relayed
 * as an event, and are forwarded to callbackManager. onTargetsUpdated then announces the new
 * targets and dismisses the dialog, which is kept in the shared dialog field that setProgress also
 * uses.
 */
package com.dorderio.app.widget

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.isProUser
import com.dorderio.app.utilities.isSchedulerUnlocked
import com.dorderio.app.utilities.promptUpgrade
import com.dorderio.app.utilities.socialTargets
import com.dorderio.app.utilities.test.resetTestKey
import com.dorderio.app.utilities.test.socialAccounts
import com.dorderio.core.util.buildAlert
import com.dorderio.core.util.dismissSafely
import com.dorderio.core.util.inflateLayoutView
import com.dorderio.core.util.setProgressValue
import com.dorderio.core.util.showSafely
import com.dorderio.core.util.tintBackground
import com.dorderio.core.util.toast
import com.dorderio.presentations.R
import com.google.android.material.button.MaterialButton
import com.dorderio.app.model.SocialTarget
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.SocialNetworkAuthenticator
import com.facebook.CallbackManager
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.base.colorFor
import com.dorderio.core.base.colorOf
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.formatString
import com.dorderio.core.base.stringOf
import com.dorderio.app.utilities.unregisterAll

class NetworkPicker : RecyclerScreenFragment<App>(), SocialNetworkAuthenticator {
    override val screen = Screen.NETWORK_PICKER
    val snapAllScrolls = false

    /**
     * Made once per fragment: onActivityResult forwards every result to it and onDestroy
     * unregisters it.
     */
    override val callbackManager: CallbackManager = CallbackManager.Factory.create()
    /**
     * The dialog most recently shown by onItemClick; while it is still null, setProgress and
     * onTargetsUpdated leave any dialog alone.
     */
    var dialog: Dialog? = null

    override fun onCreateView(savedInstanceState: Bundle?) {
        // The base has set the list up already (onScreenCreated).
        if (shouldRefresh())
            refreshItems()

        // Spacing between rows is 8 dp, converted to pixels for the current screen density.
        com.dorderio.core.util.setSpacing(recyclerView, dpToPx(8))
    }

    override fun getLayoutRes(): Int =
        R.layout.fragment_wrap_content_static_list

    override fun getItemLayoutId(viewType: Int) = R.layout.item_network

    override fun createViewHolder(v: View, viewType: Int) = NetworkViewHolder(v)

    // Networks that can't be posted to directly are only offered while no target exists for them
    override fun loadItems(): List<App> = networks

    /**
     * Worked out again on each access, so it follows the current socialTargets(). Only the first
     * 49 App values are considered. A network that supports scheduling but can post to neither
     * profile nor pages is dropped as soon as any target has it as its app, while one that can
     * post to pages stays even after a target exists.
     */
    val networks: List<App>
        get() = App.values().asSequence().toList().run {
            subList(0, 49)
            .filter {
                it.supportsScheduling() &&
                        (it.canPostToProfile() || it.canPostToPages() ||
                                socialTargets().none { target -> target.app != null && target.app == it })
            }
        }

    /** Signs in to [app] the way a tap on its row does, without following. */
    override fun authenticate(app: App, forceNew: Boolean) = app.startAuth(forceNew, false)

    /**
     * The relayed command passes number as the request code and payload, which must be an Int, as
     * the result code; extra becomes null when it is not an Intent. A pro unlock rebinds the rows
     * so the lock icons update.
     */
    override fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdSchedulerOnActivityResult" -> onActivityResult(event.number, event.payload as Int, event.extra as? Intent)
            "cmdNotifyProUnlocked" -> updateItems()
            // No base screen handles events, so any other command is left alone.
            else -> Unit
        }
    }

    override fun onDestroy() {
        // Callbacks are unregistered before the base teardown runs.
        callbackManager.unregisterAll()
        super.onDestroy()
    }

    override fun fetchItems(refresh: Boolean) {
    }

    fun setProgress(progress: Int) {
        // Looks up the progress view inside the current dialog's layout; nothing happens when no
        // dialog has been shown.
        dialog?.let { it.findViewById<View>(R.id.progressMain).setProgressValue(progress) }
    }

    override fun onTargetsUpdated(addedTargets: ArrayList<SocialTarget>, updatedTargets: ArrayList<SocialTarget>) {
        // The event is posted first, with no delay, so it goes out even if the toasts below are
        // skipped.
        Event(
            "cmdSocialTargetsAddedOrUpdated",
            payload = addedTargets,
            secondaryPayload = updatedTargets
        ).postDelayed(0L)

        // Only networks that can post to a profile or pages are tracked and toasted. For example,
        // two added targets and one updated target give three toasts, while reminder-only networks
        // stay silent.
        for (target in addedTargets) {
            if (target.app.canPostToProfile() || target.app.canPostToPages()) {
                Analytics.track(
                    "Added scheduler target",
                    mapOf("network" to target.app.displayName)
                )

                toast(
                    formatString(
                        R.string.added_s1_from_s2,
                        target.name,
                        target.app.displayName
                    )
                )
            }
        }

        for (target in updatedTargets) {
            if (target.app.canPostToProfile() || target.app.canPostToPages()) {
                toast(
                    formatString(
                        R.string.s1_from_s2_already_added,
                        target.name,
                        target.app.displayName
                    )
                )
            }
        }

        // Closes the add-network dialog once the targets have been reported.
        dialog?.let { dialog ->
            dialog.dismissSafely()
        }
    }

    inner class NetworkViewHolder(itemView: View) : ViewHolder(itemView, true) {
        val lockIcon: ImageView = itemView.findViewById(R.id.ivLock)
        val networkIcon: ImageView = itemView.findViewById(R.id.ivNetwork)
        val networkName: TextView = itemView.findViewById(R.id.tvNetwork)
        val actionText: TextView = itemView.findViewById(R.id.tvActionText)

        override fun bind(position: Int, item: App) {
            (when (item) {
                App.FACEBOOK -> socialAccounts.button.facebook
                App.INSTAGRAM_AND_FACEBOOK -> socialAccounts.button.instagram
                App.TWITTER -> socialAccounts.button.twitter
                App.PINTEREST -> socialAccounts.button.pinterest
                App.LINKEDIN -> socialAccounts.button.linkedIn
                else -> null
            })?.set(itemView) ?: itemView.resetTestKey()

            // The lock depends only on isProUser, although onItemClick also lets users with the
            // scheduler unlocked through.
            lockIcon.visibility = if (isProUser()) View.GONE else View.VISIBLE

            networkIcon.apply {
                setImageResource(item.logo())
                tintBackground(this@NetworkPicker.colorFor(item.brandColor()))
            }

            networkName.text = item.displayName()

            actionText.apply {
                text = item.actionTitle()
            }
        }
    }

    override fun onItemClick(position: Int, v: View) {
        val network = items[position]

        // Either unlock opens the dialog; otherwise the user is sent to the upgrade prompt.
        if (isSchedulerUnlocked() || isProUser()) {
            val root = inflateLayoutView(R.layout.dialog_add_network)

            val signIn = root.findViewById<MaterialButton>(R.id.bLogin)
            val followCheckBox = root.findViewById<CompoundButton>(R.id.cbFollow)
            val progress = root.findViewById<View>(R.id.progressMain)

            socialAccounts.button.signIn.set(signIn)
            socialAccounts.checkBox.follow.set(followCheckBox)

            signIn.tintBackground(v.colorOf(network.brandColor()))

            if (network.canPostToProfile() || network.canPostToPages())
                // The generic sign-in text has "Google" replaced by this network's name. Networks
                // that only get reminders show the add-reminders label instead.
                signIn.text = stringOf(R.string.common_signin_button_text_long).replace("Google", network.displayName())
            else signIn.setText(R.string.add_reminders)

            followCheckBox.text = formatString(R.string.follow_s1_on_s2, "Pixelforge", network.displayName())

            // The follow option is offered only for Twitter. For any other network it is hidden,
            // but its checked state is still passed to startAuth.
            if (network != App.TWITTER)
                followCheckBox.visibility = View.GONE

            root.findViewById<TextView>(R.id.tvMessage).text =
                if (network.canPostToProfile() || network.canPostToPages())
                    formatString(
                        R.string.to_schedule_a_post_on_s1_you_must_first_authorize_s2_to_access_your_account,
                        network.displayName(),
                        "Pixelforge"
                    )
                else
                    formatString(
                        R.string.schedule_notifications_reminding_you_to_send_your_prepared_post_to_s1_etc,
                        network.displayName()
                    )

            // && binds tighter than ||, so this notice shows for networks that post to pages but
            // not profiles, and for LinkedIn. The inner test picks the text, and LinkedIn gets the
            // fixed message unless it also matches that pages-only case.
            if (!network.canPostToProfile() && network.canPostToPages() || network == App.LINKEDIN) {
                root.findViewById<TextView>(R.id.tvProfilePostsNotAllowed).run {
                    if (!network.canPostToProfile() && network.canPostToPages())
                        text = formatString(R.string.s1_does_not_allow_other_apps_to_post_directly_to_your_profile, network.displayName())
                    else
                        setText(R.string.since_march_2019_linkedin_does_not_allow_third_parties_etc)

                    visibility = View.VISIBLE
                }
            }

            signIn.setIconResource(network.iconRes())

            // Kept in the field so setProgress and onTargetsUpdated can reach it later; the cancel
            // button only closes the dialog.
            dialog = requireContext().buildAlert(network.actionTitle(), root) {
                d(android.R.string.cancel) {}
            }.showSafely()

            signIn.setOnClickListener {
                // Taps are ignored while the progress view is visible, so a second auth is not
                // started while one is under way.
                if (progress.visibility == View.VISIBLE) return@setOnClickListener

                network.startAuth(
                    socialTargets().any { it.app == network },
                    followCheckBox.isChecked
                )
            }
        } else
            activity.promptUpgrade("Schedule post")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result goes to the base first, then to the callback manager used by the auth flow.
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }
}
