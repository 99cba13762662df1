/*
 * A stateless function object that always returns false when invoked.
 */
package com.dorderio.app.activity.main

private object DesignEditorActivityLoadEditor41 : (() -> Boolean) {
    override fun invoke() = false
}
