/*
 * Pairs a post-save toast event with a Long token; equality covers both.
 */
package com.quaririo.zhengdian.ui

import com.quaririo.zhengdian.domain.PostSaveToastEvent

internal data class PostSaveToastState(
    val token: Long,
    val event: PostSaveToastEvent,
)
