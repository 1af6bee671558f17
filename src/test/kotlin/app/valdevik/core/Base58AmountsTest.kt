/*
 * Pins Base58 encoding and decoding, and the parsing and formatting of amounts in micro-units with
 * six decimal places.
 */
package app.valdevik.core

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class Base58AmountsTest {
    @Test
    fun base58() {
        assertEquals("StV1DL6CwTryKyV", Base58.encode("hello world".toByteArray()))
        // Each leading zero byte maps to a leading 1 and back, so 32 zero bytes decode from 32
        // ones.
        assertEquals("112", Base58.encode(byteArrayOf(0, 0, 1)))
        assertArrayEquals(byteArrayOf(0, 0, 1), Base58.decode("112"))
        assertArrayEquals(ByteArray(32), Base58.decode("1".repeat(32)))
        val group = Base58.decode(SgtVerifier.GROUP)!!
        assertEquals(32, group.size)
        assertEquals(SgtVerifier.GROUP, Base58.encode(group))
        // Any character outside the Base58 alphabet, including 0, O, I, l, + and a space, makes
        // decode return null.
        for (bad in listOf("0", "O", "I", "l", "abc+", "2 3")) assertNull(bad, Base58.decode(bad))
    }

    @Test
    fun amounts() {
        // parse reads up to six decimals into micros, so 0.000001 is 1 and 9223372036854.775807 is
        // exactly Long.MAX_VALUE.
        assertEquals(500_000L, Amounts.parse("0.5"))
        assertEquals(3_000_000L, Amounts.parse("3"))
        assertEquals(1L, Amounts.parse("0.000001"))
        assertEquals(Long.MAX_VALUE, Amounts.parse("9223372036854.775807"))
        // Each of these gives null: a sign, a seventh decimal, a point with no digit on one side,
        // a comma, or a value one micro past Long.MAX_VALUE or far beyond it.
        for (bad in listOf("", "-1", "+1", "1a", "0.0000001", "1.", ".5", "1,5", "9223372036854.775808", "99999999999999999999")) {
            assertNull(bad, Amounts.parse(bad))
        }
        // format drops trailing zeros and a bare point: 3_500_000 becomes 3.5, 1_000_000_000
        // becomes 1000, and 0 becomes 0.
        assertEquals("0.5", Amounts.format(500_000))
        assertEquals("3.5", Amounts.format(3_500_000))
        assertEquals("1000", Amounts.format(1_000_000_000))
        assertEquals("0.000001", Amounts.format(1))
        assertEquals("0", Amounts.format(0))
    }
}
