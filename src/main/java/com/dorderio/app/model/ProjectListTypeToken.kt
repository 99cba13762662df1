package com.dorderio.app.model

import com.google.gson.reflect.TypeToken

/** Gson type of a project list read from an extra. */
class ProjectListTypeToken : TypeToken<ArrayList<Project>>()

/** Gson type of a project list written to an extra. */
class ProjectListSerializer : TypeToken<List<Project>>()
