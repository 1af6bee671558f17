/*
 * Extracts a decimal member number from a byte record by walking its type-length-value entries;
 * the number is returned only when a type 18 entry and a type 23 entry both carry the GROUP bytes.
 */
package app.valdevik.core

import java.math.BigInteger

object SgtVerifier {
    const val TOKEN_PROGRAM = "TokenzQdBNbLqP5VEhdkAS6EPFLC1PHnBqCXEpPxuEb"
    const val GROUP = "GT22s89nU4iWFkNXj1Bw6uYhJJWDRPpShHt4Bk8f99Te"
    private val groupBytes = Base58.decode(GROUP)!!

    fun memberNumber(data: ByteArray): String? {
        if (data.size < 166 || data[165] != 1.toByte()) return null
        var offset = 166
        var member: String? = null
        var metadataGroup = false
        var grouped = false
        // Entries after the header: u16 type, u16 length, then the value bytes.
        while (offset + 4 <= data.size) {
            val type = u16(data, offset)
            val length = u16(data, offset + 2)
            val value = offset + 4
            val end = value + length
            if (type == 0) break
            // An entry overrunning the data rejects the whole record rather than stopping the
            // walk.
            if (end > data.size) return null
            if (type == 18 && length == 64) metadataGroup = data.copyOfRange(value + 32, end).contentEquals(groupBytes)
            if (type == 23 && length == 72) {
                grouped = data.copyOfRange(value + 32, value + 64).contentEquals(groupBytes)
                // The last eight bytes are little-endian unsigned, so bytes 05 00 00 00 00 00 00
                // 00 give "5".
                member = BigInteger(1, data.copyOfRange(value + 64, end).reversedArray()).toString()
            }
            offset = end
        }
        return if (grouped && metadataGroup) member else null
    }

    /**
     * Little-endian: bytes 0x12, 0x00 give 18.
     */
    private fun u16(data: ByteArray, i: Int): Int =
        (data[i].toInt() and 0xff) or ((data[i + 1].toInt() and 0xff) shl 8)
}
