package com.talletec.seekerconnect.compose

/*
 * Plain placeholder art, one shape each, inside the viewport its caller draws it in.
 */

/** Button glyph, filled in 88.4..106.6 x 449..473. */
internal val S_GLYPH_MONO_PATHS = listOf("M90 451H105V471H90Z")

/** Declined error icon, stroked in 168..232 x 347..411: a cross. */
internal val DECLINED_ICON_PATHS = listOf("M180 359L220 399M220 359L180 399")

/** Other error icon, stroked in the same viewport: a circle. */
internal val GLOBE_ICON_PATHS = listOf("M200 351A28 28 0 1 1 200 407A28 28 0 1 1 200 351Z")

/** Dialog footer wordmark, filled in 140..260 x 671..681: a bar. */
internal val FOOTER_WORDMARK_PATHS = listOf("M140 673H260V679H140Z")
