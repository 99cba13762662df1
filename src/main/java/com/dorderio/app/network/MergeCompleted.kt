package com.dorderio.app.network

import android.content.Intent
import android.content.SharedPreferences
import com.dorderio.app.model.Project
import java.io.File

/** The merge of [projects] ended with [mergedFile] (null: it failed): MergedFileHandler tells the user. */
suspend fun PdfMergeService.onMergeCompleted(mergedFile: File?, projects: List<Project>, intent: Intent, prefs: SharedPreferences) =
    MergedFileHandler(projects, this, intent, prefs)(mergedFile)
