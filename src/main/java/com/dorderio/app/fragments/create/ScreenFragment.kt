package com.dorderio.app.fragments.create

import android.os.Bundle
import com.dorderio.core.fragment.DialogScreenFragment

/**
 * A create-part screen shown as a dialog (the image viewer, which DialogScreen opens): its layout
 * is [getLayoutId], its name in logs and screen tracking [getTitle], and it sets up its views in
 * [onCreateView] once the dialog content exists.
 *
 * Not the pager/tab ScreenFragment of com.dorderio.core.fragment; files of this package that mean
 * that one import it by name.
 */
abstract class ScreenFragment : DialogScreenFragment() {
    abstract fun getLayoutId(): Int

    open fun getTitle(): String = javaClass.simpleName

    open fun onCreateView(savedInstanceState: Bundle?) {}

    final override val layoutRes: Int get() = getLayoutId()

    override val screenName: String get() = getTitle()

    override fun initContent(savedInstanceState: Bundle?) = onCreateView(savedInstanceState)
}
