/*
 * Four sync stages, declared in order from CONNECTING to SYNCING_PHOTOS.
 */
package com.quaririo.zhengdian.data.sync

enum class SyncStage {
    CONNECTING,
    AUTHENTICATING,
    COMPARING,
    SYNCING_PHOTOS,
}
