/*
 * Holds the account-setup logic that the tour fragments share: it decides whether the workspace
 * flow applies, routes setup dialogs and screens, resolves the reason passed between screens, and
 * finishes setup. Implementers supply the pending flag, the activity, the fragment and the reason.
 * showDialog calls markSetupDone first. This lets a later runSetup skip its work, since runSetup
 * only acts while isSetupPending is true. runSetup may first send user details (seen pages) and
 * then calls onSetupComplete from the success callback.
 */
package com.dorderio.app.fragments.tour

import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.utilities.hasMicroAppFlavor
import com.dorderio.app.utilities.isCompanyCustomizationEnabled
import com.dorderio.app.utilities.isDorderioFlavor
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.app.utilities.userPreferences
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.prefs
import com.dorderio.core.base.readBoolean
import com.dorderio.core.base.readString
import com.dorderio.core.base.readStringSet
import com.dorderio.core.base.writeBoolean
import com.dorderio.core.base.writeString
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.args
import com.dorderio.core.util.isAlive
import com.dorderio.presentations.R
import de.greenrobot.event.EventBus
import org.json.JSONArray
import org.json.JSONObject

/** Account setup steps shared by [AccountSetupScreen] and [AccountSetupRecyclerScreen]. */
interface AccountSetupBase {
  val isSetupPending: Boolean

  /**
   * Only the Dorderio flavor without a micro app qualifies. An explicit argSkipWelcome extra takes
   * precedence over argCreateWorkspaceFlow, and company customization alone also enables it.
   */
  val isWorkspaceFlow: Boolean
    get() = isDorderioFlavor && !hasMicroAppFlavor &&
      (getToolbarActivity()?.intent?.run {
        getBooleanExtra("argSkipWelcome", getBooleanExtra("argCreateWorkspaceFlow", false))
      } == true || isCompanyCustomizationEnabled)

  /**
   * The business onboarding takes the place of the classic welcome and set-up steps: only the
   * Dorderio flavor without a micro app has it.
   */
  fun shouldSkipWelcome(): Boolean = isDorderioFlavor && !hasMicroAppFlavor

  fun onSetupComplete()
  fun markSetupDone()
  @Suppress("INAPPLICABLE_JVM_NAME") @JvmName("getSetupToolbarActivity")
  fun getToolbarActivity(): ToolbarActivity?
  fun getReason(): String
  @Suppress("INAPPLICABLE_JVM_NAME") @JvmName("getSetupFragment")
  fun getFragment(): Fragment?

  fun showDialog(dialog: DialogScreen, onStart: Boolean) {
    // Both screen classes clear their pending flag here, so a runSetup after this finds nothing
    // pending.
    markSetupDone()

    if (isWorkspaceFlow) {
      getToolbarActivity()?.showDialog(dialog)
    } else {
      if (onStart) {
        // Only on-start dialogs keep their name; other dialogs are posted just while the fragment
        // is alive.
        writeString(userPreferences, "prefsKeySetupDialogOnStart", dialog.name)
      }

      if (onStart || getFragment()?.isAlive == true)
        EventBus.getDefault().post(dialog)
    }
  }

  fun show(screen: Screen, forward: Boolean) {
    showFragment(screen.create(), false)
  }

  fun showFragment(f: ScreenFragment, forward: Boolean) {
    getToolbarActivity()?.let {
      // The new fragment's args carry this reason, so its readReason finds it first.
      f.args.putString("argReason", getReason())
      // Forward uses Transition.LEFT with false as the last argument; backward uses RIGHT with
      // true.
      it.showFragment(f, R.id.container, if (forward) Transition.LEFT else Transition.RIGHT, !forward)
    }
  }

  fun readReason(): String {
    // Fragment args come first, then the activity intent, and "Warm start" is the fallback.
    return getFragment()?.args?.getString("argReason")
      ?: getToolbarActivity()?.intent?.getStringExtra("argReason")
      ?: "Warm start"
  }

  fun themeName(dorderioTheme: Int): String {
    return when (dorderioTheme) {
      // Any other mode, such as follow-system, maps to "system".
      AppCompatDelegate.MODE_NIGHT_YES -> "dark"
      AppCompatDelegate.MODE_NIGHT_NO -> "light"
      else -> "system"
    }
  }

  fun runSetup() {
    if (!readBoolean(prefs(null), "prefsKeySkipSetup"))
      writeBoolean(userPreferences, "prefsKeyNew", false)

    // A null fragment passes this check, unlike showDialog, where a null fragment skips the post.
    if (isSetupPending && (getFragment()?.isAlive != false)) {
      val isWorkspace = isWorkspaceFlow

      // Only the workspace flow sends seen pages, so the stored set is read only there.
      val seenPages =
        if (!isWorkspace) mutableSetOf<String>()
        else readStringSet(prefs(null), "seen_pages").toMutableSet()

      // For example, an empty pending language code in the workspace flow with
      // "business_onboarding" already seen skips the request and completes at once.
      if (readString(userPreferences, "prefsKeyPendingLanguageCode").isNotEmpty() ||
        (isWorkspace && "business_onboarding" !in seenPages)
      ) {
        getToolbarActivity()?.run {
          updateUserDetails(
            emptyArray(),
            joParams = JSONObject().apply {
              // Business onboarding is marked as seen in the workspace flow
              if (isWorkspace) {
                // The whole stored set is sent, so {"tour"} is sent as
                // ["tour","business_onboarding"].
                seenPages += "business_onboarding"
                put("seen_pages", JSONArray().apply { seenPages.forEach { put(it) } })
              }
            },
            onSuccess = {
              onSetupComplete()
              true
            }
          )
        }
      } else
        onSetupComplete()
    }
  }
}
