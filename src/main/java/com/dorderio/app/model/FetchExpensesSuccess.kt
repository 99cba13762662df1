package com.dorderio.app.model

/**
 * Returns the raw expenses payload without parsing it.
 */
suspend fun FormatsRepository.fetchExpensesSuccess(): Any? =
  expensesRepository.fetchExpenses().data
