package com.dorderio.app.fragments.tour

import com.dorderio.app.model.Event
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.util.toolbarActivity

abstract class AccountSetupRecyclerScreen<T> : RecyclerScreenFragment<T>(), EventSubscriber, AccountSetupBase {
  override val isSetupPending: Boolean
    get() = setupPending

  /**
   * Read once on first use, so later argument or intent changes are ignored.
   */
  private val reasonLazy = lazy { readReason() }

  /**
   * Stays true until markSetupDone; nothing here sets it back.
   */
  private var setupPending = true

  override fun onSetupComplete() {
  }

  override fun markSetupDone() {
    setupPending = false
  }

  /**
   * Requires both the base list to be loaded and setup to be complete.
   */
  override val isLoaded: Boolean
    get() = super.isLoaded && isSetupComplete

  override fun getReason() = reasonLazy.value

  override fun getToolbarActivity(): ToolbarActivity? = toolbarActivity

  override fun getFragment() = this

  override fun onEventMainThread(event: Event) {
    onEvent(event)
  }
}
