/*
 * Shows a bottom-sheet dialog that lets the user unlock features by liking, following, sharing or
 * inviting instead of upgrading, with its title and text chosen from the "argReason" argument.
 * Each social button opens an external app or page and stores a preferences key in
 * pendingPrefsKey. When the fragment starts again, onStart passes that key to recordShare, which
 * saves it, unlocks image search, logs analytics and ends through finishSharing. The Facebook
 * share reports back through onActivityResult and the email invite through a callback instead.
 * Buttons whose key is already saved are hidden, and dismissing without completing posts a
 * cancellation event.
 */
package com.dorderio.app.utilities

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.annotation.CallSuper
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.test.popup
import com.dorderio.app.utilities.test.shareYourLove
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.toUri
import com.dorderio.presentations.R
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.args
import com.dorderio.core.util.screenId
import com.dorderio.core.base.formatString
import com.dorderio.core.base.string
import kotlinx.android.synthetic.main.dialog_share_your_love.*
import org.jetbrains.anko.intentFor
import com.dorderio.core.base.isSet
import com.dorderio.core.base.prefs
import com.dorderio.core.base.put
import java.net.URLEncoder

class ShareYourLove : DialogScreenFragment() {
    companion object {
        const val placeholder = 0
    }

    override val dialogType = DialogScreenFragment.Type.SHEET

    override val title = "Share your Love"

    override val layoutRes = R.layout.dialog_share_your_love

    /**
     * Matching ignores case, so a reason of "Download" lowercases to "download" and picks the
     * unlimited-downloads title; any other reason falls through to the more-images title.
     */
    override val titleRes
        get() = when {
            reason.toLowerCase().equals("download") -> R.string.unlimited_downloads
            reason.toLowerCase().equals("share") -> R.string.share_freely
            else -> R.string.want_more_images_q
        }

    override fun configureAlert(db: AlertDialog.Builder) {
        // The empty handlers only make the buttons appear; onAlertShown replaces the positive
        // button's behaviour.
        db.setPositiveButton(R.string.upgrade) { _, _ -> }
        db.setNegativeButton(android.R.string.cancel) { _, _ -> }
    }

    private var completed = false

    /**
     * completed is set only by finishSharing, so any dismissal before a share is recorded or pro
     * is unlocked is reported as cancelled.
     */
    override fun onDismissed() {
        if (!completed)
            Event("cmdShareLoveCancelled", screenId.toInt()).postDelayed(0L)
    }

    override fun initContent(state: Bundle?) {
        shareYourLove.button.likeOnFacebook.set(bFacebookLike)
        shareYourLove.button.shareOnFacebook.set(bFacebookShare)
        shareYourLove.button.likeOnInstagram.set(bInstagramLike)
        shareYourLove.button.followOnTwitter.set(bTwitterFollow)
        shareYourLove.button.postOnTwitter.set(bTwitterShare)
        shareYourLove.button.inviteFriendsByEmail.set(bInviteEmail)
        shareYourLove.button.inviteFriendViaOtherApp.set(bInviteMisc)

        tvDescription.setText(
            when {
                reason.toLowerCase().equals("download") -> formatString(R.string.upgrade_now_or_share_your_love_for_s_and_get_unlimited_downloads, AppInfo.appName)
                reason.toLowerCase().equals("share") -> formatString(R.string.upgrade_now_or_share_your_love_for_s_and_get_unlimited_downloads, AppInfo.appName)
                else -> formatString(R.string.upgrade_now_or_share_your_love_for_s_and_get_unlimited_free_images, AppInfo.appName)
            }
        )

        bTwitterShare.text = formatString(R.string.post_hash_s_on_twitter, string(R.string.hashtag))

        hideIfUnlocked(bFacebookLike, "prefsKeyFacebookLiked")?.setOnClickListener {
            startActivity(
                if (App.FACEBOOK.isInstalled(this)) {
                    Intent(Intent.ACTION_VIEW, "fb://facewebmodal/f?href=https://www.facebook.com/examplebrand".toUri())
                } else {
                    Intent(Intent.ACTION_VIEW, "https://www.facebook.com/examplebrand".toUri())
                }
            )

            // Set after launching the external page; when the user returns, onStart records this
            // key as done.
            pendingPrefsKey = "prefsKeyFacebookLiked"
        }

        hideIfUnlocked(bFacebookShare, "prefsKeyFacebookShared")?.setOnClickListener {
            // No pending key is set here: this share counts only when the activity returns
            // RESULT_OK for request code 9000, which onActivityResult handles.
            startActivityForResult(requireActivity().intentFor<FacebookShareActivity>("argUrlString" to "https://www.facebook.com/examplebrand/"), 9000)
        }

        hideIfUnlocked(bInstagramLike, "prefsKeyInstagramLiked")?.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW,
                if (App.INSTAGRAM.isInstalled(this))
                    "https://instagram.com/_u/examplebrand".toUri()
                else
                    "https://instagram.com/examplebrand".toUri()
            ))

            pendingPrefsKey = "prefsKeyInstagramLiked"
        }

        hideIfUnlocked(bTwitterFollow, "prefsKeyTwitterFollowing")?.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, "https://www.twitter.com/intent/follow?screen_name=examplebrand".toUri()))

            pendingPrefsKey = "prefsKeyTwitterFollowing"
        }

        hideIfUnlocked(bTwitterShare, "prefsKeyTwitterShared")?.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, "https://www.twitter.com/intent/tweet?url=${URLEncoder.encode("https://brand.example/", "utf-8")}&hashtags=examplebrand".toUri()))

            pendingPrefsKey = "prefsKeyTwitterShared"
        }

        // This button does not go through hideIfUnlocked, so it stays visible even after an email
        // invite was recorded under "email".
        bInviteEmail.setOnClickListener {
            activity?.inviteByEmail {
                recordShare("email")
            }
        }

        hideIfUnlocked(bInviteMisc, "prefsKeyMiscInvited")?.setOnClickListener {
            activity?.let {
                when {
                    reason.toLowerCase().equals("download") -> openApp(it, App.PDF_EDITOR)
                    reason.toLowerCase().equals("share") -> openApp(it, App.PDF_EDITOR)
                    else -> openApp(it, App.THIS)
                }
            }

            pendingPrefsKey = "prefsKeyMiscInvited"
        }
    }

    // Hides the button once its action has been rewarded already
    fun hideIfUnlocked(v: View, key: String): View? {
        // Returns null for an unlocked key, so the caller's ?. skips attaching a listener to the
        // hidden button.
        return if (prefs(null).isSet(key)) {
            v.visibility = View.GONE
            null
        } else {
            v
        }
    }

    private var pendingPrefsKey: String? = null

    /**
     * via is both the preferences key that hideIfUnlocked later checks and the lookup for the
     * analytics label; clearing pendingPrefsKey stops onStart from recording it again.
     */
    fun recordShare(via: String) {
        prefs(null).put(via, true)
        usagePrefs().put("prefsKeyUnlockedImageSearch", true)
        pendingPrefsKey = null

        // Any via without a matching entry is logged as "unknown".
        Analytics.logEventWithParams("Share the love", mapOf(
                "via" to when (via) {
                    "prefsKeyTwitterFollowing" -> "twitter_follow"
                    "prefsKeyInstagramShared" -> "instagram_share"
                    "prefsKeyTwitterShared" -> "twitter_share"
                    "prefsKeyFacebookShared" -> "facebook_share"
                    "email" -> "email_invite"
                    "prefsKeyMiscInvited" -> "external_invite"
                    "prefsKeyFacebookLiked" -> "facebook_like"
                    "prefsKeyInstagramLiked" -> "instagram_like"
                    else -> "unknown"
                }
        ))

        finishSharing()
    }

    /**
     * Both recordShare and the pro-unlock event call this, so either path marks completion before
     * dismiss triggers onDismissed.
     */
    fun finishSharing() {
        completed = true
        Event("cmdNotifySharedLove", screenId.toInt()).postDelayed(0L)
        dismiss()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 9000 && resultCode == Activity.RESULT_OK)
            recordShare("prefsKeyFacebookShared")
    }

    lateinit var reason: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Throws if the argument is missing, because every title and description depends on it.
        reason = args.getString("argReason")!!

        // Logging only on a fresh creation stops configuration changes from counting the dialog
        // twice.
        if (savedInstanceState == null) {
            Analytics.logEvent("Share love to $reason")
        }
    }

    /**
     * Receives posted Events; a pro unlock from elsewhere closes this dialog as completed.
     */
    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdNotifyProUnlocked" -> finishSharing()
        }
    }

    @CallSuper
    override fun onStart() {
        super.onStart()

        // Runs on every start, including the first one, when pendingPrefsKey is still null and
        // nothing happens.
        pendingPrefsKey?.let { recordShare(it) }
    }

    override fun onAlertShown(d: AlertDialog) {
        shareYourLove.button.upgrade.set(d.getButton(DialogInterface.BUTTON_POSITIVE))
        popup.button.cancel.set(d.getButton(DialogInterface.BUTTON_NEGATIVE))

        // Setting the button's own listener replaces the dialog's default handler, so tapping
        // upgrade opens the upgrade screen without dismissing the sheet.
        d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            activity.openUpgrade(reason)
        }
    }
}
