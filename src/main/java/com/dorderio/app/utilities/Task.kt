package com.dorderio.app.utilities

/**
 * A callback that acts on one value (a dialog's button or dismissal, an activity, a picked item);
 * usable wherever a (T) -> Unit is expected.
 */
interface Task<T> : (T) -> Unit {
    override fun invoke(value: T)
}
