package com.dorderio.app.fragments

/**
 * Action for a dialog button; does nothing once the fragment has no activity.
 */
private fun FinishActivityAction(team: Team) = { team.activity?.finish(); Unit }
