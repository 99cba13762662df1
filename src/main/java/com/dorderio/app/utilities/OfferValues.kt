package com.dorderio.app.utilities

import com.dorderio.app.AppConfig
import com.dorderio.core.base.getString
import com.dorderio.presentations.R

/**
 * The plan on offer can be shared with friends (the launch data's pricing gives included seats):
 * the upgrade offer then shows the sharing line instead of the templates one (GUESS).
 */
fun isTeamSharingEnabled(): Boolean = AppConfig.maxInvitedFriends > 0

/**
 * The text put into an offer headline or badge whose string has an "s" placeholder: the app's
 * name, as the app's other "s_" strings take it (GUESS).
 */
fun offerArgument(): String = getString(R.string.app_name_full)
