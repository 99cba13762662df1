package com.dorderio.app.network

import com.dorderio.app.model.Company
import com.dorderio.app.utilities.activeCompanyIdLong
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.mainDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The active company's details: [refresh] reads them from the server again (fetchCompanyFromApi
 * stores what it reads), e.g. after the user switched to another company.
 */
class CompanyRepository(private val repository: Repository, private val scope: CoroutineScope) {

    /**
     * Re-reads the active company, with its placeholders when [withPlaceholders]; [onDone] gets the
     * company read (null when the read failed) on the main thread.
     */
    fun refresh(withPlaceholders: Boolean, onDone: ((Company?) -> Unit)?): Job = scope.launch(ioDispatcher) {
        val (company, _) = fetchCompanyFromApi(repository, activeCompanyIdLong, withPlaceholders)
        if (onDone != null) withContext(mainDispatcher) { onDone(company) }
    }
}
