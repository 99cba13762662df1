package com.dorderio.app.fragments.create

/**
 * A page of placeholder fields in a template automation. The host validates the page before it
 * moves on, and keeps the user on it while it has errors.
 */
interface TemplatePlaceholdersPage {
    /** Checks every field of the page and shows the errors found. */
    fun validate()

    /** Whether the last validation found errors that are still there. */
    fun hasErrors(): Boolean

    /** Whether some field of the page is still empty; the host warns about that once before moving on. */
    fun hasEmptyFields(): Boolean
}
