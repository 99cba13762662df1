package com.dorderio.app.utilities

import com.dorderio.app.fragments.editor.PageOrder
import com.dorderio.app.model.Project

/** The page order's project; reading it throws while it is not set yet (before the screen read its arguments). */
fun PageOrder.ensureProjectReady(): Project = project
