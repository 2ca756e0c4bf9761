/*
 * Wraps the cryptographic steps of the LAN sync handshake and framing in one stateless object.
 * P-256 key pairs are made and their public keys serialized as 65-byte uncompressed points; a
 * device ID is the SHA-256 of that encoding. Each side signs and verifies with ECDSA, computes an
 * ECDH secret padded to 32 bytes, and builds a transcript from both sides' identity keys,
 * ephemeral keys and nonces. deriveSessionKeys turns the secret and the transcript into separate
 * client-to-server and server-to-client keys. Each frame is then sealed with AES-GCM, whose nonce
 * and AAD both come from the frame sequence number. The only shared state is the lazily created
 * curve parameters and SecureRandom.
 */
package com.quaririo.zhengdian.data.sync

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 局域网同步协议的密码学原语封装。
 *
 * - 曲线：NIST P-256（secp256r1）
 * - 公钥编码：X9.62 未压缩格式（0x04 || X32 || Y32，65 字节）
 * - 签名：ECDSA + SHA-256（DER 序列化）
 * - 密钥协商：ECDH(P-256) → 32 字节 sharedSecret；派生通过 HKDF-SHA256
 * - 会话密钥：HKDF-SHA256，c2s / s2c 各用固定 info
 * - 帧加密：AES-256-GCM，nonce = 0x00000000 || seq_u64_be（12 字节），AAD = 固定前缀 || seq_u64_be
 *
 * 本地私钥以 PKCS#8 DER 编码恢复。
 */
object LanSyncCrypto {

  const val PROTOCOL_VERSION = 1

  const val CURVE_NAME = "secp256r1"
  /**
   * decodePublicKeyX962, deriveDeviceId and buildTranscript reject any other length.
   */
  const val PUBLIC_KEY_X962_BYTES = 65
  /**
   * Made of 4 zero bytes followed by the 8-byte sequence number; see buildFrameNonce.
   */
  const val GCM_NONCE_BYTES = 12
  /**
   * A 128-bit tag makes every ciphertext 16 bytes longer than its plaintext.
   */
  const val GCM_TAG_BITS = 128
  const val DEVICE_ID_BYTES = 32
  /**
   * Length that buildTranscript requires for both the client and the server nonce.
   */
  const val NONCE_BYTES = 16

  /** Transcript 编码前缀 */
  private val TRANSCRIPT_PREFIX = "zhengdian-lan-sync-v1|".toByteArray(Charsets.UTF_8)
  /**
   * Separates mode from the binary fields. Because mode is limited to "pair" or "sync", every
   * field after it has a fixed length.
   */
  private val TRANSCRIPT_SEP = "|".toByteArray(Charsets.UTF_8)

  /** HKDF info */
  private val C2S_INFO = "zhengdian-lan-v1-c2s".toByteArray(Charsets.UTF_8)
  /**
   * Distinct info strings yield two independent keys from one PRK. Frames from each direction at
   * the same seq therefore never share a key-and-nonce pair.
   */
  private val S2C_INFO = "zhengdian-lan-v1-s2c".toByteArray(Charsets.UTF_8)

  /** AAD 常量前缀 */
  private val FRAME_AAD_PREFIX = "zhengdian-lan-v1-frame".toByteArray(Charsets.UTF_8)

  /**
   * Resolved once from the provider; decodePublicKeyX962 needs these domain parameters to rebuild
   * a key from raw coordinates.
   */
  private val p256Spec: ECParameterSpec by lazy {
    val params = AlgorithmParameters.getInstance("EC")
    params.init(ECGenParameterSpec(CURVE_NAME))
    params.getParameterSpec(ECParameterSpec::class.java)
  }

  /**
   * Shared default source for key generation, randomBytes and ECDSA signing.
   */
  val secureRandom: SecureRandom by lazy { SecureRandom() }

  // ---------------------------------------------------------------------
  // 密钥
  // ---------------------------------------------------------------------

  /** 生成 P-256 密钥对。 */
  fun generateP256KeyPair(random: SecureRandom = secureRandom): KeyPair {
    val generator = KeyPairGenerator.getInstance("EC")
    generator.initialize(ECGenParameterSpec(CURVE_NAME), random)
    return generator.generateKeyPair()
  }

  /** 生成 [length] 字节的 CSPRNG 随机数 */
  fun randomBytes(length: Int, random: SecureRandom = secureRandom): ByteArray {
    val bytes = ByteArray(length)
    random.nextBytes(bytes)
    return bytes
  }

  /** 公钥 → X9.62 未压缩 65 字节 */
  fun encodePublicKeyX962(publicKey: ECPublicKey): ByteArray {
    // Affine coordinates are forced to exactly 32 bytes each. For example, an X with its top bit
    // set comes back from toByteArray as 33 bytes with a leading 0x00, which is trimmed.
    val w = publicKey.w
    val x = bigIntToFixedUnsignedBytes(w.affineX, 32)
    val y = bigIntToFixedUnsignedBytes(w.affineY, 32)
    val out = ByteArray(PUBLIC_KEY_X962_BYTES)
    out[0] = 0x04
    x.copyInto(out, 1, 0, 32)
    y.copyInto(out, 33, 0, 32)
    return out
  }

  /** X9.62 未压缩 65 字节 → P-256 ECPublicKey */
  fun decodePublicKeyX962(bytes: ByteArray): ECPublicKey {
    // Only the uncompressed form is accepted, so compressed points starting with 0x02 or 0x03 fail
    // here.
    require(bytes.size == PUBLIC_KEY_X962_BYTES && bytes[0] == 0x04.toByte()) {
      "Invalid X9.62 uncompressed P-256 public key (len=${bytes.size})"
    }
    // The signum of 1 makes each 32-byte slice a non-negative coordinate, even when its first byte
    // is 0x80 or above.
    val x = BigInteger(1, bytes.copyOfRange(1, 33))
    val y = BigInteger(1, bytes.copyOfRange(33, 65))
    val spec = ECPublicKeySpec(ECPoint(x, y), p256Spec)
    return KeyFactory.getInstance("EC").generatePublic(spec) as ECPublicKey
  }

  /** 由 PKCS#8 DER 恢复 EC 私钥 */
  fun decodePkcs8PrivateKey(derBytes: ByteArray): ECPrivateKey {
    val spec = PKCS8EncodedKeySpec(derBytes)
    return KeyFactory.getInstance("EC").generatePrivate(spec) as ECPrivateKey
  }

  // ---------------------------------------------------------------------
  // 设备标识
  // ---------------------------------------------------------------------

  fun sha256(data: ByteArray): ByteArray =
    MessageDigest.getInstance("SHA-256").digest(data)

  /** SHA-256 → Hex(小写) */
  fun sha256Hex(data: ByteArray): String = toHexLower(sha256(data))

  /** deviceId = SHA-256(X9.62 公钥) */
  fun deriveDeviceId(identityPub65B: ByteArray): ByteArray {
    // The hash covers the exact 65-byte encoding, so one key always maps to the same 32-byte ID.
    require(identityPub65B.size == PUBLIC_KEY_X962_BYTES) { "identityPub65B must be 65 bytes" }
    return sha256(identityPub65B)
  }

  /**
   * Produces 64 lowercase hex characters; shortId keeps the first 8 of them.
   */
  fun deriveDeviceIdHex(identityPub65B: ByteArray): String =
    toHexLower(deriveDeviceId(identityPub65B))

  /** short_id = deviceId hex 小写前 8 位 */
  fun shortId(deviceIdHex: String): String = deviceIdHex.take(8).lowercase()

  // ---------------------------------------------------------------------
  // ECDSA
  // ---------------------------------------------------------------------

  fun signEcdsaSha256Der(privateKey: PrivateKey, data: ByteArray): ByteArray {
    val signature = Signature.getInstance("SHA256withECDSA")
    // ECDSA draws fresh randomness per signature from the shared SecureRandom. The DER result
    // varies in length.
    signature.initSign(privateKey, secureRandom)
    signature.update(data)
    return signature.sign()
  }

  fun verifyEcdsaSha256Der(
    publicKey: PublicKey,
    data: ByteArray,
    signatureDer: ByteArray,
  ): Boolean {
    // Any exception, such as malformed DER or an unsuitable key, becomes false, so callers only
    // ever see a boolean.
    return runCatching {
      val signature = Signature.getInstance("SHA256withECDSA")
      signature.initVerify(publicKey)
      signature.update(data)
      signature.verify(signatureDer)
    }.getOrDefault(false)
  }

  // ---------------------------------------------------------------------
  // ECDH
  // ---------------------------------------------------------------------

  /** ECDH(P-256) 协商出 32 字节共享密钥；结果左侧补零到 32 字节。 */
  fun computeEcdhSharedSecret(privateKey: PrivateKey, peerPublicKey: PublicKey): ByteArray {
    val agreement = KeyAgreement.getInstance("ECDH")
    agreement.init(privateKey)
    // Two-party ECDH has one phase, so this is the last phase.
    agreement.doPhase(peerPublicKey, true)
    val raw = agreement.generateSecret()
    // Left-pads a shorter raw secret so the HKDF input is always 32 bytes.
    return toFixed32Bytes(raw)
  }

  // ---------------------------------------------------------------------
  // Transcript / HKDF
  // ---------------------------------------------------------------------

  /**
   * 构造握手 transcript 字节串：
   *
   * ```
   * "zhengdian-lan-sync-v1|" + mode + "|" +
   * clientIdentityPub65B(65) + clientEphemeralPub65B(65) + clientNonce16B(16) +
   * serverIdentityPub65B(65) + serverEphemeralPub65B(65) + serverNonce16B(16)
   * ```
   */
  fun buildTranscript(
    mode: String,
    clientIdentityPub65B: ByteArray,
    clientEphemeralPub65B: ByteArray,
    clientNonce16B: ByteArray,
    serverIdentityPub65B: ByteArray,
    serverEphemeralPub65B: ByteArray,
    serverNonce16B: ByteArray,
  ): ByteArray {
    // The mode is part of the transcript, so identical keys and nonces yield different session
    // keys for "pair" and "sync".
    require(mode == "pair" || mode == "sync") { "Unsupported handshake mode: $mode" }
    require(clientIdentityPub65B.size == PUBLIC_KEY_X962_BYTES)
    require(clientEphemeralPub65B.size == PUBLIC_KEY_X962_BYTES)
    require(clientNonce16B.size == NONCE_BYTES)
    require(serverIdentityPub65B.size == PUBLIC_KEY_X962_BYTES)
    require(serverEphemeralPub65B.size == PUBLIC_KEY_X962_BYTES)
    require(serverNonce16B.size == NONCE_BYTES)

    val modeBytes = mode.toByteArray(Charsets.UTF_8)
    // Example: a 22-byte prefix + 4 for "pair" or "sync" + 1 + 4×65 + 2×16 = 319 bytes.
    val total = TRANSCRIPT_PREFIX.size + modeBytes.size + TRANSCRIPT_SEP.size +
      PUBLIC_KEY_X962_BYTES * 4 + NONCE_BYTES * 2
    val transcript = ByteArray(total)
    var offset = 0
    // Writes at the running offset. Both peers must append in the same order or their transcripts,
    // and so their keys, will differ.
    fun append(src: ByteArray) {
      System.arraycopy(src, 0, transcript, offset, src.size)
      offset += src.size
    }

    append(TRANSCRIPT_PREFIX)
    append(modeBytes)
    append(TRANSCRIPT_SEP)
    append(clientIdentityPub65B)
    append(clientEphemeralPub65B)
    append(clientNonce16B)
    append(serverIdentityPub65B)
    append(serverEphemeralPub65B)
    append(serverNonce16B)
    return transcript
  }

  /** HKDF-SHA256 Extract: PRK = HMAC-SHA256(salt, ikm)。空 salt 按 RFC 5869 视为 HashLen 字节零 */
  fun hkdfExtract(salt: ByteArray, ikm: ByteArray): ByteArray {
    // An empty salt becomes 32 zero bytes. SecretKeySpec would also reject an empty key.
    // deriveSessionKeys always passes a 32-byte hash.
    val effectiveSalt = if (salt.isEmpty()) ByteArray(32) else salt
    val mac = Mac.getInstance("HmacSHA256")
    mac.init(SecretKeySpec(effectiveSalt, "HmacSHA256"))
    return mac.doFinal(ikm)
  }

  /**
   * HKDF-SHA256 Expand，产出 [outputLength] 字节（最多 255*32 = 8160）。
   *
   * T(1) = HMAC(PRK, info || 0x01)
   * T(i) = HMAC(PRK, T(i-1) || info || i)
   */
  fun hkdfExpand(prk: ByteArray, info: ByteArray, outputLength: Int = 32): ByteArray {
    // The block counter is written as one byte, which caps the output at 255 blocks of 32 bytes.
    require(outputLength in 1..(255 * 32))
    val mac = Mac.getInstance("HmacSHA256")
    val keySpec = SecretKeySpec(prk, "HmacSHA256")
    val output = ByteArray(outputLength)
    var written = 0
    var previous = ByteArray(0)
    var counter = 1
    while (written < outputLength) {
      // Each block is HMAC(PRK, previous || info || counter), where previous is empty for the
      // first block. Example: 40 bytes takes two blocks, copying 32 bytes and then 8.
      mac.init(keySpec)
      mac.update(previous)
      mac.update(info)
      mac.update(counter.toByte())
      previous = mac.doFinal()
      val copyLen = minOf(previous.size, outputLength - written)
      System.arraycopy(previous, 0, output, written, copyLen)
      written += copyLen
      counter++
    }
    return output
  }

  /**
   * As a data class with ByteArray fields, equals and hashCode compare the arrays by reference,
   * not by content.
   */
  data class SessionKeys(
    /** HKDF salt = SHA-256(transcript) */
    val salt: ByteArray,
    /** c2s session key（AES-256-GCM） */
    val c2sKey: ByteArray,
    /** s2c session key（AES-256-GCM） */
    val s2cKey: ByteArray,
  )

  /**
   * 派生会话密钥：
   *
   * - salt = SHA-256(transcript)
   * - PRK = HKDF-Extract(salt, sharedSecret)
   * - c2sKey = HKDF-Expand(PRK, "zhengdian-lan-v1-c2s", 32)
   * - s2cKey = HKDF-Expand(PRK, "zhengdian-lan-v1-s2c", 32)
   */
  fun deriveSessionKeys(sharedSecret32: ByteArray, transcript: ByteArray): SessionKeys {
    /**
     * Hashing the transcript binds both keys to every public key, nonce and the mode. Any one-byte
     * mismatch between the peers gives different keys, and the first frame then fails GCM
     * authentication.
     */
    val salt = sha256(transcript)
    val prk = hkdfExtract(salt, sharedSecret32)
    val c2sKey = hkdfExpand(prk, C2S_INFO, 32)
    val s2cKey = hkdfExpand(prk, S2C_INFO, 32)
    return SessionKeys(salt = salt, c2sKey = c2sKey, s2cKey = s2cKey)
  }

  // ---------------------------------------------------------------------
  // AES-256-GCM 帧加密
  // ---------------------------------------------------------------------

  /** nonce = 0x00000000 || seq_u64_be，12 字节 */
  fun buildFrameNonce(seq: Long): ByteArray {
    // Example: seq = 1 gives eleven zero bytes followed by 0x01.
    require(seq >= 0) { "Frame sequence must be non-negative" }
    val nonce = ByteArray(GCM_NONCE_BYTES)
    // 前 4 字节默认 0
    writeUInt64Be(seq, nonce, 4)
    return nonce
  }

  /** AAD = "zhengdian-lan-v1-frame" + seq_u64_be */
  fun buildFrameAad(seq: Long): ByteArray {
    require(seq >= 0) { "Frame sequence must be non-negative" }
    // A 22-byte prefix plus 8 sequence bytes makes 30 bytes.
    val aad = ByteArray(FRAME_AAD_PREFIX.size + 8)
    System.arraycopy(FRAME_AAD_PREFIX, 0, aad, 0, FRAME_AAD_PREFIX.size)
    writeUInt64Be(seq, aad, FRAME_AAD_PREFIX.size)
    return aad
  }

  /**
   * Returns the ciphertext followed by a 16-byte tag. The nonce depends only on seq, so a seq must
   * not repeat under the same key.
   */
  fun aesGcmEncrypt(key32: ByteArray, seq: Long, plaintext: ByteArray): ByteArray {
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    val keySpec = javax.crypto.spec.SecretKeySpec(key32, "AES")
    val gcmSpec = GCMParameterSpec(GCM_TAG_BITS, buildFrameNonce(seq))
    cipher.init(Cipher.ENCRYPT_MODE, keySpec, gcmSpec)
    cipher.updateAAD(buildFrameAad(seq))
    return cipher.doFinal(plaintext)
  }

  /**
   * Needs the same key and seq used for encryption. Because seq is in both the nonce and the AAD,
   * a frame presented at another seq fails the tag check.
   */
  fun aesGcmDecrypt(key32: ByteArray, seq: Long, ciphertextAndTag: ByteArray): ByteArray {
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    val keySpec = javax.crypto.spec.SecretKeySpec(key32, "AES")
    val gcmSpec = GCMParameterSpec(GCM_TAG_BITS, buildFrameNonce(seq))
    cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmSpec)
    cipher.updateAAD(buildFrameAad(seq))
    // 认证标签校验失败时 doFinal 会抛 AEADBadTagException
    return cipher.doFinal(ciphertextAndTag)
  }

  // ---------------------------------------------------------------------
  // Base64URL / Hex
  // ---------------------------------------------------------------------

  fun base64UrlEncode(bytes: ByteArray): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

  fun base64UrlDecode(encoded: String): ByteArray {
    // Padding is refused to match base64UrlEncode's unpadded output. The decoder also throws on
    // characters outside the URL-safe alphabet.
    require(!encoded.contains('=')) { "Unpadded Base64URL expected" }
    return Base64.getUrlDecoder().decode(encoded)
  }

  fun toHexLower(bytes: ByteArray): String {
    // Each byte becomes two characters, high nibble first; for example, 0xAB becomes "ab".
    val chars = CharArray(bytes.size * 2)
    for (i in bytes.indices) {
      val b = bytes[i].toInt() and 0xFF
      chars[i * 2] = HEX_CHARS[b ushr 4]
      chars[i * 2 + 1] = HEX_CHARS[b and 0xF]
    }
    return String(chars)
  }

  fun fromHex(hex: String): ByteArray {
    // Surrounding whitespace is ignored, and upper and lower case digits are both accepted.
    // Example: "0aFf" gives 0x0A, 0xFF.
    val trimmed = hex.trim()
    require(trimmed.length % 2 == 0) { "Invalid hex length: ${trimmed.length}" }
    val out = ByteArray(trimmed.length / 2)
    for (i in out.indices) {
      val hi = Character.digit(trimmed[i * 2], 16)
      val lo = Character.digit(trimmed[i * 2 + 1], 16)
      require(hi >= 0 && lo >= 0) { "Invalid hex character at index ${i * 2}" }
      out[i] = ((hi shl 4) or lo).toByte()
    }
    return out
  }

  // ---------------------------------------------------------------------
  // 内部辅助
  // ---------------------------------------------------------------------

  private fun bigIntToFixedUnsignedBytes(value: BigInteger, size: Int): ByteArray {
    // BigInteger.toByteArray() 可能带前导零或补齐符号位；这里强制输出 big-endian 定长无符号字节
    val raw = value.toByteArray()
    return toFixedBytes(raw, size)
  }

  private fun toFixed32Bytes(raw: ByteArray): ByteArray = toFixedBytes(raw, 32)

  private fun toFixedBytes(raw: ByteArray, size: Int): ByteArray {
    // When the size already matches, the input array itself is returned rather than a copy.
    if (raw.size == size) return raw
    val out = ByteArray(size)
    if (raw.size > size) {
      // 可能因为符号位多出一字节 0x00 前导，裁掉即可
      val start = raw.size - size
      // Any extra leading bytes must be zero; otherwise the value does not fit in size bytes.
      for (i in 0 until start) {
        require(raw[i] == 0.toByte()) { "Integer exceeds $size bytes" }
      }
      System.arraycopy(raw, start, out, 0, size)
    } else {
      // Shorter input is right-aligned behind zero bytes. Example: 31 bytes become out[0] = 0
      // followed by the input.
      System.arraycopy(raw, 0, out, size - raw.size, raw.size)
    }
    return out
  }

  private fun writeUInt64Be(value: Long, dst: ByteArray, offset: Int) {
    var v = value
    // Fills from the last byte backward. Example: 258 ends in 0x01, 0x02 with six zero bytes
    // before them.
    for (i in 7 downTo 0) {
      dst[offset + i] = (v and 0xFF).toByte()
      v = v ushr 8
    }
  }

  /**
   * Lowercase digits keep toHexLower, sha256Hex and shortId output consistent.
   */
  private val HEX_CHARS = "0123456789abcdef".toCharArray()
}
