/*
 * Identifies a group by catalog row, founding entry id, or bare name key.
 */
package com.quaririo.zhengdian.data.map

sealed interface CityGroupId {
    data class Catalog(
        val row: Int,
    ) : CityGroupId

    data class Local(
        val anchor: String,
    ) : CityGroupId

    data class Text(
        val key: String,
    ) : CityGroupId
}
