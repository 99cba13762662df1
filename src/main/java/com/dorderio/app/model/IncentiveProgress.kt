package com.dorderio.app.model

/**
 * Where the user stands with the credit incentives: what an incentive still pays, and marking
 * its steps done once the user has taken them.
 */
object IncentiveProgress {

    class Progress(val incentive: Incentive, val credits: Int)

    /** The credits [incentive] still pays */
    fun of(incentive: Incentive): Progress = Progress(incentive, incentive.rewardCredits)

    /** The user did what [incentive] asks: it pays nothing more. */
    fun complete(incentive: Incentive) = RewardRepository.markRewarded(incentive)

    fun setIncentiveDone(incentive: Incentive) = complete(incentive)

    /**
     * The user took the first step of [incentive] (e.g. started the set-up): its first action is
     * done, so the incentive is no longer offered and the next one (e.g. finishing) is.
     */
    fun mark(incentive: Incentive) = RewardRepository.markRewarded(incentive.keys.take(1))
}

typealias IncentiveManager = IncentiveProgress
