package com.dorderio.app.network

import com.dorderio.app.model.Project
import java.io.File

class MissingFileCheck(private val projects: List<Project>) {
    operator fun invoke(): Boolean = projects.any { !it.isRawPdf || !File(it.path).exists() }
}
