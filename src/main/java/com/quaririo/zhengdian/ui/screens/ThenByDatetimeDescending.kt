/*
 * Wraps another dish comparator and breaks its ties by entry datetime, newest first.
 */
package com.quaririo.zhengdian.ui.screens

private class ThenByDatetimeDescending(
    private val comparator: Comparator<StoreDishDigest>,
) : Comparator<StoreDishDigest> {
    override fun compare(a: StoreDishDigest, b: StoreDishDigest): Int {
        val primary = comparator.compare(a, b)
        if (primary != 0) return primary
        // The arguments are reversed so later datetimes sort first, for example datetime 200 comes
        // before 100.
        return compareValues(b.entry.entry.datetime, a.entry.entry.datetime)
    }
}
