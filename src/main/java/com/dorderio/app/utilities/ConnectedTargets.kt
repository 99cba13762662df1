package com.dorderio.app.utilities

import com.dorderio.app.model.SocialTarget

/** The social accounts the user connected for posting (see [socialTargets]). */
fun connectedTargets(): List<SocialTarget> = socialTargets()
