/*
 * Lists the two poster orders with their stored strings. toggled switches between TILTED and
 * ALIGNED.
 */
package com.quaririo.zhengdian.domain

enum class CollectionPosterOrder(val rawValue: String) {
    TILTED("tilted"),
    ALIGNED("aligned"),
    ;

    fun toggled(): CollectionPosterOrder =
        if (this == TILTED) ALIGNED else TILTED
}
