package com.dorderio.app.model

/**
 * Whether the expenses refresh succeeded (the flag FormatsRepository awaits).
 */
suspend fun FormatsRepository.fetchExpensesSuccess(): Any? =
  expensesRepository.fetchExpenses().success
