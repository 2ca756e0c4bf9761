/*
 * Wraps a raw stream pair as an encrypted, framed channel. Each outgoing JSON or binary-chunk
 * payload is framed, AES-GCM encrypted with the send key and the next send counter, then written
 * as a raw frame. Reads do the reverse with the receive key and counter. The two counters are
 * separate, so each direction numbers its own frames from zero.
 */
package com.quaririo.zhengdian.data.sync

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream

internal class EncryptedSyncChannel(
    rawInput: InputStream,
    rawOutput: OutputStream,
    private val sendKey: ByteArray,
    private val recvKey: ByteArray,
) {
    private val input = DataInputStream(BufferedInputStream(rawInput))
    private val output = BufferedOutputStream(rawOutput)
    /**
     * Each send passes the current value to encryption and then advances it, so the first frame
     * sent uses 0.
     */
    private var sendSeq = 0L
    private var recvSeq = 0L

    fun sendJson(jsonUtf8: String) {
        val frame = LanSyncFraming.encodeJsonPlaintextFrame(jsonUtf8)
        val encrypted = LanSyncCrypto.aesGcmEncrypt(sendKey, sendSeq++, frame)
        LanSyncFraming.writeRawFrame(output, encrypted, 1_048_576)
    }

    fun sendBinaryChunk(blobKey: String, chunk: ByteArray) {
        val frame = LanSyncFraming.encodeBinaryChunkPlaintextFrame(blobKey, chunk)
        val encrypted = LanSyncCrypto.aesGcmEncrypt(sendKey, sendSeq++, frame)
        LanSyncFraming.writeRawFrame(output, encrypted, 1_048_576)
    }

    fun readFrame(): LanSyncFraming.DecryptedFrame {
        val encrypted = LanSyncFraming.readRawFrame(input, 1_048_576)
        val plaintext =
            try {
                // recvSeq advances before decryption runs, so a frame that fails still uses up its
                // counter value.
                LanSyncCrypto.aesGcmDecrypt(recvKey, recvSeq++, encrypted)
            } catch (e: Exception) {
                // Any exception thrown by decryption is rethrown as PROTOCOL_ERROR, with the
                // original exception attached as the cause.
                throw LanSyncException(LanSyncErrorCode.PROTOCOL_ERROR, "AES-GCM decryption failed: ${e.message}", e)
            }
        return LanSyncFraming.decodePlaintextFrame(plaintext)
    }

    fun readJson(): String {
        val frame = readFrame()
        // readFrame accepts both frame kinds, so a caller that expects control messages must
        // reject binary chunks here.
        return when (frame) {
            is LanSyncFraming.DecryptedFrame.JsonControl -> frame.jsonUtf8
            is LanSyncFraming.DecryptedFrame.BinaryChunk ->
                throw LanSyncException(
                    LanSyncErrorCode.PROTOCOL_ERROR,
                    "Expected JSON control frame, got binary chunk",
                )
        }
    }
}
