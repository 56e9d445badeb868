package tech.evralia.timekeeping.pilot;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;

/** Decides which workday, a Manila date, a punch made now belongs to. */
final class WorkdayResolver {
    private WorkdayResolver() {}

    /** How long after its shift end an open workday still takes punches, such as a late Time Out. */
    private static final long GRACE_MS = 12 * 3_600_000L;

    /**
     * Returns yyyy-MM-dd, never null. Once the server's next regular day is ready, its date wins.
     * Otherwise the last punch's workday stays current while it is open: not timed out, the next
     * regular shift not started, and now less than 12 hours past that day's shift end. A shift
     * whose end is not after its start ends on the next day, as a night shift does; without shift
     * times the 12 hours count from the first Time In. Otherwise it is the Manila date of now.
     */
    static String resolve(long nowMs, String shiftStart, String shiftEnd, String lastDate,
            long firstInMs, long lastAtMs, String lastType, long nextShiftStartMs,
            long nextRuleStartMs, String nextRuleDate) {
        if (nextRuleStartMs > 0 && nowMs >= nextRuleStartMs && valid(nextRuleDate)) return nextRuleDate;
        if (valid(lastDate) && !lastType.isEmpty() && !"out".equals(lastType)
                && (nextShiftStartMs <= 0 || nowMs < nextShiftStartMs)
                && nowMs < shiftEnd(lastDate, shiftStart, shiftEnd, firstInMs > 0 ? firstInMs : lastAtMs) + GRACE_MS)
            return lastDate;
        return AttendanceState.date(nowMs);
    }

    /** The end of the day's shift in epoch ms, or the fallback when the shift times are unreadable. */
    private static long shiftEnd(String date, String start, String end, long fallback) {
        try {
            LocalTime from = LocalTime.parse(start), to = LocalTime.parse(end);
            return LocalDate.parse(date).plusDays(to.isAfter(from) ? 0 : 1).atTime(to)
                .atZone(ZoneId.of("Asia/Manila")).toInstant().toEpochMilli();
        } catch (Exception noShift) {
            return fallback;
        }
    }

    private static boolean valid(String date) {
        try {
            return LocalDate.parse(date).toString().equals(date);
        } catch (Exception e) {
            return false;
        }
    }
}
