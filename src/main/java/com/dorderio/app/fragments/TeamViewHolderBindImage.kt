/*
 * Configures each member's avatar request: a gray person icon as placeholder and error, the image
 * fitted and center-cropped to its view, then a border transformation sized from 20dp converted to
 * pixels; the recycler argument is unused.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.TeamMember
import com.dorderio.app.utilities.BorderTransformation
import com.dorderio.core.base.dpAsPx
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.util.placeholderAndError
import com.dorderio.presentations.R
import com.squareup.picasso.RequestCreator

private object TeamViewHolderBindImage : (Recycler<TeamMember>, RequestCreator) -> Unit {
    override fun invoke(p: Recycler<TeamMember>, c: RequestCreator) {
        c.placeholderAndError(R.drawable.ic_person_gray_24dp)
        c.fit().centerCrop().transform(BorderTransformation(20.dpAsPx.toInt()))
    }
}
