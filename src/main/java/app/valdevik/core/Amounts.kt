package app.valdevik.core

import java.math.BigDecimal

/**
 * Text amounts to micros (millionths) and back.
 */
object Amounts {
    /**
     * Digits with an optional point and one to six fraction digits; anything else, or a value
     * beyond Long, gives null.
     */
    fun parse(text: String): Long? {
        if (!text.matches(Regex("[0-9]+(\\.[0-9]{1,6})?"))) return null
        return runCatching { BigDecimal(text).movePointRight(6).longValueExact() }.getOrNull()
    }

    /**
     * Shortest decimal: 500000 gives "0.5", 1000000000 gives "1000".
     */
    fun format(micros: Long): String = BigDecimal.valueOf(micros, 6).stripTrailingZeros().toPlainString()
}
