/*
 * True when the relevant source is empty: campaigns if showAll and the flavor flag are both set,
 * otherwise format sections.
 */
package com.dorderio.app.fragments.create

import com.dorderio.app.utilities.isWattpadFlavor

internal fun Create.fillPagerIsEmptyCache() =
    if (showAll && isWattpadFlavor) formatsRepository.getAllCampaigns().isEmpty() else formatsRepository.readFormatsSections().isEmpty()
