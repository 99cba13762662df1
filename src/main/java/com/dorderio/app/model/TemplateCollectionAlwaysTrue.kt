/*
 * A parameterless predicate that returns true on every call.
 */
package com.dorderio.app.model

val TemplateCollectionAlwaysTrue = { true }
