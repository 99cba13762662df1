/*
 * Private suspending shortcut that returns the formats repository's getFormats result.
 */
package com.dorderio.app.fragments.create

private suspend fun TemplatesOverview.loadFormatsOnCreateView() = formatsRepository.getFormats()
