/*
 * Checks three things: SgtVerifier.memberNumber on hand-built mint account bytes, the validity
 * rules of SgtHoldingsSnapshot, and how SgtCheckController handles stale tickets. mint() lays out
 * 166 bytes with the last one set to 1, then two entries. Each entry's value is 32 zero bytes
 * followed by a group key, and the second entry also carries 8 member bytes. memberNumber is
 * expected to return a number only when both groups equal GROUP and the layout holds.
 */
package app.valdevik.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SgtTest {
    private val group = Base58.decode(SgtVerifier.GROUP)!!
    private val other = ByteArray(32) { 9 }

    /**
     * The type and the length are each written as two little-endian bytes. The length defaults to
     * the value's size but can be set to disagree with it.
     */
    private fun entry(type: Int, value: ByteArray, length: Int = value.size) =
        byteArrayOf(type.toByte(), (type shr 8).toByte(), length.toByte(), (length shr 8).toByte()) + value

    private fun mint(metadataGroup: ByteArray = group, memberGroup: ByteArray = group, member: ByteArray = byteArrayOf(7, 1, 0, 0, 0, 0, 0, 0)) =
        ByteArray(166).also { it[165] = 1 } + entry(18, ByteArray(32) + metadataGroup) + entry(23, ByteArray(32) + memberGroup + member)

    @Test
    fun memberNumber() {
        // The member bytes 7, 1, 0… read as an unsigned little-endian 64-bit number: 7 + 1 × 256 =
        // 263.
        assertEquals("263", SgtVerifier.memberNumber(mint()))
        // Eight 0xFF bytes give 18446744073709551615 (2^64 − 1), so the number is read unsigned.
        assertEquals("18446744073709551615", SgtVerifier.memberNumber(mint(member = ByteArray(8) { -1 })))
        assertNull(SgtVerifier.memberNumber(mint(metadataGroup = other)))
        assertNull(SgtVerifier.memberNumber(mint(memberGroup = other)))
        // Either a changed byte at index 165 or a trailing entry that claims 3 bytes while only 2
        // follow makes memberNumber return null.
        assertNull(SgtVerifier.memberNumber(mint().also { it[165] = 2 }))
        assertNull(SgtVerifier.memberNumber(mint() + entry(5, ByteArray(2), length = 3)))
    }

    private val token = SgtHoldingToken(Base58.encode(ByteArray(32) { 1 }), "1")
    private val now = 1_000_000L
    private val snapshot = SgtHoldingsSnapshot(
        SgtHoldingStatus.HOLDING, listOf(token), now, 1, "solana:mainnet", "finalized", "UNVERIFIED", "UNVERIFIED",
    )

    @Test
    fun snapshotValid() {
        assertTrue(snapshot.valid(now))
        // Relative to now = 1_000_000, checkedAt may be as old as 400_000 (600_000 ms earlier) but
        // not 399_999. A checkedAt of 1_120_001, 120_001 ms ahead, also fails.
        assertTrue(snapshot.copy(checkedAt = 400_000).valid(now))
        assertFalse(snapshot.copy(checkedAt = 399_999).valid(now))
        assertFalse(snapshot.copy(checkedAt = 1_120_001).valid(now))
        // Status must agree with the tokens: NOT_HOLDING fails when a token is listed and passes
        // when none is.
        assertFalse(snapshot.copy(status = SgtHoldingStatus.NOT_HOLDING).valid(now))
        assertTrue(snapshot.copy(status = SgtHoldingStatus.NOT_HOLDING, tokens = emptyList()).valid(now))
        // Each of these fails: a duplicate token, a member number with a leading zero, one past
        // 2^64 − 1, a mint whose extra leading 1 makes it decode to 33 bytes, and a commitment
        // other than finalized.
        assertFalse(snapshot.copy(tokens = listOf(token, token)).valid(now))
        assertFalse(snapshot.copy(tokens = listOf(token.copy(memberNumber = "01"))).valid(now))
        assertTrue(snapshot.copy(tokens = listOf(token.copy(memberNumber = "18446744073709551615"))).valid(now))
        assertFalse(snapshot.copy(tokens = listOf(token.copy(memberNumber = "18446744073709551616"))).valid(now))
        assertFalse(snapshot.copy(tokens = listOf(token.copy(mint = "1" + token.mint))).valid(now))
        assertFalse(snapshot.copy(commitment = "confirmed").valid(now))
    }

    @Test
    fun checkControllerDropsStaleTickets() {
        val controller = SgtCheckController()
        // Before bind there is nothing to check, so begin gives no ticket. A second begin while a
        // ticket is open also gives none.
        assertNull(controller.begin())
        controller.bind("a")
        val stale = controller.begin()!!
        assertNull(controller.begin())
        // Binding b makes the ticket taken under a stale. Completing the stale ticket leaves the
        // state at Loading, and only the current ticket sets Checked.
        controller.bind("b")
        val ticket = controller.begin()!!
        controller.complete(stale, snapshot, now)
        assertEquals(SgtCheckState.Loading, controller.state)
        controller.complete(ticket, snapshot, now)
        assertEquals(SgtCheckState.Checked(snapshot), controller.state)
        val next = controller.begin()!!
        // Completing at 660_000 ms past checkedAt makes the snapshot invalid, so the state becomes
        // Unavailable.
        controller.complete(next, snapshot, now + 11 * 60_000)
        assertEquals(SgtCheckState.Unavailable(SgtFailure.UNAVAILABLE), controller.state)
    }
}
