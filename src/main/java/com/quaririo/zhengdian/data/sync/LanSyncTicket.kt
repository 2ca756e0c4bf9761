/*
 * Builds and reads pairing tickets, which are a fixed text prefix followed by a packed binary
 * record run through LanSyncCrypto.base64UrlEncode. The record holds a device id, a pairing token,
 * a port, up to four IPv4 and two IPv6 addresses and a device name. encode checks and packs a
 * PairingTicket; decode reverses it and reports bad input as a Failure code instead of throwing.
 * collectLocalAddresses lists interface addresses and asks queryDefaultOutboundIpv4 for the routed
 * source address, then hands both to selectAddresses, which cleans, filters and ranks them to fit
 * the ticket's caps. The same parse and format helpers serve both paths, so decoded tickets and
 * selected lists use identical address text.
 */
package com.quaririo.zhengdian.data.sync

import java.io.ByteArrayOutputStream
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import kotlin.math.min

object LanSyncTicket {
    /**
     * Written as the first payload byte; decode rejects any other value before reading further.
     */
    const val VERSION_1: Int = 1
    const val PREFIX: String = "zhengdian-peer://"
    const val MAX_IPV4_COUNT: Int = 4
    const val MAX_IPV6_COUNT: Int = 2
    /**
     * Fits the single length byte that precedes the name; decode rejects a larger length even
     * though the byte could hold up to 255.
     */
    const val MAX_DEVICE_NAME_UTF8_BYTES: Int = 64
    const val TTL_MS: Long = 15 * 60 * 1000L

    data class PairingTicket(
        val version: Int = VERSION_1,
        val deviceId: ByteArray,
        val pairToken: ByteArray,
        val port: Int,
        val ipv4Addrs: List<String>,
        val ipv6Addrs: List<String>,
        val deviceName: String
    ) {
        /**
         * Recomputed on every access, since it is a getter rather than a stored value.
         */
        val deviceIdHex: String get() = LanSyncCrypto.toHexLower(deviceId)

        val pairTokenHex: String get() = LanSyncCrypto.toHexLower(pairToken)
    }

    /**
     * Failure carries one of "invalid_prefix", "unsupported_version" or "malformed_payload", all
     * produced by decode.
     */
    sealed interface DecodeResult {
        data class Success(val ticket: PairingTicket) : DecodeResult
        data class Failure(val errorCode: String) : DecodeResult
    }

    /**
     * Holds canonical address strings already capped at MAX_IPV4_COUNT and MAX_IPV6_COUNT, ready
     * to place into a PairingTicket.
     */
    data class SelectedAddresses(
        val ipv4: List<String>,
        val ipv6: List<String>
    )

    fun encode(ticket: PairingTicket): String {
        /**
         * Invalid tickets throw IllegalArgumentException here; an unparsable address below throws
         * IllegalStateException from checkNotNull instead.
         */
        require(ticket.version == VERSION_1) { "Unsupported ticket version: ${ticket.version}" }
        require(ticket.deviceId.size == 32) { "deviceId must be 32 bytes" }
        require(ticket.pairToken.size == 16) { "pairToken must be 16 bytes" }
        require(ticket.port in 1..65535) { "port out of range: ${ticket.port}" }
        require(ticket.ipv4Addrs.size <= MAX_IPV4_COUNT) { "Too many IPv4 addrs" }
        require(ticket.ipv6Addrs.size <= MAX_IPV6_COUNT) { "Too many IPv6 addrs" }

        val ipv4Bytes =
            ticket.ipv4Addrs.map {
                checkNotNull(parseIpv4Bytes(it)) { "Invalid IPv4 address: $it" }
            }
        val ipv6Bytes =
            ticket.ipv6Addrs.map {
                checkNotNull(parseIpv6Bytes(it)) { "Invalid IPv6 address: $it" }
            }
        /**
         * The name is cut at a code point boundary to at most 64 bytes, so its length always fits
         * the one-byte field.
         */
        val deviceNameBytes = truncateDeviceNameUtf8(ticket.deviceName)

        /**
         * Layout: version, deviceId, pairToken, port, counts byte, addresses, name length, name.
         * With 2 IPv4, 1 IPv6 and a 6-byte name: 52 + 8 + 16 + 1 + 6 = 83 bytes.
         */
        val totalLength =
            1 +
                32 +
                16 +
                2 +
                1 +
                ipv4Bytes.size * 4 +
                ipv6Bytes.size * 16 +
                1 +
                deviceNameBytes.size

        val binary = ByteArray(totalLength)
        var offset = 0

        binary[offset++] = VERSION_1.toByte()
        ticket.deviceId.copyInto(binary, destinationOffset = offset)
        offset += 32
        ticket.pairToken.copyInto(binary, destinationOffset = offset)
        offset += 16
        /**
         * Port is big-endian: 8443 is 0x20FB, stored as 0x20 then 0xFB.
         */
        binary[offset++] = ((ticket.port ushr 8) and 0xFF).toByte()
        binary[offset++] = (ticket.port and 0xFF).toByte()
        /**
         * The IPv6 count goes in the high nibble and the IPv4 count in the low one; 2 IPv4 and 1
         * IPv6 give 0x12. The caps checked above keep both counts within a nibble.
         */
        binary[offset++] = (((ipv6Bytes.size and 0x0F) shl 4) or (ipv4Bytes.size and 0x0F)).toByte()

        for (addr in ipv4Bytes) {
            addr.copyInto(binary, destinationOffset = offset)
            offset += 4
        }
        for (addr in ipv6Bytes) {
            addr.copyInto(binary, destinationOffset = offset)
            offset += 16
        }
        binary[offset++] = (deviceNameBytes.size and 0xFF).toByte()
        if (deviceNameBytes.isNotEmpty()) {
            deviceNameBytes.copyInto(binary, destinationOffset = offset)
        }

        return PREFIX + LanSyncCrypto.base64UrlEncode(binary)
    }

    fun decode(raw: String): DecodeResult {
        // Surrounding whitespace is tolerated, which helps with pasted or scanned text, but the
        // prefix must match exactly.
        val trimmed = raw.trim()
        if (!trimmed.startsWith(PREFIX)) {
            return DecodeResult.Failure("invalid_prefix")
        }

        val encodedPayload = trimmed.removePrefix(PREFIX)
        if (encodedPayload.isEmpty()) {
            return DecodeResult.Failure("malformed_payload")
        }

        val payload =
            try {
                LanSyncCrypto.base64UrlDecode(encodedPayload)
            } catch (_: IllegalArgumentException) {
                return DecodeResult.Failure("malformed_payload")
            }
        if (payload.isEmpty()) {
            return DecodeResult.Failure("malformed_payload")
        }

        // The version is checked before the length, so a one-byte payload with the wrong version
        // reports unsupported_version rather than malformed_payload.
        val version = payload[0].toInt() and 0xFF
        if (version != VERSION_1) {
            return DecodeResult.Failure("unsupported_version")
        }
        // version(1) + deviceId(32) + pairToken(16) + port(2) + counts(1)
        if (payload.size < 1 + 32 + 16 + 2 + 1) {
            return DecodeResult.Failure("malformed_payload")
        }

        var offset = 1
        val deviceId = payload.copyOfRange(offset, offset + 32)
        offset += 32

        val pairToken = payload.copyOfRange(offset, offset + 16)
        offset += 16

        val port =
            ((payload[offset].toInt() and 0xFF) shl 8) or
                (payload[offset + 1].toInt() and 0xFF)
        offset += 2

        // A zero port can be encoded in two bytes but is refused, matching the range encode
        // requires.
        if (port !in 1..65535) {
            return DecodeResult.Failure("malformed_payload")
        }

        val counts = payload[offset].toInt() and 0xFF
        offset += 1

        val ipv4Count = counts and 0x0F
        val ipv6Count = (counts ushr 4) and 0x0F
        // The nibbles allow up to 15 of each, so the same caps encode applies are re-checked here.
        if (ipv4Count > MAX_IPV4_COUNT || ipv6Count > MAX_IPV6_COUNT) {
            return DecodeResult.Failure("malformed_payload")
        }

        // The trailing + 1 covers the name length byte, so after this check every address copy and
        // the name length read below stay in bounds.
        val expectedBeforeName = offset + ipv4Count * 4 + ipv6Count * 16 + 1
        if (payload.size < expectedBeforeName) {
            return DecodeResult.Failure("malformed_payload")
        }

        val ipv4Addrs = ArrayList<String>(ipv4Count)
        repeat(ipv4Count) {
            val bytes = payload.copyOfRange(offset, offset + 4)
            offset += 4
            ipv4Addrs += formatIpv4(bytes)
        }

        val ipv6Addrs = ArrayList<String>(ipv6Count)
        repeat(ipv6Count) {
            val bytes = payload.copyOfRange(offset, offset + 16)
            offset += 16
            ipv6Addrs += formatIpv6Canonical(bytes)
        }

        val deviceNameLength = payload[offset].toInt() and 0xFF
        offset += 1
        // The name must end the payload exactly, so any trailing bytes are rejected as well as a
        // declared length that runs past the end.
        if (deviceNameLength > MAX_DEVICE_NAME_UTF8_BYTES || offset + deviceNameLength != payload.size) {
            return DecodeResult.Failure("malformed_payload")
        }

        val deviceName =
            if (deviceNameLength == 0) {
                ""
            } else {
                // REPORT makes invalid UTF-8 throw instead of being quietly replaced, so a
                // corrupted name fails the whole decode.
                val decoder =
                    Charsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                try {
                    decoder.decode(ByteBuffer.wrap(payload, offset, deviceNameLength)).toString()
                } catch (_: Exception) {
                    return DecodeResult.Failure("malformed_payload")
                }
            }

        return DecodeResult.Success(
            PairingTicket(
                version = version,
                deviceId = deviceId,
                pairToken = pairToken,
                port = port,
                ipv4Addrs = ipv4Addrs,
                ipv6Addrs = ipv6Addrs,
                deviceName = deviceName
            )
        )
    }

    fun selectAddresses(
        inputIpv4: List<String>,
        inputIpv6: List<String>,
        defaultOutboundIpv4: String? = null,
        allowLoopbackFallback: Boolean = false
    ): SelectedAddresses {
        // An unparsable default outbound string becomes null and simply gives no address priority
        // 0.
        val defaultOut = defaultOutboundIpv4?.let { parseIpv4Bytes(it) }
        // This machine's IPv4 loopback as the JVM names it.
        val loopbackV4 = (InetAddress.getLoopbackAddress() as? Inet4Address)?.hostAddress

        val seenV4 = mutableSetOf<String>()
        var hasLoopbackV4 = false
        val rankedV4 =
            inputIpv4.mapIndexedNotNull { index, raw ->
                val bytes = parseIpv4Bytes(raw) ?: return@mapIndexedNotNull null
                val canonical = formatIpv4(bytes)
                if (canonical == loopbackV4) {
                    hasLoopbackV4 = true
                }
                // Duplicates are detected by canonical form, so differently written inputs for the
                // same address count once.
                if (!seenV4.add(canonical)) return@mapIndexedNotNull null
                if (isExcludedIpv4(bytes)) return@mapIndexedNotNull null
                RankedAddr(canonical, classifyIpv4Priority(bytes, defaultOut), index)
            }.sortedWith(compareBy<RankedAddr> { it.priority }.thenBy { it.order })
                .take(MAX_IPV4_COUNT)
                .map { it.canonical }
                .toMutableList()

        val seenV6 = mutableSetOf<String>()
        var hasLoopbackV6 = false
        val rankedV6 =
            inputIpv6.mapIndexedNotNull { index, raw ->
                val bytes = parseIpv6Bytes(raw) ?: return@mapIndexedNotNull null
                val canonical = formatIpv6Canonical(bytes)
                if (canonical == "::1") {
                    hasLoopbackV6 = true
                }
                if (!seenV6.add(canonical)) return@mapIndexedNotNull null
                if (isExcludedIpv6(bytes)) return@mapIndexedNotNull null
                RankedAddr(canonical, classifyIpv6Priority(bytes), index)
            }.sortedWith(compareBy<RankedAddr> { it.priority }.thenBy { it.order })
                .take(MAX_IPV6_COUNT)
                .map { it.canonical }
                .toMutableList()

        // Loopback is offered only when the caller allows it, nothing else survived, and loopback
        // appeared in the input; IPv4 is chosen over IPv6 when both were seen.
        if (allowLoopbackFallback && rankedV4.isEmpty() && rankedV6.isEmpty()) {
            if (hasLoopbackV4 && loopbackV4 != null) {
                rankedV4 += loopbackV4
            } else if (hasLoopbackV6) {
                rankedV6 += "::1"
            }
        }

        return SelectedAddresses(ipv4 = rankedV4, ipv6 = rankedV6)
    }

    /**
     * Interface enumeration runs inside runCatching, so an exception ends collection and the
     * addresses gathered so far are still ranked. Interfaces that are down are skipped.
     */
    fun collectLocalAddresses(allowLoopbackFallback: Boolean = false): SelectedAddresses {
        val defaultOut = queryDefaultOutboundIpv4()
        val ipv4Raw = mutableListOf<String>()
        val ipv6Raw = mutableListOf<String>()
        runCatching {
            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return@runCatching
            while (interfaces.hasMoreElements()) {
                val networkInterface = interfaces.nextElement()
                val isUp = networkInterface.isUp
                if (!isUp) continue
                val addrs = networkInterface.inetAddresses
                while (addrs.hasMoreElements()) {
                    val addr = addrs.nextElement()
                    when (addr) {
                        is Inet4Address -> addr.hostAddress?.let(ipv4Raw::add)
                        is Inet6Address -> {
                            // The zone suffix after '%' is dropped because parseIpv6Bytes and the
                            // ticket only handle bare addresses.
                            val host = addr.hostAddress?.substringBefore('%')
                            if (!host.isNullOrBlank()) ipv6Raw += host
                        }
                    }
                }
            }
        }
        return selectAddresses(
            inputIpv4 = ipv4Raw,
            inputIpv6 = ipv6Raw,
            defaultOutboundIpv4 = defaultOut,
            allowLoopbackFallback = allowLoopbackFallback
        )
    }

    /**
     * Returns null on any failure, or when the socket reports a loopback or wildcard local
     * address, so callers must treat the result as optional. use closes the socket on every path.
     */
    fun queryDefaultOutboundIpv4(): String? {
        return runCatching {
            DatagramSocket().use { socket ->
                // UDP connect does not send packets; it only asks routing/interface selection. The
                // target is an off-link documentation address (TEST-NET-2), so the default route answers.
                socket.connect(InetAddress.getByAddress(byteArrayOf(198.toByte(), 51, 100, 1)), 53)
                val local = socket.localAddress
                if (local is Inet4Address && local.isLoopbackAddress.not() && local.isAnyLocalAddress.not()) {
                    local.hostAddress
                } else {
                    null
                }
            }
        }.getOrNull()
    }

    /**
     * Any colon means IPv6, which needs brackets so the port separator is unambiguous;
     * "fe80::1%eth0" with 8443 becomes "[fe80::1]:8443".
     */
    fun formatHostPort(
        host: String,
        port: Int
    ): String {
        val normalized = host.trim().substringBefore('%')
        return if (":" in normalized) {
            "[$normalized]:$port"
        } else {
            "$normalized:$port"
        }
    }

    /**
     * Inverse of formatHostPort. The host text is not checked as an address, so host names pass,
     * and a bracketed host keeps no zone handling of its own.
     */
    fun parseHostPort(raw: String): Pair<String, Int>? {
        val value = raw.trim()
        if (value.isEmpty()) return null
        val hostPart: String
        val portPart: String
        if (value.startsWith("[")) {
            val end = value.indexOf(']')
            // Requires a non-empty host between the brackets, a ':' right after ']', and at least
            // one port character; "[::1]:80" passes, "[::1]" and "[]:80" do not.
            if (end <= 1 || end + 2 >= value.length || value[end + 1] != ':') return null
            hostPart = value.substring(1, end)
            portPart = value.substring(end + 2)
        } else {
            val idx = value.lastIndexOf(':')
            if (idx <= 0 || idx + 1 >= value.length) return null
            hostPart = value.substring(0, idx)
            // An unbracketed host containing ':' is refused, so a bare IPv6 address plus port such
            // as "::1:80" is never split wrongly.
            if (hostPart.contains(':')) return null
            portPart = value.substring(idx + 1)
        }
        val port = portPart.toIntOrNull() ?: return null
        if (port !in 1..65535) return null
        return hostPart to port
    }

    /**
     * order is the input index, used as a tie-break so equal priorities keep their input order.
     */
    private data class RankedAddr(
        val canonical: String,
        val priority: Int,
        val order: Int
    )

    private fun classifyIpv4Priority(
        addr: ByteArray,
        defaultOutbound: ByteArray?
    ): Int {
        if (defaultOutbound != null && addr.contentEquals(defaultOutbound)) return 0
        // 172.17.0.0/16
        if (matchesCidr(addr, 172, 17, 0, 0, 16)) return 3
        // Common private LAN ranges
        if (matchesCidr(addr, 192, 168, 0, 0, 16) ||
            matchesCidr(addr, 10, 0, 0, 0, 8) ||
            matchesCidr(addr, 172, 16, 0, 0, 12)
        ) {
            return 1
        }
        return 2
    }

    private fun isExcludedIpv4(addr: ByteArray): Boolean {
        return matchesCidr(addr, 0, 0, 0, 0, 32) || // 0.0.0.0
            matchesCidr(addr, 127, 0, 0, 0, 8) || // 127.0.0.0/8
            matchesCidr(addr, 169, 254, 0, 0, 16) || // 169.254.0.0/16
            matchesCidr(addr, 224, 0, 0, 0, 4) || // 224.0.0.0/4
            matchesCidr(addr, 255, 255, 255, 255, 32) || // 255.255.255.255
            // Documentation ranges
            matchesCidr(addr, 192, 0, 2, 0, 24) || // 192.0.2.0/24
            matchesCidr(addr, 198, 51, 100, 0, 24) || // 198.51.100.0/24
            matchesCidr(addr, 203, 0, 113, 0, 24) || // 203.0.113.0/24
            matchesCidr(addr, 198, 18, 0, 0, 15) // 198.18.0.0/15 (benchmarking)
    }

    /**
     * Only the first byte is examined; results start at 2 because IPv6 has no default outbound
     * match.
     */
    private fun classifyIpv6Priority(addr: ByteArray): Int {
        val first = addr[0].toInt() and 0xFF
        // Global unicast 2000::/3
        if ((first and 0xE0) == 0x20) return 2
        // Unique local fc00::/7
        if ((first and 0xFE) == 0xFC) return 3
        // Other
        return 4
    }

    private fun isExcludedIpv6(addr: ByteArray): Boolean {
        // The unspecified address and ::1 are matched by full content, so written forms such as
        // "0:0:0:0:0:0:0:1" are caught too.
        if (addr.all { it.toInt() == 0x00 }) return true // ::
        // ::1
        if (addr.copyOf(15).all { it.toInt() == 0 } && addr[15].toInt() == 1) return true
        val b0 = addr[0].toInt() and 0xFF
        val b1 = addr[1].toInt() and 0xFF
        // Multicast ff00::/8
        if (b0 == 0xFF) return true
        // Link-local fe80::/10
        if (b0 == 0xFE && (b1 and 0xC0) == 0x80) return true
        // Documentation 2001:db8::/32
        if (b0 == 0x20 && b1 == 0x01 && (addr[2].toInt() and 0xFF) == 0x0D && (addr[3].toInt() and 0xFF) == 0xB8) {
            return true
        }
        return false
    }

    private fun matchesCidr(
        addr: ByteArray,
        a: Int,
        b: Int,
        c: Int,
        d: Int,
        prefixBits: Int
    ): Boolean {
        val ip =
            ((addr[0].toInt() and 0xFF) shl 24) or
                ((addr[1].toInt() and 0xFF) shl 16) or
                ((addr[2].toInt() and 0xFF) shl 8) or
                (addr[3].toInt() and 0xFF)
        val network = (a shl 24) or (b shl 16) or (c shl 8) or d
        val mask =
            when (prefixBits) {
                // JVM shifts use only the low five bits of the count, so shl 32 would shift by 0
                // and give a full mask; prefix 0 must therefore be handled separately.
                0 -> 0
                32 -> 0xFFFF_FFFF.toInt()
                else -> (0xFFFF_FFFF.toInt()) shl (32 - prefixBits)
            }
        return (ip and mask) == (network and mask)
    }

    internal fun parseIpv4Bytes(raw: String): ByteArray? {
        val parts = raw.trim().split('.')
        if (parts.size != 4) return null
        val out = ByteArray(4)
        for (i in 0 until 4) {
            val part = parts[i]
            if (part.isEmpty() || part.length > 3 || (part.length > 1 && part.startsWith('0'))) return null
            if (!part.all { it in '0'..'9' }) return null
            val n = part.toIntOrNull() ?: return null
            // Three digits can still exceed a byte, as in "999", so the range is checked
            // separately.
            if (n !in 0..255) return null
            out[i] = n.toByte()
        }
        return out
    }

    internal fun formatIpv4(bytes: ByteArray): String {
        return buildString {
            for (i in 0 until 4) {
                if (i > 0) append('.')
                append(bytes[i].toInt() and 0xFF)
            }
        }
    }

    /**
     * Strips any zone, allows at most one "::", and expands it to the zero groups it stands for.
     * "fe80::1" gives a left group of [0xfe80], a right group of [1] and 6 zeros between them.
     */
    internal fun parseIpv6Bytes(raw: String): ByteArray? {
        val value = raw.trim().substringBefore('%')
        if (value.isEmpty()) return null
        if (":" !in value) return null
        val firstCompress = value.indexOf("::")
        // A second "::" is searched for only after the first, so ":::" is not caught here but
        // fails later on its empty part.
        val secondCompress = value.indexOf("::", startIndex = if (firstCompress >= 0) firstCompress + 2 else 0)
        if (secondCompress >= 0) return null

        val segments =
            if (firstCompress >= 0) {
                val leftRaw = value.substring(0, firstCompress)
                val rightRaw = value.substring(firstCompress + 2)
                val left = parseSegmentGroup(leftRaw) ?: return null
                val right = parseSegmentGroup(rightRaw) ?: return null
                val missing = 8 - left.size - right.size
                // "::" must stand for at least one zero group, so an address that already has
                // eight groups around it is rejected.
                if (missing < 1) return null
                ArrayList<Int>(8).apply {
                    addAll(left)
                    repeat(missing) { add(0) }
                    addAll(right)
                }
            } else {
                parseSegmentGroup(value) ?: return null
            }

        // Without "::", the text must spell out exactly eight groups, counting an embedded IPv4
        // tail as two.
        if (segments.size != 8) return null
        val out = ByteArray(16)
        for (i in 0 until 8) {
            val seg = segments[i]
            out[i * 2] = ((seg ushr 8) and 0xFF).toByte()
            out[i * 2 + 1] = (seg and 0xFF).toByte()
        }
        return out
    }

    /**
     * Splits one side of a "::" into 16-bit values; an empty side yields an empty list, while an
     * empty part between single colons, as in ":1", fails.
     */
    private fun parseSegmentGroup(group: String): List<Int>? {
        if (group.isEmpty()) return emptyList()
        val parts = group.split(':')
        val out = ArrayList<Int>(parts.size + 1)
        parts.forEachIndexed { index, part ->
            if (part.isEmpty()) return null
            if ('.' in part) {
                if (index != parts.lastIndex) return null
                val ipv4 = parseIpv4Bytes(part) ?: return null
                out += ((ipv4[0].toInt() and 0xFF) shl 8) or (ipv4[1].toInt() and 0xFF)
                out += ((ipv4[2].toInt() and 0xFF) shl 8) or (ipv4[3].toInt() and 0xFF)
            } else {
                if (part.length > 4) return null
                if (!part.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) return null
                out += part.toInt(16)
            }
        }
        return out
    }

    /**
     * Produces lowercase hex without leading zeros and replaces the longest run of two or more
     * zero groups with "::". On a tie the first run wins, because only a strictly longer run
     * replaces the best.
     */
    internal fun formatIpv6Canonical(bytes: ByteArray): String {
        require(bytes.size == 16)
        val segs = IntArray(8)
        for (i in 0 until 8) {
            segs[i] = ((bytes[i * 2].toInt() and 0xFF) shl 8) or (bytes[i * 2 + 1].toInt() and 0xFF)
        }

        var bestStart = -1
        var bestLen = 0
        var curStart = -1
        var curLen = 0
        for (i in 0 until 8) {
            if (segs[i] == 0) {
                if (curStart == -1) {
                    curStart = i
                    curLen = 1
                } else {
                    curLen++
                }
                if (curLen > bestLen) {
                    bestLen = curLen
                    bestStart = curStart
                }
            } else {
                curStart = -1
                curLen = 0
            }
        }

        // A single zero group stays as "0"; compressing it would not shorten the text.
        val compressStart = if (bestLen >= 2) bestStart else -1
        val compressEnd = if (bestLen >= 2) bestStart + bestLen else -1

        val out = StringBuilder(39)
        var i = 0
        while (i < 8) {
            // After writing "::", the index jumps past the zero run. For fe80,0,0,0,0,0,0,1 that
            // is from 1 to 7, giving "fe80::1"; all zeros give "::".
            if (i == compressStart) {
                out.append("::")
                i = compressEnd
                continue
            }
            // No ':' is written right after the compressed run, because "::" already supplies the
            // separator.
            if (i > 0 && !(compressStart != -1 && i == compressEnd)) {
                out.append(':')
            }
            out.append(segs[i].toString(16))
            i++
        }
        return out.toString()
    }

    /**
     * Adds whole code points while they fit, so no multi-byte character or surrogate pair is ever
     * split. It stops at the first code point that does not fit: 63 ASCII bytes followed by "é"
     * yield 63 bytes.
     */
    fun truncateDeviceNameUtf8(
        name: String,
        maxBytes: Int = MAX_DEVICE_NAME_UTF8_BYTES
    ): ByteArray {
        if (name.isEmpty() || maxBytes <= 0) return ByteArray(0)
        // The size only sets initial capacity; the byte limit is enforced by the check in the
        // loop.
        val out = ByteArrayOutputStream(min(name.length * 3, maxBytes))
        var index = 0
        while (index < name.length) {
            val codePoint = Character.codePointAt(name, index)
            val charCount = Character.charCount(codePoint)
            val codePointText = String(Character.toChars(codePoint))
            // A lone surrogate is replaced with '?' during encoding, so truncation still runs and
            // produces valid UTF-8.
            val utf8 = codePointText.toByteArray(Charsets.UTF_8)
            if (out.size() + utf8.size > maxBytes) break
            out.write(utf8)
            index += charCount
        }
        return out.toByteArray()
    }
}
