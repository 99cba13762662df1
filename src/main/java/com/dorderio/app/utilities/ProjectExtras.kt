package com.dorderio.app.utilities

import android.content.Intent
import android.os.Bundle
import com.dorderio.app.model.Project
import org.json.JSONObject

// The "argProject" extra holds the project's cache key (its JSON, pages kept aside); Bundle.getProject
// (ProjectParsing.kt) reads it back. These are the forms callers use for it.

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
@JvmName("toProjectExt")
fun JSONObject.toProject(level: Int = 6): Project? = makeProjectFromJson(this, level)

fun toProject(joProject: JSONObject, level: Int = 6): Project? = makeProjectFromJson(joProject, level)

/**
 * The server's project JSON in the form the order and design calls use (7, 2): [requiredFor] is
 * the log level of a corrupt project (7 = assert: the caller needs the project), [thumbCount] the
 * page thumbnails the caller shows; the parser reads every page, so it changes nothing here (GUESS).
 */
@Suppress("UNUSED_PARAMETER")
@JvmName("toProjectExt")
fun JSONObject.toProject(requiredFor: Int, thumbCount: Int): Project? = makeProjectFromJson(this, requiredFor)

@Suppress("UNUSED_PARAMETER")
fun toProject(joProject: JSONObject, requiredFor: Int, thumbCount: Int): Project? = makeProjectFromJson(joProject, requiredFor)

/** @param options Level of logging if the project is corrupt. */
fun jsonToProject(joProject: JSONObject, options: Int = 6): Project? = makeProjectFromJson(joProject, options)

fun Bundle.projectFromArguments(): Project? = getProject()

fun Intent.extractProject(): Project? = projectFromIntent()

fun Bundle.getProjectFromBundle(): Project? = getProject()

@get:JvmName("projectFromBundleValue")
val Bundle.projectFromBundle: Project? get() = getProject()

fun Intent.loadProjectFromIntent(): Project? = projectFromIntent()
