/*
 * Serializable "serverAuth" reply: a required accepted flag, with device name, platform, error
 * code and message all optional.
 */
package com.quaririo.zhengdian.data.sync

import kotlinx.serialization.Serializable

@Serializable
data class ServerAuthIncoming(
  val type: String = "serverAuth",
  val accepted: Boolean,
  val deviceName: String? = null,
  val platform: String? = null,
  val errorCode: String? = null,
  val message: String? = null
)
