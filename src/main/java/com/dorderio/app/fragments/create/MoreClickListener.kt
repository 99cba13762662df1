package com.dorderio.app.fragments.create

import android.view.Gravity
import android.view.View
import com.dorderio.app.model.Media
import com.dorderio.app.utilities.canUseBackgroundRemoverForPlan
import com.dorderio.core.view.MenuPopup
import com.dorderio.presentations.R

/**
 * The "more" button of [viewer] showing [media] (kind 0): a menu of what else can be made of the
 * image - a design from it, or one with its background removed where the plan has the remover.
 * Adding to the brand kit and slideshows stay with the pickers.
 */
class MoreClickListener(private val viewer: ImageViewer, private val media: Media, private val kind: Int) : View.OnClickListener {

    override fun onClick(v: View) {
        val activity = viewer.activity ?: return

        MenuPopup(activity, v, Gravity.END or Gravity.BOTTOM).apply {
            inflate(R.menu.online_image)
            menu.removeItem(R.id.create_slideshow)
            menu.removeItem(R.id.add_to_brand_kit)
            if (!canUseBackgroundRemoverForPlan())
                menu.removeItem(R.id.remove_background)

            setOnMenuItemClickListener { menuItem ->
                when (menuItem.itemId) {
                    R.id.create_design -> viewer.openImage(media, false)
                    R.id.remove_background -> viewer.openImage(media, true)
                }
                true
            }

            show()
        }
    }
}
