/*
 * Orders dish digests by count, highest first, by passing b before a.
 */
package com.quaririo.zhengdian.ui.screens

private class DishCountDescending : java.util.Comparator<StoreDishDigest> {
    override fun compare(a: StoreDishDigest, b: StoreDishDigest): Int = compareValues(b.count, a.count)
}
