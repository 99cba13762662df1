/*
 * Adapts FormatsRepository.getAllCampaigns to a no-argument suspend function returning Any?.
 */
package com.dorderio.app

import com.dorderio.app.model.FormatsRepository

class DorderioGetFormatsSections(private val receiver: FormatsRepository) : suspend () -> Any? {
  override suspend fun invoke(): Any? = receiver.getAllCampaigns()
}
