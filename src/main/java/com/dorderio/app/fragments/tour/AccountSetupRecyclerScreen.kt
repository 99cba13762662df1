package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.view.View
import android.widget.Checkable
import android.widget.TextView
import com.dorderio.app.model.Event
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.fragment.RecyclerItem
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.util.toolbarActivity
import com.dorderio.presentations.R
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.WeakHashMap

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

  @Suppress("INAPPLICABLE_JVM_NAME") @JvmName("getSetupToolbarActivity")
  override fun getToolbarActivity(): ToolbarActivity? = toolbarActivity

  @Suppress("INAPPLICABLE_JVM_NAME") @JvmName("getSetupFragment")
  override fun getFragment() = this

  override fun onEventMainThread(event: Event) {
    onEvent(event)
  }

  // Single-choice list steps (welcome, company size, industry)

  /** A step with fixed options ([initialItems]) shows them from its kept items; the others fetch theirs. */
  override val refreshesFromNetwork: Boolean
    get() = initialItems == null

  override fun getCache(): List<T>? = initialItems

  /** Positions of the picked option of the step's list; empty while nothing is picked. */
  val selectedPositions = MutableStateFlow<List<Int>>(emptyList())

  /** The position picked when the list shows with nothing picked yet; null picks nothing. */
  var defaultSelection: Int? = null

  /** Option rows with the position each was last bound to, so a new pick can update them. */
  private val optionHolders = WeakHashMap<OptionViewHolder, Int>()

  private fun showPicked(row: View, position: Int) {
    val picked = position in selectedPositions.value
    row.isSelected = picked
    (row as? Checkable)?.isChecked = picked
  }

  /** Picks the option at [position] in place of the previous one. */
  fun setSelection(position: Int) {
    selectedPositions.value = listOf(position)
    optionHolders.forEach { (holder, boundPosition) -> showPicked(holder.itemView, boundPosition) }
  }

  override fun onCreateView(savedInstanceState: Bundle?) {
    super.onCreateView(savedInstanceState)

    // the fixed options are shown before one is picked, so a pick reads an option that is there
    if (initialItems != null) refreshFromCache()
    if (selectedPositions.value.isEmpty())
      defaultSelection?.let { setSelection(it) }
  }

  /** A tap on an option picks it. */
  override fun onItemClick(position: Int, v: View) {
    setSelection(position)
  }

  /** The row of an option: its title and icon, checked while it is the picked one. */
  open inner class OptionViewHolder(v: View) : BaseItemHolder(v) {
    val titleView: TextView? = v.findViewById(R.id.tvTitle)

    override fun bind(position: Int, item: T) {
      (item as? RecyclerItem)?.let { option ->
        option.titleRes?.let { titleView?.setText(it) } ?: run { titleView?.text = option.title }
        titleView?.setCompoundDrawablesRelativeWithIntrinsicBounds(option.drawableRes ?: 0, 0, 0, 0)
      } ?: run { titleView?.text = item?.toString() }

      optionHolders[this] = position
      showPicked(itemView, position)
    }
  }
}
