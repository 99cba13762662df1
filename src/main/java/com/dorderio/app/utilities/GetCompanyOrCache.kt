/*
 * Fetches a company by id with onlyInMemory false, so lookup is not limited to memory.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Company

suspend fun getCompanyOrCache(id: Long): Company? = getCompanyById(id, onlyInMemory = false)
