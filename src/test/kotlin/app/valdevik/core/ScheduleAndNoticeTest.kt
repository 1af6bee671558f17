/*
 * Checks Schedule.nextDaily, which gives the next instant at a local hour and minute in a zone. It
 * also checks NoticePolicy, which gates a notice by time of day, the day's count and a flag, and
 * maps an event outcome plus plan status to a notice kind.
 */
package app.valdevik.core

import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ScheduleAndNoticeTest {
    private val now = Instant.parse("2024-03-10T08:00:00Z").toEpochMilli()
    private val utc = ZoneId.of("UTC")

    private fun at(text: String) = Instant.parse(text).toEpochMilli()

    @Test
    fun nextDaily() {
        assertEquals(at("2024-03-10T09:30:00Z"), Schedule.nextDaily(now, 9, 30, utc))
        // A time equal to now counts as passed, so 08:00 goes to the next day; 07:00 does as well.
        assertEquals(at("2024-03-11T08:00:00Z"), Schedule.nextDaily(now, 8, 0, utc))
        assertEquals(at("2024-03-11T07:00:00Z"), Schedule.nextDaily(now, 7, 0, utc))
        // 08:00Z is 16:00 in Shanghai, so 09:00 there is tomorrow, 01:00Z.
        assertEquals(at("2024-03-11T01:00:00Z"), Schedule.nextDaily(now, 9, 0, ZoneId.of("Asia/Shanghai")))
    }

    @Test
    fun noticePolicy() {
        // With the flag true, 08:00 passes while 07:59 and 22:00 do not. A count of 2 is refused
        // even at noon. With the flag false, 23:00 passes.
        assertTrue(NoticePolicy.allowed(LocalTime.of(8, 0), 1, true))
        assertFalse(NoticePolicy.allowed(LocalTime.of(12, 0), 2, true))
        assertFalse(NoticePolicy.allowed(LocalTime.of(7, 59), 0, true))
        assertFalse(NoticePolicy.allowed(LocalTime.of(22, 0), 0, true))
        assertTrue(NoticePolicy.allowed(LocalTime.of(23, 0), 0, false))
        assertEquals(NoticeKind.MISSED, NoticePolicy.notice(EventOutcome.MISSED, PlanStatus.RUNNING))
        assertEquals(NoticeKind.BLOCKED, NoticePolicy.notice(EventOutcome.BUDGET_BLOCKED, PlanStatus.BLOCKED))
        assertEquals(NoticeKind.FINISHED, NoticePolicy.notice(EventOutcome.SIMULATED, PlanStatus.COMPLETED))
        // A simulated round of a plan still RUNNING gets no notice.
        assertNull(NoticePolicy.notice(EventOutcome.SIMULATED, PlanStatus.RUNNING))
    }
}
