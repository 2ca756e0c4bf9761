package com.quaririo.zhengdian.data.sync

import kotlinx.serialization.Serializable

// ── 消息 DTO ───────────────────────────────────────────

@Serializable
data class BlobsDoneMessage(
    val type: String = "blobsDone",
)
