package com.dorderio.app.fragments.tour

import android.os.Bundle
import androidx.annotation.LayoutRes
import com.dorderio.core.fragment.ScreenFragment

/**
 * A banner page: one full-width card that tells about one feature and offers it when tapped.
 */
abstract class BaseTourFragment : ScreenFragment() {

    @LayoutRes
    abstract fun getLayoutId(): Int

    /** Runs what the banner offers, once its card is tapped. */
    abstract fun showBannerOffer()

    final override fun getLayoutRes() = getLayoutId()

    final override fun onScreenCreated(savedInstanceState: Bundle?) {
        onCreateView(savedInstanceState)
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        view?.setOnClickListener { showBannerOffer() }
    }
}
