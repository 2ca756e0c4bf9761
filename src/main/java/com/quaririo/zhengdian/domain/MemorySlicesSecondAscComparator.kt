/*
 * Orders Triples by their second component ascending, with a null second sorting first.
 */
package com.quaririo.zhengdian.domain

class MemorySlicesSecondAscComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as Triple<*, *, *>).second as Comparable<*>?, (b as Triple<*, *, *>).second as Comparable<*>?)
}
