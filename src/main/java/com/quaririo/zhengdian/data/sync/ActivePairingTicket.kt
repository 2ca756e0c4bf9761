package com.quaririo.zhengdian.data.sync

/** 配对码及其创建、过期时间（毫秒）。 */
data class ActivePairingTicket(
    val ticketString: String,
    val createdAtMs: Long,
    val expiresAtMs: Long,
)
