package com.dorderio.app.fragments

import com.dorderio.app.model.ScheduledPost

/**
 * Predicate used to pick out posts from a collection.
 */
typealias PostMatchFunction = (ScheduledPost) -> Boolean

/**
 * Matches the posts equal to [post].
 */
fun matchesPost(post: ScheduledPost): PostMatchFunction = { it == post }
