/*
 * Keeps this device's P-256 identity, its display name and the trusted peer list as three JSON
 * files under one directory. Every write goes through writeAtomic while holding a shared lock. The
 * matching StateFlow is updated only after that write returns, so subscribers see what was
 * persisted. Peer IDs are stored lowercased and compared without regard to case, and every save
 * re-sorts the list newest first. The identity is created on first access; a missing or unreadable
 * file falls back to a default instead of throwing.
 */
package com.quaririo.zhengdian.data.sync

import android.os.Build
import java.io.File
import java.security.KeyPair
import java.security.interfaces.ECPublicKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Android 端的持久化仓：本机身份（P-256 密钥对 + 长短 ID）、设备名与可信 peer 列表。
 *
 * 设计：
 * - 单文件 JSON，放在 [syncDir] 下，用原生 [File] + KotlinX Serialization 落盘，
 *   文件权限收紧为仅 owner 可读写。
 * - 通过 [StateFlow] 暴露，UI 可直接订阅。
 */
class AndroidLanSyncStores(
    private val syncDir: File,
) : LanSyncPeerStore {

    /**
     * ignoreUnknownKeys lets files that carry extra fields still decode; encodeDefaults writes
     * every field, including ones left at their default.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        prettyPrint = true
    }

    /**
     * Serialises file writes and the read-modify-write of the peer list; getTrustedPeer reads the
     * current snapshot without taking it.
     */
    private val lock = Any()

    private val identityFile = File(syncDir, "identity_p256.json")
    private val configFile = File(syncDir, "config.json")
    private val peersFile = File(syncDir, "trusted_peers.json")

    /** 懒加载：第一次访问时自动 ensure 密钥对存在。 */
    val identity: LocalIdentity by lazy { loadOrCreateIdentity() }

    /**
     * These two initializers run during construction and read files, so they must stay below the
     * File fields they use.
     */
    private val _deviceName = MutableStateFlow(loadOrDefaultDeviceName())
    val deviceName: StateFlow<String> = _deviceName.asStateFlow()

    private val _trustedPeers = MutableStateFlow(loadPeersFromDisk())
    val trustedPeers: StateFlow<List<TrustedPeer>> = _trustedPeers.asStateFlow()

    // ────────────────────────── 公开 API ──────────────────────────

    fun updateDeviceName(rawName: String): String {
        // Input that is only whitespace falls back to the model name. The returned value is what
        // was stored; for example, "  " yields Build.MODEL.
        val name = rawName.trim().ifEmpty { defaultDeviceName() }
        synchronized(lock) {
            ensureDir()
            val cfg = PersistedSyncConfig(deviceName = name)
            writeAtomic(configFile, json.encodeToString(cfg))
            _deviceName.value = name
        }
        return name
    }

    override fun getTrustedPeer(deviceIdHex: String): TrustedPeer? {
        val target = deviceIdHex.lowercase()
        return _trustedPeers.value.firstOrNull { it.deviceId.equals(target, ignoreCase = true) }
    }

    override fun upsertTrustedPeer(peer: TrustedPeer) {
        synchronized(lock) {
            val normalized = peer.copy(deviceId = peer.deviceId.lowercase())
            val list = _trustedPeers.value.toMutableList()
            val idx = list.indexOfFirst { it.deviceId.equals(normalized.deviceId, ignoreCase = true) }
            // An existing entry is replaced in place and a new one is put at the front, but
            // savePeersLocked re-sorts, so the final position depends only on timestamps.
            if (idx >= 0) list[idx] = normalized else list.add(0, normalized)
            savePeersLocked(list)
        }
    }

    override fun recordSyncCompleted(
        deviceIdHex: String,
        deviceName: String,
        platform: String,
        remoteAddr: String?,
        syncedAtMs: Long,
        summary: SyncSummary,
    ) {
        synchronized(lock) {
            val target = deviceIdHex.lowercase()
            val list = _trustedPeers.value.toMutableList()
            val idx = list.indexOfFirst { it.deviceId.equals(target, ignoreCase = true) }
            // An unknown device is ignored and nothing is written; a completed sync never creates
            // a trusted peer.
            if (idx < 0) return
            val old = list[idx]
            val mergedAddrs = mutableListOf<String>()
            if (!remoteAddr.isNullOrBlank()) mergedAddrs += remoteAddr
            for (addr in old.lastKnownAddrs) {
                if (addr.isNotBlank() && addr !in mergedAddrs) mergedAddrs += addr
                if (mergedAddrs.size >= 6) break
            }
            // A blank incoming name or platform keeps the stored value.
            list[idx] = old.copy(
                deviceName = deviceName.ifBlank { old.deviceName },
                platform = platform.ifBlank { old.platform },
                lastKnownAddrs = mergedAddrs.toList(),
                lastSyncedAtMs = syncedAtMs,
                lastSyncSummary = summary,
            )
            savePeersLocked(list)
        }
    }

    fun removeTrustedPeer(deviceIdHex: String) {
        synchronized(lock) {
            val target = deviceIdHex.lowercase()
            // An ID that matches nothing still rewrites the file with the same list.
            val list = _trustedPeers.value.filterNot { it.deviceId.equals(target, ignoreCase = true) }
            savePeersLocked(list)
        }
    }

    // ────────────────────────── 内部 ──────────────────────────

    private fun savePeersLocked(peers: List<TrustedPeer>) {
        // Peers never synced sort by pairedAtMs; sortedByDescending is stable, so equal keys keep
        // their order.
        val sorted = peers.sortedByDescending { it.lastSyncedAtMs ?: it.pairedAtMs }
        ensureDir()
        writeAtomic(peersFile, json.encodeToString(PersistedTrustedPeers(sorted)))
        // Published only after the write succeeds, so if writeAtomic throws, the in-memory list
        // stays unchanged.
        _trustedPeers.value = sorted
    }

    private fun loadOrCreateIdentity(): LocalIdentity = synchronized(lock) {
        ensureDir()
        if (identityFile.isFile) {
            // Any decode or key-parsing failure yields null, and control falls through to generate
            // a fresh key pair that overwrites the file.
            val loaded = runCatching {
                val raw = identityFile.readText(Charsets.UTF_8)
                val persisted = json.decodeFromString<PersistedIdentity>(raw)
                val pkcs8 = LanSyncCrypto.base64UrlDecode(persisted.privateKeyPkcs8B64Url)
                val pub65 = LanSyncCrypto.base64UrlDecode(persisted.publicKeyX962B64Url)
                val priv = LanSyncCrypto.decodePkcs8PrivateKey(pkcs8)
                val pubK = LanSyncCrypto.decodePublicKeyX962(pub65)
                val kp = KeyPair(pubK, priv)
                // The device ID is recomputed from the stored public key rather than read from
                // disk.
                val deviceIdHex = LanSyncCrypto.deriveDeviceIdHex(pub65)
                LocalIdentity(
                    keyPair = kp,
                    publicKey65B = pub65,
                    publicKeyB64Url = persisted.publicKeyX962B64Url,
                    deviceIdHex = deviceIdHex,
                    shortId = LanSyncCrypto.shortId(deviceIdHex),
                )
            }.getOrNull()
            if (loaded != null) return loaded
        }
        val kp = LanSyncCrypto.generateP256KeyPair()
        // The cast assumes generateP256KeyPair returns an EC key; the 65-byte X9.62 form is what
        // gets persisted and hashed into the ID.
        val pub65 = LanSyncCrypto.encodePublicKeyX962(kp.public as ECPublicKey)
        val persisted = PersistedIdentity(
            privateKeyPkcs8B64Url = LanSyncCrypto.base64UrlEncode(kp.private.encoded),
            publicKeyX962B64Url = LanSyncCrypto.base64UrlEncode(pub65),
        )
        writeAtomic(identityFile, json.encodeToString(persisted))
        restrictOwnerOnly(identityFile)
        val deviceIdHex = LanSyncCrypto.deriveDeviceIdHex(pub65)
        LocalIdentity(
            keyPair = kp,
            publicKey65B = pub65,
            publicKeyB64Url = persisted.publicKeyX962B64Url,
            deviceIdHex = deviceIdHex,
            shortId = LanSyncCrypto.shortId(deviceIdHex),
        )
    }

    private fun loadOrDefaultDeviceName(): String = synchronized(lock) {
        if (!configFile.isFile) return defaultDeviceName()
        runCatching {
            val cfg = json.decodeFromString<PersistedSyncConfig>(configFile.readText(Charsets.UTF_8))
            cfg.deviceName.trim().takeIf { it.isNotEmpty() } ?: defaultDeviceName()
        }.getOrElse { defaultDeviceName() }
    }

    private fun loadPeersFromDisk(): List<TrustedPeer> = synchronized(lock) {
        // A missing file means no peers; a corrupt one also loads as empty and is overwritten by
        // the next save.
        if (!peersFile.isFile) return emptyList()
        runCatching {
            json.decodeFromString<PersistedTrustedPeers>(peersFile.readText(Charsets.UTF_8)).peers
        }.getOrElse { emptyList() }
    }

    private fun ensureDir() {
        if (!syncDir.exists()) syncDir.mkdirs()
    }

    /**
     * 原子写文件：先写到 .tmp，再 rename（失败则复制覆盖）；增加 owner-only 权限。
     */
    private fun writeAtomic(target: File, content: String) {
        // The temp file sits in the same directory, so the rename stays within one filesystem.
        val tmp = File(target.parentFile, target.name + ".tmp")
        tmp.writeText(content, Charsets.UTF_8)
        restrictOwnerOnly(tmp)
        // renameTo reports failure by returning false. The copy fallback is then used, which is
        // not atomic.
        if (!tmp.renameTo(target)) {
            tmp.copyTo(target, overwrite = true)
            tmp.delete()
        }
        restrictOwnerOnly(target)
    }

    private fun restrictOwnerOnly(file: File) {
        runCatching {
            // Clearing the permission for everyone and then granting it to the owner only leaves
            // the file owner-only; any failure is swallowed.
            file.setReadable(false, false)
            file.setReadable(true, true)
            file.setWritable(false, false)
            file.setWritable(true, true)
        }
    }

    private fun defaultDeviceName(): String {
        // A null or blank model name falls back to the literal "Android".
        val model = Build.MODEL?.trim()
        if (!model.isNullOrEmpty()) return model
        return "Android"
    }

    // ────────────────────────── 数据类 ──────────────────────────

    data class LocalIdentity(
        val keyPair: KeyPair,
        val publicKey65B: ByteArray,
        val publicKeyB64Url: String,
        val deviceIdHex: String,
        val shortId: String,
    )
}
