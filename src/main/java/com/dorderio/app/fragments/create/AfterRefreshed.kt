/*
 * After a refresh, sets progress visibility to 8 and updates the pager, marking it empty when
 * count is zero; data is ignored.
 */
package com.dorderio.app.fragments.create

internal fun Create.afterRefreshed(data: List<*>?) {
    setProgressVisibility(8)

    updatePager(true, allEmpty = count == 0)
}
