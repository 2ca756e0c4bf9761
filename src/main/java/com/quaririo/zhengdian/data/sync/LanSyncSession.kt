/*
 * Runs one authenticated, encrypted LAN sync exchange over an already connected socket, either as
 * the dialing side (runClient) or the accepting side (handleServerConnection). Both sides first
 * swap plaintext hello frames carrying an identity key, a fresh P-256 ephemeral key and a 16-byte
 * nonce; each signs the same transcript of those values, and ECDH over the ephemeral keys yields
 * the keys for an EncryptedSyncChannel. After authentication each side records the peer, swaps
 * manifests, builds a merge plan and fetches missing blobs from the other in a fixed mirrored
 * order. Finally each side applies the plan and they swap syncComplete summaries. Staged blob
 * files live in a per-session directory that is deleted on exit.
 */
package com.quaririo.zhengdian.data.sync

import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.Socket
import java.security.MessageDigest
import java.security.interfaces.ECPublicKey
import java.util.Locale
import java.util.UUID
import kotlinx.serialization.json.Json

/**
 * Runs one LAN sync TCP session as either client or server (pairing or trusted sync).
 */
object LanSyncSession {
  /**
   * Number of manifest items per manifestChunk message; for example 450 local items are sent as
   * chunks of 200, 200 and 50, followed by manifestEnd with totalItems=450.
   */
  const val MANIFEST_BATCH_SIZE = 200
  /**
   * encodeDefaults writes fields even when they hold their default values. ignoreUnknownKeys lets
   * one frame be decoded first as ControlEnvelope, to read its type, and then again as the
   * concrete message.
   */
  val protocolJson = Json {
    encodeDefaults = true
    ignoreUnknownKeys = true
  }

  /**
   * Parent for per-session staging directories under the JVM temp directory; each session adds its
   * own randomly named subdirectory beneath it.
   */
  fun defaultStagingRootDir(): File {
    return File(System.getProperty("java.io.tmpdir"), "zhengdian-lan-sync-staging")
  }

  /**
   * Drives the dialing side. expectedDeviceIdHex is the id the server's identity key must derive
   * to. In "sync" mode expectedPeerPub65B must also equal that key byte for byte; in "pair" mode
   * pairTokenHex is sent instead. Returns both sides' change summaries and throws LanSyncException
   * on trust or protocol failures.
   */
  suspend fun runClient(
      socket: Socket,
      node: LanSyncNodeConfig,
      storage: LanSyncStorage,
      peerStore: LanSyncPeerStore,
      mode: String,
      expectedDeviceIdHex: String,
      expectedPeerPub65B: ByteArray? = null,
      pairTokenHex: String? = null,
      remoteAddrForRecord: String? = null,
      stagingRootDir: File = defaultStagingRootDir(),
      onProgress: (SyncProgress) -> Unit = {},
  ): LanSyncSessionOutcome {
    // Any other mode fails here with IllegalArgumentException rather than LanSyncException.
    require(mode == "pair" || mode == "sync")
    // Rejected before any bytes are written, so a device never handshakes with its own id.
    if (expectedDeviceIdHex.equals(node.deviceIdHex, ignoreCase = true)) {
      throw LanSyncException(LanSyncErrorCode.SELF_PAIR, "Cannot pair or sync with self")
    }

    val out = socket.getOutputStream()
    val inRaw = socket.getInputStream()
    val inData = DataInputStream(inRaw)

    onProgress(SyncProgress(SyncStage.AUTHENTICATING))
    // A new ephemeral key pair and nonce for every session make the transcript, and so the session
    // keys, unique to this connection.
    val clientEph = LanSyncCrypto.generateP256KeyPair()
    val clientEphPub = clientEph.public as ECPublicKey
    val clientEphPub65B = LanSyncCrypto.encodePublicKeyX962(clientEphPub)
    val clientNonce16B = LanSyncCrypto.randomBytes(16)

    val hello =
        ClientHelloMessage(
            protocolVersion = 1,
            mode = mode,
            clientIdentityPub = node.identityPubB64Url,
            clientEphemeralPub = LanSyncCrypto.base64UrlEncode(clientEphPub65B),
            clientNonce = LanSyncCrypto.base64UrlEncode(clientNonce16B),
        )
    // The hello travels as an unencrypted raw frame because no session keys exist yet. Both hello
    // directions are capped at 16384 bytes.
    LanSyncFraming.writeRawFrame(
        out,
        protocolJson.encodeToString(ClientHelloMessage.serializer(), hello).toByteArray(Charsets.UTF_8),
        maxBytes = 16384,
    )

    val serverHelloBytes =
        LanSyncFraming.readRawFrame(
            inData,
            maxBytes = 16384,
        )
    val serverHello = decodeJson<ServerHelloMessage>(String(serverHelloBytes, Charsets.UTF_8))
    // Only version 1 is understood; any other value ends the session before keys are derived.
    if (serverHello.protocolVersion != 1) {
      throw LanSyncException(LanSyncErrorCode.PROTOCOL_ERROR, "Unsupported protocolVersion=${serverHello.protocolVersion}")
    }

    // 65 bytes is an uncompressed X9.62 P-256 point and 16 is the nonce size. The DER signature
    // has no fixed length, so its length check is skipped with null.
    val serverIdentityPub65B = decodeBase64UrlChecked(serverHello.serverIdentityPub, 65)
    val serverEphPub65B = decodeBase64UrlChecked(serverHello.serverEphemeralPub, 65)
    val serverNonce16B = decodeBase64UrlChecked(serverHello.serverNonce, 16)
    val serverSigner = decodeBase64UrlChecked(serverHello.serverSignatureDer, expectedLen = null)

    // The id is derived from the received key rather than read from the message, so the key must
    // be the one belonging to the device the caller dialed.
    val serverDeviceId = LanSyncCrypto.deriveDeviceIdHex(serverIdentityPub65B)
    if (!serverDeviceId.equals(expectedDeviceIdHex, ignoreCase = true)) {
      throw LanSyncException(LanSyncErrorCode.UNTRUSTED_PEER, "Server deviceId mismatch")
    }
    // Sync mode pins the exact stored identity key; pair mode relies on the device id match and
    // the pairing token checked by the server.
    if (mode == "sync") {
      val expectedPub = expectedPeerPub65B ?: throw LanSyncException(LanSyncErrorCode.UNTRUSTED_PEER, "Missing expected trusted key")
      if (!serverIdentityPub65B.contentEquals(expectedPub)) {
        throw LanSyncException(LanSyncErrorCode.UNTRUSTED_PEER, "Server public key mismatch")
      }
    }

    // A bad identity key is reported as an untrusted peer, while a bad ephemeral key is treated as
    // a protocol error.
    val serverIdentityKey =
      try {
        LanSyncCrypto.decodePublicKeyX962(serverIdentityPub65B)
      } catch (e: Throwable) {
        throw LanSyncException(LanSyncErrorCode.UNTRUSTED_PEER, "Invalid server identity key", e)
      }
    val serverEphemeralKey =
      try {
        LanSyncCrypto.decodePublicKeyX962(serverEphPub65B)
      } catch (e: Throwable) {
        throw LanSyncException(LanSyncErrorCode.PROTOCOL_ERROR, "Invalid server ephemeral key", e)
      }

    // Field order and values must match the server's buildTranscript call in
    // handleServerConnection exactly; any difference makes the signature checks on both sides
    // fail.
    val transcript =
      LanSyncCrypto.buildTranscript(
        mode = mode,
        clientIdentityPub65B = node.identityPub65B,
        clientEphemeralPub65B = clientEphPub65B,
        clientNonce16B = clientNonce16B,
        serverIdentityPub65B = serverIdentityPub65B,
        serverEphemeralPub65B = serverEphPub65B,
        serverNonce16B = serverNonce16B,
      )
    // A valid signature shows that the holder of the announced identity key signed this session's
    // ephemeral keys and nonces, not values from another session.
    if (!LanSyncCrypto.verifyEcdsaSha256Der(serverIdentityKey, transcript, serverSigner)) {
      throw LanSyncException(LanSyncErrorCode.UNTRUSTED_PEER, "Server signature verification failed")
    }

    // Session keys come from the ephemeral ECDH secret bound to the transcript. The client sends
    // with c2sKey and receives with s2cKey, mirroring the server.
    val sharedSecret = LanSyncCrypto.computeEcdhSharedSecret(clientEph.private, serverEphemeralKey)
    val keys = LanSyncCrypto.deriveSessionKeys(sharedSecret, transcript)
    val channel =
        EncryptedSyncChannel(
            rawInput = inData,
            rawOutput = out,
            sendKey = keys.c2sKey,
            recvKey = keys.s2cKey,
        )

    // The client signs the same transcript with its identity key, and the signature is sent only
    // inside the encrypted channel.
    val clientSigner = LanSyncCrypto.signEcdsaSha256Der(node.identityKeyPair.private, transcript)
    val auth =
      ClientAuthMessage(
        clientSignatureDer = LanSyncCrypto.base64UrlEncode(clientSigner),
        pairTokenHex =
          if (mode == "pair") {
            // Lowercased here; the server also trims and lowercases before consuming, so the
            // token's hex case does not matter.
            pairTokenHex?.lowercase(Locale.ROOT)
          } else {
            null
          },
        deviceName = node.deviceName,
        platform = node.platform,
        listenPort = node.listenPort,
      )
    channel.sendJson(protocolJson.encodeToString(ClientAuthMessage.serializer(), auth))

    // The reply is read through one type carrying both the accepted flag and the optional error
    // fields, since the server sends either an accepted or a rejected message.
    val authRespText = channel.readJson()
    val authResp = decodeJson<ServerAuthIncoming>(authRespText)
    if (authResp.type != "serverAuth") {
      throw LanSyncException(LanSyncErrorCode.PROTOCOL_ERROR, "Expected serverAuth, got ${authResp.type}")
    }
    if (!authResp.accepted) {
      // The server sends "invalid_token" for a token that is unknown, already used or expired, and
      // this maps to EXPIRED_TICKET. Unknown codes become PROTOCOL_ERROR.
      val code =
        when (authResp.errorCode) {
          "untrusted_peer" -> LanSyncErrorCode.UNTRUSTED_PEER
          "invalid_token" -> LanSyncErrorCode.EXPIRED_TICKET
          else -> LanSyncErrorCode.PROTOCOL_ERROR
        }
      throw LanSyncException(code, authResp.message ?: authResp.errorCode ?: "Rejected")
    }

    val now = System.currentTimeMillis()
    // A blank or missing name falls back to the first 8 characters of the device id, and a missing
    // platform defaults to "ios".
    val remoteDevice = authResp.deviceName?.takeIf { it.isNotBlank() } ?: serverDeviceId.take(8)
    val remotePlatform = authResp.platform ?: "ios"
    // An existing record keeps pairedAtMs and its last sync data, while name, platform, addresses
    // and the verified key are refreshed. A new record gets pairedAtMs = now.
    val peer =
        peerStore.getTrustedPeer(serverDeviceId)?.let { existing ->
          TrustedPeer(
              deviceId = serverDeviceId,
              identityPubB64Url = serverHello.serverIdentityPub,
              deviceName = remoteDevice,
              platform = remotePlatform,
              lastKnownAddrs = mergeKnownAddrs(remoteAddrForRecord, existing.lastKnownAddrs),
              pairedAtMs = existing.pairedAtMs,
              lastSyncedAtMs = existing.lastSyncedAtMs,
              lastSyncSummary = existing.lastSyncSummary,
          )
        }
            ?: TrustedPeer(
                deviceId = serverDeviceId,
                identityPubB64Url = serverHello.serverIdentityPub,
                deviceName = remoteDevice,
                platform = remotePlatform,
                lastKnownAddrs = mergeKnownAddrs(remoteAddrForRecord, emptyList()),
                pairedAtMs = now,
                lastSyncedAtMs = null,
                lastSyncSummary = null,
            )
    // The trust record is written before any data is exchanged, so a failure during the sync steps
    // below does not roll it back here.
    peerStore.upsertTrustedPeer(peer)

    onProgress(SyncProgress(SyncStage.COMPARING))
    // The client sends its manifest first and then reads the server's; the server reads first, so
    // neither side waits on the other.
    val localManifest = storage.snapshotManifest()
    sendManifest(channel, localManifest)
    val remoteManifest = receiveManifest(channel)

    // Argument order matters: the local manifest comes first and the remote one second, on both
    // sides.
    val plan = LanSyncDigestAndMerge.resolveMerge(localManifest, remoteManifest)

    // A random UUID directory name keeps concurrent sessions from sharing staging files; the
    // directory is created only when a blob is actually expected.
    val stagingDir = File(stagingRootDir, "lan-sync-staging-${UUID.randomUUID()}")
    try {
      // The client's wantBlobs is requested and fully received before it serves the server's
      // request; the server runs these two steps in the opposite order.
      val wantBlobs = LanSyncDigestAndMerge.buildWantBlobs(plan.entriesToFetchBlobs)
      val staged =
          if (wantBlobs.isNotEmpty()) {
            onProgress(SyncProgress(SyncStage.SYNCING_PHOTOS, 0, wantBlobs.size))
            receiveRequestedBlobsAsInitiator(channel, wantBlobs, stagingDir) { received, total ->
              onProgress(SyncProgress(SyncStage.SYNCING_PHOTOS, received, total))
            }
          } else {
            // Still called with an empty list so the wantBlobs message is always sent, because the
            // server's servePeerWantBlobs always waits for one.
            receiveRequestedBlobsAsInitiator(channel, emptyList(), stagingDir) { _, _ -> }
          }

      servePeerWantBlobs(channel, storage)

      // The plan is applied only after both transfers finish; staged maps each received blobKey to
      // its length- and hash-verified staging file.
      val summary = storage.applyMergeResult(plan, staged)
      // The client sends its syncComplete first and then waits for the server's; the server reads
      // first and replies.
      channel.sendJson(
          protocolJson.encodeToString(
              SyncCompleteMessage.serializer(),
              SyncCompleteMessage(
                  added = summary.added,
                  updated = summary.updated,
                  deleted = summary.deleted,
              ),
          ),
      )

      val remoteCompleteText = channel.readJson()
      val remoteComplete = decodeJson<SyncCompleteMessage>(remoteCompleteText)
      val completedAt = System.currentTimeMillis()
      peerStore.recordSyncCompleted(
          deviceIdHex = serverDeviceId,
          deviceName = remoteDevice,
          platform = remotePlatform,
          remoteAddr = remoteAddrForRecord,
          syncedAtMs = completedAt,
          summary = summary,
      )
      // Re-reads the store to pick up what recordSyncCompleted wrote, and falls back to a local
      // copy with the new sync fields if the peer is missing.
      val updatedPeer = peerStore.getTrustedPeer(serverDeviceId) ?: peer.copy(
          lastSyncedAtMs = completedAt,
          lastSyncSummary = summary,
      )
      return LanSyncSessionOutcome(
          peer = updatedPeer,
          localSummary = summary,
          remoteSummary =
              SyncSummary(
                  added = remoteComplete.added,
                  updated = remoteComplete.updated,
                  deleted = remoteComplete.deleted,
              ),
          wasPairing = mode == "pair",
      )
    } finally {
      // Runs on success and failure alike; runCatching keeps a cleanup error from replacing the
      // original exception.
      runCatching { stagingDir.deleteRecursively() }
    }
  }

  /**
   * Serves one accepted connection through the same handshake from the other side.
   * onPeerAuthenticated fires after the acceptance is sent, onProgress is keyed by the remote
   * device id, onFailed fires only for failures during the data exchange, and onCompleted fires
   * just before returning. Failures during the handshake only throw.
   */
  suspend fun handleServerConnection(
      socket: Socket,
      node: LanSyncNodeConfig,
      storage: LanSyncStorage,
      peerStore: LanSyncPeerStore,
      tokenStore: LanSyncTokenStore,
      stagingRootDir: File = defaultStagingRootDir(),
      onPeerAuthenticated: (TrustedPeer, Boolean) -> Unit = { _, _ -> },
      onProgress: (String, SyncProgress) -> Unit = { _, _ -> },
      onFailed: (String?, Boolean, Throwable) -> Unit = { _, _, _ -> },
      onCompleted: (LanSyncSessionOutcome) -> Unit = {},
  ): LanSyncSessionOutcome {
    val sessionOut = socket.getOutputStream()
    val sessionIn = DataInputStream(socket.getInputStream())

    val helloBytes =
      LanSyncFraming.readRawFrame(
        sessionIn,
        16384,
      )
    val clientHello = decodeJson<ClientHelloMessage>(String(helloBytes, Charsets.UTF_8))
    if (clientHello.protocolVersion != 1) {
      throw LanSyncException(LanSyncErrorCode.PROTOCOL_ERROR, "Unsupported protocolVersion=${clientHello.protocolVersion}")
    }
    // The server validates the mode itself because it comes from the remote client.
    if (clientHello.mode != "pair" && clientHello.mode != "sync") {
      throw LanSyncException(LanSyncErrorCode.PROTOCOL_ERROR, "Invalid mode=${clientHello.mode}")
    }

    val clientIdentityPub65B = decodeBase64UrlChecked(clientHello.clientIdentityPub, 65)
    val clientEphemeralPub65B = decodeBase64UrlChecked(clientHello.clientEphemeralPub, 65)
    val clientNonce16B = decodeBase64UrlChecked(clientHello.clientNonce, 16)

    val clientIdentityKey =
      try {
        LanSyncCrypto.decodePublicKeyX962(clientIdentityPub65B)
      } catch (e: Throwable) {
        throw LanSyncException(LanSyncErrorCode.UNTRUSTED_PEER, "Invalid client identity key", e)
      }
    val clientEphemeralKey =
      try {
        LanSyncCrypto.decodePublicKeyX962(clientEphemeralPub65B)
      } catch (e: Throwable) {
        throw LanSyncException(LanSyncErrorCode.PROTOCOL_ERROR, "Invalid client ephemeral key", e)
      }

    // The client's id is derived from its key, and a client holding this node's own identity is
    // refused.
    val remoteDeviceId = LanSyncCrypto.deriveDeviceIdHex(clientIdentityPub65B)
    if (remoteDeviceId.equals(node.deviceIdHex, ignoreCase = true)) {
      throw LanSyncException(LanSyncErrorCode.SELF_PAIR, "Client deviceId matches server")
    }

    val wasPairing = clientHello.mode == "pair"

    // The server creates its ephemeral key and nonce, then signs the transcript before sending its
    // hello, so the hello carries the signature.
    val serverEph = LanSyncCrypto.generateP256KeyPair()
    val serverEphPub65B = LanSyncCrypto.encodePublicKeyX962(serverEph.public as ECPublicKey)
    val serverNonce16B = LanSyncCrypto.randomBytes(16)
    val serverTranscript =
        LanSyncCrypto.buildTranscript(
            mode = clientHello.mode,
            clientIdentityPub65B = clientIdentityPub65B,
            clientEphemeralPub65B = clientEphemeralPub65B,
            clientNonce16B = clientNonce16B,
            serverIdentityPub65B = node.identityPub65B,
            serverEphemeralPub65B = serverEphPub65B,
            serverNonce16B = serverNonce16B,
        )
    val serverSigner = LanSyncCrypto.signEcdsaSha256Der(node.identityKeyPair.private, serverTranscript)

    val serverHello =
        ServerHelloMessage(
            protocolVersion = 1,
            serverIdentityPub = node.identityPubB64Url,
            serverEphemeralPub = LanSyncCrypto.base64UrlEncode(serverEphPub65B),
            serverNonce = LanSyncCrypto.base64UrlEncode(serverNonce16B),
            serverSignatureDer = LanSyncCrypto.base64UrlEncode(serverSigner),
        )
    LanSyncFraming.writeRawFrame(
        sessionOut,
        protocolJson.encodeToString(ServerHelloMessage.serializer(), serverHello).toByteArray(Charsets.UTF_8),
        16384,
    )

    // Mirrors the client's derivation from the same transcript; the server sends with s2cKey and
    // receives with c2sKey.
    val sharedSecret2 = LanSyncCrypto.computeEcdhSharedSecret(serverEph.private, clientEphemeralKey)
    val keys2 = LanSyncCrypto.deriveSessionKeys(sharedSecret2, serverTranscript)
    val channel =
        EncryptedSyncChannel(
            rawInput = sessionIn,
            rawOutput = sessionOut,
            sendKey = keys2.s2cKey,
            recvKey = keys2.c2sKey,
        )

    // The first encrypted message must be clientAuth; any other type ends the session.
    val clientAuthText = channel.readJson()
    val clientAuth = decodeJson<ClientAuthMessage>(clientAuthText)
    if (clientAuth.type != "clientAuth") {
      throw LanSyncException(LanSyncErrorCode.PROTOCOL_ERROR, "Expected clientAuth")
    }
    val clientSigner = decodeBase64UrlChecked(clientAuth.clientSignatureDer, expectedLen = null)
    // On failure, a rejection is sent over the encrypted channel before throwing, so the client
    // receives the error code rather than a bare disconnect.
    if (!LanSyncCrypto.verifyEcdsaSha256Der(clientIdentityKey, serverTranscript, clientSigner)) {
      channel.sendJson(
          protocolJson.encodeToString(
              ServerAuthRejectedMessage.serializer(),
              ServerAuthRejectedMessage(
                  errorCode = "untrusted_peer",
                  message = "Client signature verification failed",
              ),
          ),
      )
      throw LanSyncException(LanSyncErrorCode.UNTRUSTED_PEER, "Client signature verification failed")
    }

    if (clientHello.mode == "pair") {
      // A null or empty token is rejected without touching the token store. Otherwise
      // consumePairToken decides, so a token rejected there fails the pairing.
      val tokenHex = clientAuth.pairTokenHex?.trim()?.lowercase(Locale.ROOT)
      if (tokenHex.isNullOrEmpty() || !tokenStore.consumePairToken(tokenHex)) {
        channel.sendJson(
            protocolJson.encodeToString(
                ServerAuthRejectedMessage.serializer(),
                ServerAuthRejectedMessage(
                    errorCode = "invalid_token",
                    message = "Pairing token is invalid, already used, or expired",
                ),
            ),
        )
        throw LanSyncException(LanSyncErrorCode.EXPIRED_TICKET, "Pairing token invalid or expired")
      }
    } else {
      // Sync requires a stored peer whose saved key decodes and equals the presented key byte for
      // byte; a stored key that fails to decode counts as untrusted.
      val trusted = peerStore.getTrustedPeer(remoteDeviceId)
      val trustedPub = trusted?.let { runCatching { LanSyncCrypto.base64UrlDecode(it.identityPubB64Url) }.getOrNull() }
      if (trusted == null || trustedPub == null || !trustedPub.contentEquals(clientIdentityPub65B)) {
        channel.sendJson(
            protocolJson.encodeToString(
                ServerAuthRejectedMessage.serializer(),
                ServerAuthRejectedMessage(
                    errorCode = "untrusted_peer",
                    message = "Peer is not trusted",
                ),
            ),
        )
        throw LanSyncException(LanSyncErrorCode.UNTRUSTED_PEER, "Untrusted sync peer")
      }
    }

    // substringBefore('%') drops an IPv6 zone suffix, for example "fe80::1%wlan0" becomes
    // "fe80::1". The recorded port is the client's advertised listenPort, not the socket's source
    // port, and is kept only within 1..65535.
    val remoteSocketAddr = socket.inetAddress?.hostAddress?.substringBefore('%')
    val remoteAddrForRecord =
      if (!remoteSocketAddr.isNullOrBlank() &&
          clientAuth.listenPort in 1..65535
      ) {
        LanSyncTicket.formatHostPort(remoteSocketAddr, clientAuth.listenPort)
      } else {
        null
      }

    val now = System.currentTimeMillis()
    // Looked up here for both modes, since pair mode did not query the store earlier.
    val existing = peerStore.getTrustedPeer(remoteDeviceId)
    val remoteDevice = clientAuth.deviceName.takeIf { it.isNotBlank() } ?: remoteDeviceId.take(8)
    // Blank values fall back the same way as on the client: 8 id characters for the name and "ios"
    // for the platform.
    val remotePlatform = clientAuth.platform.takeIf { it.isNotBlank() } ?: "ios"
    val peer =
        TrustedPeer(
            deviceId = remoteDeviceId,
            identityPubB64Url = clientHello.clientIdentityPub,
            deviceName = remoteDevice,
            platform = remotePlatform,
            lastKnownAddrs =
                mergeKnownAddrs(
                    remoteAddrForRecord,
                    existing?.lastKnownAddrs ?: emptyList(),
                ),
            pairedAtMs = existing?.pairedAtMs ?: now,
            lastSyncedAtMs = existing?.lastSyncedAtMs,
            lastSyncSummary = existing?.lastSyncSummary,
        )
    // The peer is stored before the acceptance is sent, so a client that sees acceptance has been
    // recorded.
    peerStore.upsertTrustedPeer(peer)

    channel.sendJson(
        protocolJson.encodeToString(
            ServerAuthAcceptedMessage.serializer(),
            ServerAuthAcceptedMessage(
                deviceName = node.deviceName,
                platform = node.platform,
            ),
        ),
    )

    // Called outside the try block below, so an exception from this callback is not passed to
    // onFailed.
    onPeerAuthenticated(peer, wasPairing)
    val stagingDir = File(stagingRootDir, "lan-sync-staging-${UUID.randomUUID()}")

    try {
      onProgress(remoteDeviceId, SyncProgress(SyncStage.COMPARING))
      // Mirrors the client's order: read the remote manifest first, then send the local one.
      val remoteManifest = receiveManifest(channel)
      val localManifest = storage.snapshotManifest()
      sendManifest(channel, localManifest)

      val plan = LanSyncDigestAndMerge.resolveMerge(localManifest, remoteManifest)

      // The server serves first because the client sends its wantBlobs before reading anything
      // else.
      servePeerWantBlobs(channel, storage)

      // Then the server makes its own request; the empty-list call still sends wantBlobs, which
      // the client's servePeerWantBlobs waits for.
      val wantBlobs = LanSyncDigestAndMerge.buildWantBlobs(plan.entriesToFetchBlobs)
      val staged =
          if (wantBlobs.isNotEmpty()) {
            onProgress(remoteDeviceId, SyncProgress(SyncStage.SYNCING_PHOTOS, 0, wantBlobs.size))
            receiveRequestedBlobsAsInitiator(channel, wantBlobs, stagingDir) { received, total ->
              onProgress(remoteDeviceId, SyncProgress(SyncStage.SYNCING_PHOTOS, received, total))
            }
          } else {
            receiveRequestedBlobsAsInitiator(channel, emptyList(), stagingDir) { _, _ -> }
          }

      val summary = storage.applyMergeResult(plan, staged)

      // The client's summary is read before the server sends its own, matching the client's
      // send-then-read order.
      val client1Complete = channel.readJson()
      val client1CompleteMsg = decodeJson<SyncCompleteMessage>(client1Complete)
      channel.sendJson(
          protocolJson.encodeToString(
              SyncCompleteMessage.serializer(),
              SyncCompleteMessage(
                  added = summary.added,
                  updated = summary.updated,
                  deleted = summary.deleted,
              ),
          ),
      )

      val completedAt = System.currentTimeMillis()
      peerStore.recordSyncCompleted(
          deviceIdHex = remoteDeviceId,
          deviceName = remoteDevice,
          platform = remotePlatform,
          remoteAddr = remoteAddrForRecord,
          syncedAtMs = completedAt,
          summary = summary,
      )
      val updatedPeer = peerStore.getTrustedPeer(remoteDeviceId) ?: peer.copy(
          lastSyncedAtMs = completedAt,
          lastSyncSummary = summary,
      )

      val result =
        LanSyncSessionOutcome(
            peer = updatedPeer,
            localSummary = summary,
            remoteSummary =
                SyncSummary(
                    added = client1CompleteMsg.added,
                    updated = client1CompleteMsg.updated,
                    deleted = client1CompleteMsg.deleted,
                ),
            wasPairing = wasPairing,
        )
      onCompleted(result)
      return result
    } catch (e: Throwable) {
      onFailed(remoteDeviceId, wasPairing, e)
      throw e
    } finally {
      runCatching { stagingDir.deleteRecursively() }
    }
  }

  /**
   * Always ends with manifestEnd; an empty list is sent as manifestEnd(totalItems=0) alone.
   */
  private fun sendManifest(
      channel: EncryptedSyncChannel,
      entries: List<SyncManifestItem>,
  ) {
    if (entries.isNotEmpty()) {
      entries.chunked(MANIFEST_BATCH_SIZE).forEach { chunk ->
        channel.sendJson(
            protocolJson.encodeToString(
                ManifestChunkMessage.serializer(),
                ManifestChunkMessage(items = chunk),
            ),
        )
      }
    }
    channel.sendJson(
        protocolJson.encodeToString(
            ManifestEndMessage.serializer(),
            ManifestEndMessage(totalItems = entries.size),
        ),
    )
  }

  /**
   * Collects manifestChunk items until manifestEnd and checks that the declared total matches what
   * arrived; any other message type is a protocol error.
   */
  private fun receiveManifest(channel: EncryptedSyncChannel): List<SyncManifestItem> {
    val items = mutableListOf<SyncManifestItem>()
    while (true) {
      val text = channel.readJson()
      // The same text is decoded twice: first as ControlEnvelope to choose the branch, then as the
      // concrete message.
      val envelope = decodeJson<ControlEnvelope>(text)
      when (envelope.type) {
        "manifestChunk" -> {
          val chunk = decodeJson<ManifestChunkMessage>(text)
          items.addAll(chunk.items)
        }
        "manifestEnd" -> {
          val end = decodeJson<ManifestEndMessage>(text)
          if (end.totalItems != items.size) {
            throw LanSyncException(
                LanSyncErrorCode.PROTOCOL_ERROR,
                "Manifest totalItems mismatch: expected=${end.totalItems} actual=${items.size}",
            )
          }
          return items
        }
        else -> {
          throw LanSyncException(
              LanSyncErrorCode.PROTOCOL_ERROR,
              "Unexpected message during manifest exchange: ${envelope.type}",
          )
        }
      }
    }
  }

  /**
   * Answers one wantBlobs request in order. A blob the storage cannot read gets blobMissing; any
   * other blob gets blobStart with its length and SHA-256, then binary chunks, then blobEnd.
   * blobsDone follows the last item.
   */
  private suspend fun servePeerWantBlobs(
      channel: EncryptedSyncChannel,
      storage: LanSyncStorage,
  ) {
    val wantJson = channel.readJson()
    val wantBlobs = decodeJson<WantBlobsMessage>(wantJson)
    if (wantBlobs.type != "wantBlobs") {
      throw LanSyncException(LanSyncErrorCode.PROTOCOL_ERROR, "Expected wantBlobs, got ${wantBlobs.type}")
    }
    // One 256 KiB buffer is reused for every chunk of every blob.
    val buffer = ByteArray(262144)
    for (item in wantBlobs.blobs) {
      val blob = storage.readBlob(item.blobKey, item.isCutout)
      if (blob == null) {
        channel.sendJson(
            protocolJson.encodeToString(
                BlobMissingMessage.serializer(),
                BlobMissingMessage(blobKey = item.blobKey),
            ),
        )
        continue
      }
      channel.sendJson(
          protocolJson.encodeToString(
              BlobStartMessage.serializer(),
              BlobStartMessage(
                  blobKey = item.blobKey,
                  ext = blob.ext,
                  totalBytes = blob.totalBytes,
                  sha256 = blob.sha256Hex,
              ),
          ),
      )
      blob.openStream().use { stream ->
        while (true) {
          // readFullChunk fills the buffer unless the stream ends, so every chunk but the last is
          // full size; 0 means the blob is finished.
          val bytesRead = readFullChunk(stream, buffer)
          if (bytesRead <= 0) {
            break
          }
          // A short final read is trimmed so only real bytes are sent; for example a 300000-byte
          // blob goes out as 262144 bytes and then 37856 bytes.
          val payload = if (bytesRead == buffer.size) buffer else buffer.copyOf(bytesRead)
          channel.sendBinaryChunk(item.blobKey, payload)
        }
      }
      channel.sendJson(
          protocolJson.encodeToString(
              BlobEndMessage.serializer(),
              BlobEndMessage(blobKey = item.blobKey),
          ),
      )
    }
    channel.sendJson(
        protocolJson.encodeToString(
            BlobsDoneMessage.serializer(),
            BlobsDoneMessage(),
        ),
    )
  }

  /**
   * Repeats read until the buffer is full or the stream returns -1, and returns the byte count,
   * which is 0 if the stream was already at its end.
   */
  private fun readFullChunk(
      input: InputStream,
      buffer: ByteArray,
  ): Int {
    var nread = 0
    while (nread < buffer.size) {
      val bytesRead = input.read(buffer, nread, buffer.size - nread)
      if (bytesRead == -1) break
      nread += bytesRead
    }
    return nread
  }

  /**
   * Sends wantBlobs, even when empty, then consumes the peer's reply until blobsDone. Returns
   * verified staging files keyed by blobKey; blobs the peer reported missing are left out of the
   * map.
   */
  private fun receiveRequestedBlobsAsInitiator(
      channel: EncryptedSyncChannel,
      wantBlobs: List<WantBlobItem>,
      stagingDir: File,
      onBlobProgress: (Int, Int) -> Unit,
  ): Map<String, StagedBlobFile> {
    channel.sendJson(
        protocolJson.encodeToString(
            WantBlobsMessage.serializer(),
            WantBlobsMessage(blobs = wantBlobs),
        ),
    )

    // The directory is created only when blobs are requested; blobStart creates it again if
    // needed.
    if (wantBlobs.isNotEmpty() && !stagingDir.exists()) {
      stagingDir.mkdirs()
    }
    // Only keys that were requested may start a blob.
    val requestedKeys = wantBlobs.mapTo(HashSet()) { it.blobKey }
    val result = linkedMapOf<String, StagedBlobFile>()
    // A non-null currentBlob means a blob is open; currentFile, currentOut and currentSha are set
    // and cleared together with it.
    var currentBlob: BlobStartMessage? = null
    var currentFile: File? = null
    var currentOut: BufferedOutputStream? = null
    var currentSha: MessageDigest? = null
    var currentBytes = 0L
    var blobIndex = 0
    var completedBlobs = 0

    try {
      while (true) {
        when (val frame = channel.readFrame()) {
          is LanSyncFraming.DecryptedFrame.BinaryChunk -> {
            val active = currentBlob
                ?: throw LanSyncException(
                    LanSyncErrorCode.PROTOCOL_ERROR,
                    "Received binary chunk before blobStart",
                )
            if (frame.blobKey != active.blobKey) {
              throw LanSyncException(
                  LanSyncErrorCode.PROTOCOL_ERROR,
                  "Mismatched chunk blobKey ${frame.blobKey}, expected ${active.blobKey}",
              )
            }
            // Checked before writing, so data beyond the declared totalBytes never reaches disk.
            val nextBytes = currentBytes + frame.data.size
            if (nextBytes > active.totalBytes) {
              throw LanSyncException(LanSyncErrorCode.PROTOCOL_ERROR, "Received blob exceeds declared totalBytes for ${active.blobKey}")
            }
            // currentOut and currentSha are assigned in the same blobStart branch that set
            // currentBlob, which was checked above.
            currentOut!!.write(frame.data)
            currentSha!!.update(frame.data)
            currentBytes = nextBytes
          }
          is LanSyncFraming.DecryptedFrame.JsonControl -> {
            val text = frame.jsonUtf8
            val envelope = decodeJson<ControlEnvelope>(text)
            when (envelope.type) {
              "blobStart" -> {
                if (currentBlob != null) {
                  throw LanSyncException(LanSyncErrorCode.PROTOCOL_ERROR, "Nested blobStart")
                }
                val start = decodeJson<BlobStartMessage>(text)
                if (start.blobKey !in requestedKeys) {
                  throw LanSyncException(LanSyncErrorCode.PROTOCOL_ERROR, "Unexpected blobStart: ${start.blobKey}")
                }
                // A negative size would make every later length check meaningless, so it is
                // refused up front.
                if (start.totalBytes < 0) {
                  throw LanSyncException(LanSyncErrorCode.PROTOCOL_ERROR, "Negative blob totalBytes")
                }
                if (!stagingDir.exists()) stagingDir.mkdirs()
                // Files are named by a running index rather than by blobKey, so peer-supplied keys
                // never become part of a path.
                val outFile = File(stagingDir, "blob-${blobIndex}.part")
                blobIndex++
                currentBlob = start
                currentFile = outFile
                currentOut = BufferedOutputStream(FileOutputStream(outFile))
                currentSha = MessageDigest.getInstance("SHA-256")
                currentBytes = 0L
              }
              "blobEnd" -> {
                val end = decodeJson<BlobEndMessage>(text)
                val active = currentBlob
                    ?: throw LanSyncException(LanSyncErrorCode.PROTOCOL_ERROR, "blobEnd without blobStart")
                if (end.blobKey != active.blobKey) {
                  throw LanSyncException(LanSyncErrorCode.PROTOCOL_ERROR, "blobEnd key mismatch")
                }
                // The stream is closed and the state cleared before verification; on a mismatch
                // the finished file is deleted here, since the catch block's currentFile is
                // already null.
                currentOut!!.flush()
                currentOut!!.close()
                currentOut = null
                val outFile = currentFile!!
                val bytes = currentBytes
                val sha = currentSha!!.digest().let(LanSyncCrypto::toHexLower)
                currentBlob = null
                currentFile = null
                currentSha = null
                currentBytes = 0L
                // Length is checked first and then the hash. Hex case is ignored, because the
                // local digest is lowercase while the peer's value may not be.
                if (bytes != active.totalBytes) {
                  runCatching { outFile.delete() }
                  throw LanSyncException(
                      LanSyncErrorCode.PROTOCOL_ERROR,
                      "Blob length mismatch for ${active.blobKey}: expected=${active.totalBytes} actual=$bytes",
                  )
                }
                if (!sha.equals(active.sha256, ignoreCase = true)) {
                  runCatching { outFile.delete() }
                  throw LanSyncException(LanSyncErrorCode.PROTOCOL_ERROR, "Blob SHA-256 mismatch for ${active.blobKey}")
                }
                result[active.blobKey] =
                    StagedBlobFile(
                        blobKey = active.blobKey,
                        ext = active.ext,
                        file = outFile,
                        totalBytes = bytes,
                        sha256Hex = sha,
                    )
                // Missing and delivered blobs both count toward progress; for example 3 wanted
                // with one missing reports 1/3, 2/3 and 3/3.
                completedBlobs++
                onBlobProgress(completedBlobs, wantBlobs.size)
              }
              "blobMissing" -> {
                if (currentBlob != null) {
                  throw LanSyncException(LanSyncErrorCode.PROTOCOL_ERROR, "blobMissing during active blob")
                }
                decodeJson<BlobMissingMessage>(text)
                completedBlobs++
                onBlobProgress(completedBlobs, wantBlobs.size)
              }
              "blobsDone" -> {
                if (currentBlob != null) {
                  throw LanSyncException(LanSyncErrorCode.PROTOCOL_ERROR, "blobsDone before blobEnd")
                }
                // Requested blobs that were neither delivered nor reported missing are simply
                // absent from the result.
                return result
              }
              else -> {
                throw LanSyncException(
                    LanSyncErrorCode.PROTOCOL_ERROR,
                    "Unexpected control message during blob receive: ${envelope.type}",
                )
              }
            }
          }
        }
      }
    } catch (error: Throwable) {
      // Closes and deletes only the partly written blob; completed staging files remain for the
      // caller's stagingDir cleanup.
      runCatching { currentOut?.close() }
      runCatching { currentFile?.delete() }
      throw error
    }
  }

  /**
   * Puts latest first, then appends existing addresses in order while skipping blanks and
   * duplicates, stopping once six are kept. For example latest "a" with existing [b, a, c] gives
   * [a, b, c].
   */
  private fun mergeKnownAddrs(
      latest: String?,
      existing: List<String>,
  ): List<String> {
    val out = ArrayList<String>(4)
    if (!latest.isNullOrBlank()) {
      out.add(latest)
    }
    for (addr in existing) {
      if (addr.isNotBlank() && addr !in out) out.add(addr)
      if (out.size >= 6) break
    }
    return out
  }

  /**
   * Any decoding failure becomes PROTOCOL_ERROR, and when expectedLen is given a wrong size does
   * too.
   */
  private fun decodeBase64UrlChecked(
      b64: String,
      expectedLen: Int?,
  ): ByteArray {
    val bytes =
        try {
          LanSyncCrypto.base64UrlDecode(b64)
        } catch (e: Exception) {
          throw LanSyncException(LanSyncErrorCode.PROTOCOL_ERROR, "Invalid Base64URL payload", e)
        }
    if (expectedLen != null && bytes.size != expectedLen) {
      throw LanSyncException(LanSyncErrorCode.PROTOCOL_ERROR, "Unexpected byte length ${bytes.size}, expected $expectedLen")
    }
    return bytes
  }

  /**
   * Any parse or shape error becomes a PROTOCOL_ERROR that keeps the parser's message and cause.
   */
  private inline fun <reified T : Any> decodeJson(text: String): T {
    return try {
      protocolJson.decodeFromString(text)
    } catch (e: Exception) {
      throw LanSyncException(LanSyncErrorCode.PROTOCOL_ERROR, "Malformed JSON frame: ${e.message}", e)
    }
  }
}
