/*
 * Gives a plain screen fragment the shared account-setup steps, with itself as the setup fragment.
 * Its pending flag starts true and is cleared by markSetupDone. The reason is resolved once, on
 * the first getReason call, and then kept. Main-thread events are forwarded to onEvent.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.model.Event
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.toolbarActivity

abstract class AccountSetupScreen : ScreenFragment(), EventSubscriber, AccountSetupBase {
  override val isSetupPending: Boolean
    get() = setupPending

  private val reasonLazy = lazy { readReason() }

  private var setupPending = true

  override fun onSetupComplete() {
  }

  override fun markSetupDone() {
    setupPending = false
  }

  @Suppress("INAPPLICABLE_JVM_NAME") @JvmName("getSetupToolbarActivity")
  override fun getToolbarActivity(): ToolbarActivity? = toolbarActivity

  @Suppress("INAPPLICABLE_JVM_NAME") @JvmName("getSetupFragment")
  override fun getFragment() = this

  override val isLoaded: Boolean
    get() = isSetupComplete

  override fun getReason() = reasonLazy.value

  override fun onEventMainThread(event: Event) {
    onEvent(event)
  }
}
