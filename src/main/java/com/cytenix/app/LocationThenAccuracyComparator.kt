package com.cytenix.app

import android.location.Location

/**
 * Ties under primaryOrder fall back to accuracy, with the smaller radius first.
 */
class LocationThenAccuracyComparator(private val primaryOrder: Comparator<Location>) : Comparator<Location> {
    override fun compare(a: Location, b: Location): Int {
        val primary = primaryOrder.compare(a, b)
        return if (primary != 0) primary else compareValues(a.accuracy, b.accuracy)
    }
}
