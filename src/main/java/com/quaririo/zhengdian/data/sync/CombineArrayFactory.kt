/*
 * Supplies combineInternal with a fresh null-filled array holding one slot per flow.
 */
package com.quaririo.zhengdian.data.sync

import kotlinx.coroutines.flow.Flow

/** 为组合结果创建与 flows 等长的数组。 */
internal class CombineArrayFactory(
    private val flows: Array<Flow<*>>,
) : () -> Array<Any?> {
    override fun invoke(): Array<Any?> = arrayOfNulls(flows.size)
}
