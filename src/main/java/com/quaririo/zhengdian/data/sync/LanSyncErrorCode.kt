/*
 * Lists the failure categories carried by LanSyncException's code.
 */
package com.quaririo.zhengdian.data.sync

enum class LanSyncErrorCode {
    SELF_PAIR,
    INVALID_TICKET,
    EXPIRED_TICKET,
    UNTRUSTED_PEER,
    CONNECT_TIMEOUT,
    PROTOCOL_ERROR,
}
