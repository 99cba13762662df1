/*
 * Returns a callback that finishes the team's activity, if one is attached.
 */
package com.dorderio.app.fragments

internal fun FinishActivityAction(team: Team) = { team.activity?.finish(); Unit }
