/*
 * Provides stateless byte framing for LAN sync at two layers. The outer layer is a frame with a
 * 4-byte length prefix, written to and read from streams. The inner plaintext frame, which
 * decodePlaintextFrame expects after decryption, starts with one type byte that selects either
 * JSON control text or a binary media chunk tagged with a blob key. Every function works only on
 * its arguments and shares no state.
 */
package com.quaririo.zhengdian.data.sync

import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.io.OutputStream

/**
 * 局域网同步的无状态帧工具。
 *
 * 两层编码：
 * - **原始帧**：[writeRawFrame] / [readRawFrame] 使用 `uint32` 大端长度前缀 + 裸载荷。
 * - **明文帧**（解密后的内容）：1B frameType + 变长载荷。
 *
 * **帧类型**：
 * - `JSON_CONTROL (0x01)` —— UTF-8 JSON 控制消息。
 * - `BINARY_CHUNK (0x02)` —— 媒体分块载荷：`uint16` 大端 `blobKey` 长度 + `blobKey` UTF-8 + 原始字节 chunk。
 */
internal object LanSyncFraming {
    /** 密文单帧上限（1MB）。 */
    const val MAX_ENCRYPTED_FRAME_BYTES: Int = 1 * 1024 * 1024

    /** 握手消息单帧上限（16KB）。 */
    const val MAX_PLAINTEXT_HANDSHAKE_BYTES: Int = 16 * 1024

    /** 媒体 chunk 载荷上限（256KB）。 */
    const val MAX_MEDIA_CHUNK_PAYLOAD_BYTES: Int = 256 * 1024

    /** JSON 控制帧类型：载荷为 UTF-8 JSON 文本。 */
    const val FRAME_TYPE_JSON: Byte = 0x01

    /** 二进制分块帧类型：`blobKey` 长度前缀 + 裸 bytes。 */
    const val FRAME_TYPE_BINARY_CHUNK: Byte = 0x02

    /**
     * 写 uint32 大端长度前缀 + 裸载荷。
     *
     * @param maxBytes 长度上限，载荷为空或超出则 `require` 拒绝。
     */
    @Throws(IOException::class)
    fun writeRawFrame(
        out: OutputStream,
        payload: ByteArray,
        maxBytes: Int,
    ) {
        // Empty payloads are refused because readRawFrame rejects a zero length, so the writer and
        // the reader agree on the range 1..maxBytes.
        require(payload.size in 1..maxBytes) {
            "Frame payload size ${payload.size} out of bounds (1..$maxBytes)"
        }
        // Builds the big-endian length by hand, most significant byte first, which is the order
        // readInt expects; for example, a 300-byte payload gets the header 00 00 01 2C.
        val header =
            byteArrayOf(
                (payload.size ushr 24 and 0xFF).toByte(),
                (payload.size ushr 16 and 0xFF).toByte(),
                (payload.size ushr 8 and 0xFF).toByte(),
                (payload.size and 0xFF).toByte(),
            )
        out.write(header)
        out.write(payload)
        // The flush after each frame lets the peer read a complete frame without waiting on
        // buffered bytes.
        out.flush()
    }

    /**
     * 读一帧裸载荷。Frame 长度 ≤ 0 或 > [maxBytes] 抛 [LanSyncException]
     * （[LanSyncErrorCode.PROTOCOL_ERROR]）。
     */
    @Throws(LanSyncException::class, IOException::class)
    fun readRawFrame(
        input: DataInputStream,
        maxBytes: Int,
    ): ByteArray {
        val length =
            try {
                input.readInt()
            } catch (ex: EOFException) {
                // Only an EOF before all four length bytes arrive is turned into PROTOCOL_ERROR;
                // any other IOException propagates unchanged.
                throw LanSyncException(
                    LanSyncErrorCode.PROTOCOL_ERROR,
                    "Unexpected EOF reading frame length",
                    ex,
                )
            }
        // readInt is signed, so a header such as 0x80000000 reads as negative and fails the `<= 0`
        // test. The check runs before allocation, so a bad header cannot force a large array.
        if (length <= 0 || length > maxBytes) {
            throw LanSyncException(
                LanSyncErrorCode.PROTOCOL_ERROR,
                "Invalid frame length $length (max $maxBytes)",
            )
        }
        val payload = ByteArray(length)
        // readFully blocks until all length bytes arrive; a stream that ends mid-payload throws a
        // plain EOFException here.
        input.readFully(payload)
        return payload
    }

    // ==================== 明文帧编解码 ====================

    /**
     * 构造 [FRAME_TYPE_JSON] 明文帧：`0x01` + UTF-8 JSON 文本。
     */
    fun encodeJsonPlaintextFrame(jsonUtf8: String): ByteArray {
        // The JSON text has no length field of its own and fills the rest of the frame, so an
        // empty string encodes as the single byte 0x01.
        val json = jsonUtf8.toByteArray(Charsets.UTF_8)
        val out = ByteArray(1 + json.size)
        out[0] = FRAME_TYPE_JSON
        System.arraycopy(json, 0, out, 1, json.size)
        return out
    }

    /**
     * 构造 [FRAME_TYPE_BINARY_CHUNK] 明文帧：`0x02` + `uint16` blob_key 长度（大端）+
     * blob_key UTF-8 + 原始字节。blob_key 长度须在 1..65535 字节之间。
     */
    fun encodeBinaryChunkPlaintextFrame(
        blobKey: String,
        chunk: ByteArray,
    ): ByteArray {
        // The cap applies to the chunk alone, not the whole frame; an empty chunk passes and
        // yields just the header plus the key.
        require(chunk.size <= MAX_MEDIA_CHUNK_PAYLOAD_BYTES) {
            "Chunk exceeds max media chunk payload bytes: ${chunk.size}"
        }
        val blobKeyBytes = blobKey.toByteArray(Charsets.UTF_8)
        // The check counts UTF-8 bytes, since the 16-bit field holds a byte count; for example,
        // three CJK characters count as 9 bytes.
        require(blobKeyBytes.size in 1..0xFFFF) {
            "Invalid blobKey length: ${blobKeyBytes.size}"
        }
        val out = ByteArray(1 + 2 + blobKeyBytes.size + chunk.size)
        out[0] = FRAME_TYPE_BINARY_CHUNK
        // For a 300-byte key, offsets 1 and 2 hold 0x01 and 0x2C, and the chunk starts at offset
        // 303.
        out[1] = (blobKeyBytes.size ushr 8 and 0xFF).toByte()
        out[2] = (blobKeyBytes.size and 0xFF).toByte()
        System.arraycopy(blobKeyBytes, 0, out, 3, blobKeyBytes.size)
        if (chunk.isNotEmpty()) {
            System.arraycopy(chunk, 0, out, 3 + blobKeyBytes.size, chunk.size)
        }
        return out
    }

    /**
     * 解析已解密的明文帧。
     *
     * 返回 [DecryptedFrame.JsonControl] 或 [DecryptedFrame.BinaryChunk]。
     */
    @Throws(LanSyncException::class)
    fun decodePlaintextFrame(plaintext: ByteArray): DecryptedFrame {
        if (plaintext.isEmpty()) {
            throw LanSyncException(LanSyncErrorCode.PROTOCOL_ERROR, "Empty decrypted frame")
        }
        return when (plaintext[0]) {
            FRAME_TYPE_JSON -> {
                // Takes every byte after the type byte; malformed UTF-8 is replaced rather than
                // rejected by the String constructor.
                DecryptedFrame.JsonControl(
                    jsonUtf8 = String(plaintext, 1, plaintext.size - 1, Charsets.UTF_8),
                )
            }
            FRAME_TYPE_BINARY_CHUNK -> {
                // The type byte and both key-length bytes must be present before the length can be
                // read.
                if (plaintext.size < 3) {
                    throw LanSyncException(
                        LanSyncErrorCode.PROTOCOL_ERROR,
                        "Malformed binary chunk header",
                    )
                }
                // Masking with 0xFF undoes sign extension, keeping the length in 0..65535.
                val blobKeyLen =
                    ((plaintext[1].toInt() and 0xFF) shl 8) or (plaintext[2].toInt() and 0xFF)
                val payloadOffset = 3 + blobKeyLen
                // A zero length mirrors the encoder's 1..65535 rule. An offset equal to size is
                // allowed and yields an empty chunk, as the encoder permits.
                if (blobKeyLen <= 0 || payloadOffset > plaintext.size) {
                    throw LanSyncException(
                        LanSyncErrorCode.PROTOCOL_ERROR,
                        "Invalid binary chunk blobKey length $blobKeyLen",
                    )
                }
                val blobKey = String(plaintext, 3, blobKeyLen, Charsets.UTF_8)
                // copyOfRange returns a new array that does not share storage with plaintext.
                val chunk = plaintext.copyOfRange(payloadOffset, plaintext.size)
                DecryptedFrame.BinaryChunk(blobKey, chunk)
            }
            else -> throw LanSyncException(
                LanSyncErrorCode.PROTOCOL_ERROR,
                "Unknown plaintext frame type: ${plaintext[0]}",
            )
        }
    }

    /** [decodePlaintextFrame] 的结果。 */
    sealed interface DecryptedFrame {
        data class JsonControl(
            val jsonUtf8: String,
        ) : DecryptedFrame

        data class BinaryChunk(
            val blobKey: String,
            val data: ByteArray,
        ) : DecryptedFrame
    }
}
