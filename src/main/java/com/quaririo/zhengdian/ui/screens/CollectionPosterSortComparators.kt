/*
 * Provides one reusable comparator for sorting map entries with comparable keys and values.
 */
package com.quaririo.zhengdian.ui.screens

/** 按值降序排列，值相同时按键升序。 */
private fun <K : Comparable<K>, V : Comparable<V>> compareEntriesByValueDescThenKey(): Comparator<Map.Entry<K, V>> {
    return compareByDescending(Map.Entry<K, V>::value).thenBy { it.key }
}
