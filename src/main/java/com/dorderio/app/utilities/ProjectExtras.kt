package com.dorderio.app.utilities

import android.content.Intent
import android.os.Bundle
import com.dorderio.app.model.Project
import org.json.JSONObject

// The "argProject" extra holds the project's cache key (its JSON, pages kept aside); Bundle.getProject
// (UtilsKt.3.kt) reads it back. These are the forms callers use for it.

fun Intent.projectFromIntent(): Project? = extras?.getProject()

@JvmName("projectFromIntentOf")
fun projectFromIntent(intent: Intent?): Project? = intent?.projectFromIntent()

fun Intent.getProjectFromIntent(): Project? = projectFromIntent()

fun Intent.getProjectFromIntentOrNull(): Project? = projectFromIntent()

fun Intent?.readProject(): Project? = this?.projectFromIntent()

fun Bundle?.readProject(): Project? = this?.getProject()

fun projectFrom(intent: Intent?): Project? = intent?.projectFromIntent()

fun projectFrom(args: Bundle?): Project? = args?.getProject()

@JvmName("projectFromArgs")
fun Bundle?.projectFrom(): Project? = this?.getProject()

fun Bundle.toProject(): Project? = getProject()

// A project sent as JSON by the server; null when it does not parse (see makeProjectFromJson).

/** @param level Level of logging if the project is corrupt. */
fun JSONObject.toProject(level: Int = 6): Project? = makeProjectFromJson(this, level)

fun toProject(joProject: JSONObject, level: Int = 6): Project? = makeProjectFromJson(joProject, level)

/** @param options Level of logging if the project is corrupt. */
fun jsonToProject(joProject: JSONObject, options: Int = 6): Project? = makeProjectFromJson(joProject, options)

fun Bundle.projectFromArguments(): Project? = getProject()

fun Intent.extractProject(): Project? = projectFromIntent()

fun Bundle.getProjectFromBundle(): Project? = getProject()

val Bundle.projectFromBundle: Project? get() = getProject()

fun Intent.loadProjectFromIntent(): Project? = projectFromIntent()
