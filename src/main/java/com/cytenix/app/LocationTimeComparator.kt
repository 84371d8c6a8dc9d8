/*
 * Orders locations by their time field, with the oldest fix first.
 */
package com.cytenix.app

import android.location.Location

class LocationTimeComparator : Comparator<Location> {
    override fun compare(a: Location, b: Location): Int {
        return compareValues(a.time, b.time)
    }
}
