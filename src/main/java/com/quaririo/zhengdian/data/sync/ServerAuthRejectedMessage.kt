/*
 * Serializable "serverAuth" rejection: accepted defaults to false, and error code and message are
 * required.
 */
package com.quaririo.zhengdian.data.sync

import kotlinx.serialization.Serializable

@Serializable
data class ServerAuthRejectedMessage(
  val type: String = "serverAuth",
  val accepted: Boolean = false,
  val errorCode: String,
  val message: String
)
