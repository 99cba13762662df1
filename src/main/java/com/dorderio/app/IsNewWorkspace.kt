/*
 * True when no Industry in the list has workspace as its subDomain. An empty list gives true.
 */
package com.dorderio.app

import com.dorderio.app.model.Industry

internal fun List<Industry>.isNewWorkspace(workspace: String) = none { it.subDomain == workspace }
