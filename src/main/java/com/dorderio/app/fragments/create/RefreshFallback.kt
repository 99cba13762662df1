/*
 * Builds a callback that shows the empty state each time it is invoked.
 */
package com.dorderio.app.fragments.create

private fun TemplatesOverview.refreshFallback(): () -> Unit = { showEmptyState() }
