/*
 * Function reference to InAppNotification.isAction, used as a sequence filter predicate.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.InAppNotification

val IS_ACTION_REFERENCE: (InAppNotification) -> Boolean = InAppNotification::isAction
