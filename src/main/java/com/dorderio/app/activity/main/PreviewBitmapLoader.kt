/*
 * When the activity supplies a bitmap, loads the scheduled post's preview image into the design
 * view. The bitmap gives only the width and height, which are fitted into the screen area below
 * the action bar. The image itself comes from previewUrl at high priority. If loading breaks, a
 * placeholder of the fitted size is shown, and the cache is skipped when that URL was invalidated.
 * A null bitmap does nothing.
 */
package com.dorderio.app.activity.main

import android.graphics.Bitmap
import android.graphics.Point
import android.widget.ImageView
import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.app.model.ScheduledPost
import com.dorderio.app.model.Size
import com.dorderio.app.utilities.fitSize
import com.dorderio.app.utilities.getPlaceholderDrawable
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.loadPath
import com.dorderio.core.util.resizeTo
import com.dorderio.core.util.withBrokenImageFallback
import com.dorderio.core.util.withNoCacheIfInvalidated
import com.squareup.picasso.Picasso

class PreviewBitmapLoader(private val screenSize: Point, private val thisWith: ScheduledPost) : ((SchedulePostActivity, Bitmap?) -> Unit) {
    override fun invoke(activity: SchedulePostActivity, bitmap: Bitmap?) {
        bitmap?.let { bmp ->
            val previewSize = fitSize(Size(bmp.width, bmp.height), Size(screenSize.x, screenSize.y - ToolbarActivity.actionBarHeight))
            loadPath(thisWith.previewUrl, Picasso.Priority.HIGH)
                    .withBrokenImageFallback(activity.getPlaceholderDrawable(previewSize, null), true)
                    .resizeTo(previewSize.width, previewSize.height)
                    .withNoCacheIfInvalidated(thisWith.previewUrl)
                    .into(activity.findCachedViewById(ViewIds.ivDesign) as ImageView)
        }
    }
}
