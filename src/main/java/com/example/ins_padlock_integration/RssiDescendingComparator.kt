/*
 * Orders devices by rssi, strongest first, by swapping the arguments to compareValues; for
 * example, -40 sorts before -70.
 */
package com.example.ins_padlock_integration

import kotlin.comparisons.compareValues

class RssiDescendingComparator : Comparator<MainActivity.InfoDevice> {
    override fun compare(a: MainActivity.InfoDevice, b: MainActivity.InfoDevice): Int {
        return compareValues(b.rssi, a.rssi)
    }
}
