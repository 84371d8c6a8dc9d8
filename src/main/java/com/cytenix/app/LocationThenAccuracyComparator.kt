package com.cytenix.app

import android.location.Location

/**
 * Ties under thisBy fall back to accuracy, with the smaller radius first.
 */
class LocationThenAccuracyComparator(private val thisBy: Comparator<Location>) : Comparator<Location> {
    override fun compare(a: Location, b: Location): Int {
        val primary = thisBy.compare(a, b)
        return if (primary != 0) primary else compareValues(a.accuracy, b.accuracy)
    }
}
