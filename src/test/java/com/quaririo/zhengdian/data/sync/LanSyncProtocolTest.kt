/*
 * Tests the three layers of the protocol apart, with no socket and no Android. Ticket encoding is
 * checked as a round trip and on bad input. Frames go through a length-prefixed stream and
 * plaintext decoding. Session keys come from P-256 ECDH over a shared transcript, and AES-GCM uses
 * them.
 */
package com.quaririo.zhengdian.data.sync

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import javax.crypto.AEADBadTagException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Pairing ticket, framing and session crypto of the LAN sync protocol. */
class LanSyncProtocolTest {

    @Test
    fun ticketRoundTripsAndRejectsMalformedInput() {
        // ByteArray fields compare by reference, so the round trip is checked through the hex
        // forms and the plain fields, not through the whole ticket.
        val ticket =
            LanSyncTicket.PairingTicket(
                deviceId = ByteArray(32) { it.toByte() },
                pairToken = ByteArray(16) { (it * 3).toByte() },
                port = 47123,
                ipv4Addrs = listOf("192.168.1.20"),
                ipv6Addrs = listOf("fe80::1"),
                deviceName = "厨房的手机",
            )
        val decoded = LanSyncTicket.decode(LanSyncTicket.encode(ticket))
        val back = (decoded as LanSyncTicket.DecodeResult.Success).ticket
        assertEquals(ticket.deviceIdHex, back.deviceIdHex)
        assertEquals(ticket.pairTokenHex, back.pairTokenHex)
        assertEquals(47123, back.port)
        assertEquals(listOf("192.168.1.20"), back.ipv4Addrs)
        assertEquals("厨房的手机", back.deviceName)

        // Text without the ticket prefix fails early as invalid_prefix. The right prefix followed
        // by a payload too short to hold a ticket fails as malformed_payload.
        assertEquals(
            LanSyncTicket.DecodeResult.Failure("invalid_prefix"),
            LanSyncTicket.decode("http://example"),
        )
        assertEquals(
            LanSyncTicket.DecodeResult.Failure("malformed_payload"),
            LanSyncTicket.decode(LanSyncTicket.PREFIX + "AQ"),
        )
    }

    @Test
    fun framesSurviveTheStreamAndBadLengthsAreProtocolErrors() {
        val out = ByteArrayOutputStream()
        // A binary chunk for blob key "photo-1" is written with the same byte cap it is read back
        // under.
        val frame = LanSyncFraming.encodeBinaryChunkPlaintextFrame("photo-1", byteArrayOf(9, 8, 7))
        LanSyncFraming.writeRawFrame(out, frame, LanSyncFraming.MAX_ENCRYPTED_FRAME_BYTES)
        val read =
            LanSyncFraming.readRawFrame(
                DataInputStream(ByteArrayInputStream(out.toByteArray())),
                LanSyncFraming.MAX_ENCRYPTED_FRAME_BYTES,
            )
        val chunk = LanSyncFraming.decodePlaintextFrame(read) as LanSyncFraming.DecryptedFrame.BinaryChunk
        assertEquals("photo-1", chunk.blobKey)
        assertArrayEquals(byteArrayOf(9, 8, 7), chunk.data)

        // The first byte alone makes the four-byte length prefix far larger than the 16-byte cap,
        // so reading it stops with PROTOCOL_ERROR.
        val tooLong = DataInputStream(ByteArrayInputStream(byteArrayOf(0x7F, 0, 0, 0)))
        val error = assertThrows(LanSyncException::class.java) { LanSyncFraming.readRawFrame(tooLong, 16) }
        assertEquals(LanSyncErrorCode.PROTOCOL_ERROR, error.code)
        // A single 0x07 byte is not a frame decodePlaintextFrame accepts, so it throws.
        assertThrows(LanSyncException::class.java) { LanSyncFraming.decodePlaintextFrame(byteArrayOf(0x07)) }
    }

    @Test
    fun bothSidesDeriveTheSameKeysAndTamperingIsDetected() {
        val client = LanSyncCrypto.generateP256KeyPair()
        val server = LanSyncCrypto.generateP256KeyPair()
        // Each side's identity key also serves as its ephemeral key, and the nonces are fixed.
        // Both derivations below take this same transcript, which the matching keys depend on.
        val transcript =
            LanSyncCrypto.buildTranscript(
                mode = "pair",
                clientIdentityPub65B = LanSyncCrypto.encodePublicKeyX962(client.public as java.security.interfaces.ECPublicKey),
                clientEphemeralPub65B = LanSyncCrypto.encodePublicKeyX962(client.public as java.security.interfaces.ECPublicKey),
                clientNonce16B = ByteArray(16),
                serverIdentityPub65B = LanSyncCrypto.encodePublicKeyX962(server.public as java.security.interfaces.ECPublicKey),
                serverEphemeralPub65B = LanSyncCrypto.encodePublicKeyX962(server.public as java.security.interfaces.ECPublicKey),
                serverNonce16B = ByteArray(16) { 1 },
            )
        val clientKeys =
            LanSyncCrypto.deriveSessionKeys(LanSyncCrypto.computeEcdhSharedSecret(client.private, server.public), transcript)
        val serverKeys =
            LanSyncCrypto.deriveSessionKeys(LanSyncCrypto.computeEcdhSharedSecret(server.private, client.public), transcript)
        // The two ECDH computations give one secret, so both sides get equal keys. The
        // client-to-server and server-to-client keys must still differ from each other.
        assertArrayEquals(clientKeys.c2sKey, serverKeys.c2sKey)
        assertTrue(!clientKeys.c2sKey.contentEquals(clientKeys.s2cKey))

        val sealed = LanSyncCrypto.aesGcmEncrypt(clientKeys.c2sKey, 5, "hello".toByteArray())
        assertEquals("hello", String(LanSyncCrypto.aesGcmDecrypt(serverKeys.c2sKey, 5, sealed)))
        // The number passed to encrypt must be passed again to decrypt; 6 in place of 5 fails the
        // GCM tag check.
        assertThrows(AEADBadTagException::class.java) { LanSyncCrypto.aesGcmDecrypt(serverKeys.c2sKey, 6, sealed) }
    }
}
