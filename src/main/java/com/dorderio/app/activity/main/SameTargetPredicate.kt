/*
 * A predicate that is true only for targets equal to the given one.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.SocialTarget

class SameTargetPredicate(private val target: SocialTarget): ((SocialTarget) -> Boolean) {
    override fun invoke(t: SocialTarget): Boolean = t == target
}
