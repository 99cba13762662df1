/*
 * Exposes the ElementAction.type property reference as a value usable as a selector function.
 */
package com.dorderio.app.model

val ElementActionTypeRef = ElementAction::type
