package com.dorderio.app.utilities.editor;

import androidx.annotation.IntRange;

/** A specific definition of accuracy in milliseconds represented by the maximum decimal places
 * accepted when displaying them. */
public enum MsPlacesAccuracy {
    /**
     * Each step pairs a millisecond granularity with the decimal places needed to show it in
     * seconds, for example 10 ms is 0.01 s, so two places.
     */
    SECOND(1000L, 0),
    /**
     * 500 ms and 100 ms both need a single place, since 0.5 s and 0.1 s each show as one decimal.
     */
    MS_500(500L, 1),
    MS_100(100L, 1),
    MS_10(10L, 2),
    MS(1L, 3);

    private final long ms;
    private final int places;

    /**
     * The places value must lie between 0 and 3, which covers seconds down to single milliseconds.
     */
    MsPlacesAccuracy(long ms, @IntRange(from = 0L, to = 3L) int places) {
        this.ms = ms;
        this.places = places;
    }

    public final long getMs() {
        return ms;
    }

    public final int getPlaces() {
        return places;
    }
}
