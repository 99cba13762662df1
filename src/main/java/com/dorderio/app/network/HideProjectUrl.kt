/*
 * Maps a project to the hideUrl result of its encoded id.
 */
package com.dorderio.app.network

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.hideUrl

val HideProjectUrl: (Project) -> String = { hideUrl(it.getEncodedId()) }
