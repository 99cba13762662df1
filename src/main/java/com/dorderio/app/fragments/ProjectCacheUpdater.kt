/*
 * Saves the team's project through the activity, and throws if the project is null.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.updateProject

private suspend fun ProjectCacheUpdater(team: Team) = team.activity.updateProject(team.project!!)
