/*
 * Checks the pure decision helpers that sync and Home depend on, without a device. Covered are
 * SyncQueuePolicy's retry pacing, StrictFaceRules' choice of which punches count toward attendance
 * state, WorkdayResolver's choice of workday date, and SyncReceiptRules' matching of a server
 * receipt to one record. Moments are built from date-time strings through at(), so each expected
 * date can be traced from the written times. Every assertion calls a static method with literal
 * inputs, and the tests share no state.
 */
package tech.evralia.timekeeping.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The queue pacing, the strict punch rules and the workday choice that sync and Home rest on. */
public class SyncRulesTest {
    /**
     * Turns a minute-precision date-time string into the long that WorkdayResolver takes, via
     * AttendanceState.parseTime.
     */
    private static long at(String manila) { return AttendanceState.parseTime(manila); }

    @Test public void queueDelaysStayBoundedForAnyRandomAndAClockMovedBack() {
        // The extreme int values check that the random jitter can never push a delay outside its
        // bounds, whether the random is negative, zero or at either limit.
        for (int random : new int[]{Integer.MIN_VALUE, -1, 0, Integer.MAX_VALUE}) {
            long first = SyncQueuePolicy.initialDelay(random);
            // The first run waits 2 to 5 s.
            assertTrue(first >= 2_000 && first <= 5_000);
            long retry = SyncQueuePolicy.retryDelay(1, 0, random), last = SyncQueuePolicy.retryDelay(16, 0, random);
            // The first retry waits 15 to 18.75 s and the 16th waits 600 to 750 s, so the jitter
            // adds at most a quarter of the base (15×1.25 = 18.75, 600×1.25 = 750).
            assertTrue(retry >= 15_000 && retry <= 18_750);
            assertTrue(last >= 600_000 && last <= 750_000);
        }
        // A second argument of 3600 gives 3,600,000, one hour in milliseconds, whatever the
        // attempt number and random.
        assertEquals(3_600_000, SyncQueuePolicy.retryDelay(2, 3600, 7));
        // remaining takes now, then the due time: a due time already past gives 0, and now 10,000
        // with due 14,000 gives 4,000.
        assertEquals(0, SyncQueuePolicy.remaining(10_000, 9_000));
        assertEquals(4_000, SyncQueuePolicy.remaining(10_000, 14_000));
        // A due time a whole day ahead, as after the clock is moved back, is capped at one hour.
        assertEquals(3_600_000, SyncQueuePolicy.remaining(10_000, 10_000 + 86_400_000));
    }

    @Test public void strictPunchesCountOnlyWithProofOrServerConfirmation() {
        // break_in is an attendance type, visit_in is not, and null gives false without throwing.
        assertTrue(StrictFaceRules.attendanceType("break_in"));
        assertFalse(StrictFaceRules.attendanceType("visit_in"));
        assertFalse(StrictFaceRules.attendanceType(null));
        // A pending "in" counts only when the last flag is set, and an accepted one only with the
        // fourth flag set; a rejected one does not count even with both set.
        assertTrue(StrictFaceRules.contributesToState(false, "in", "pending", false, false, true, true));
        assertFalse(StrictFaceRules.contributesToState(false, "in", "pending", false, false, true, false));
        assertFalse(StrictFaceRules.contributesToState(false, "in", "accepted", false, false, true, true));
        assertTrue(StrictFaceRules.contributesToState(false, "in", "accepted", true, false, true, true));
        assertFalse(StrictFaceRules.contributesToState(false, "in", "rejected", true, false, true, true));
        // An accepted visit counts with every proof flag false, but a blocked_conflict visit does
        // not.
        assertTrue(StrictFaceRules.contributesToState(false, "visit_in", "accepted", false, false, true, false));
        assertFalse(StrictFaceRules.contributesToState(false, "visit_in", "blocked_conflict", false, false, false, false));
        // A blocked_conflict Time Out stays pending, while a pending Time Out with both flags
        // false does not, and visit types never do in these cases.
        assertTrue(StrictFaceRules.pendingAttendance("out", "blocked_conflict", true, false));
        assertFalse(StrictFaceRules.pendingAttendance("out", "pending", false, false));
        assertFalse(StrictFaceRules.pendingAttendance("visit_out", "pending", true, true));
        // A null list allows every offline type; a list holding only "in" refuses "out".
        assertTrue(StrictFaceRules.offlineTypeAllowed("out", null));
        assertFalse(StrictFaceRules.offlineTypeAllowed("out", Arrays.asList("in")));
    }

    @Test public void aNightShiftStaysOneWorkdayAcrossMidnightUntilItsTimeOut() {
        long in = at("2026-03-01T21:55");
        // For a 22:00–06:00 shift with Time In at 21:55, 02:00 the next morning still belongs to
        // the day the shift began.
        assertEquals("2026-03-01", WorkdayResolver.resolve(at("2026-03-02T02:00"), "22:00", "06:00",
            "2026-03-01", in, in, "in", 0, 0, ""));
        // After the Time Out at 06:05, 07:00 belongs to the new date.
        assertEquals("2026-03-02", WorkdayResolver.resolve(at("2026-03-02T07:00"), "22:00", "06:00",
            "2026-03-01", in, at("2026-03-02T06:05"), "out", 0, 0, ""));
        // A forgotten Time Out ends 12 hours after the shift end, or when the next shift starts.
        assertEquals("2026-03-02", WorkdayResolver.resolve(at("2026-03-02T19:00"), "22:00", "06:00",
            "2026-03-01", in, in, "in", 0, 0, ""));
        // Shift times with seconds are accepted, and a nonzero eighth argument at 03:00 moves the
        // workday to the next date mid-shift.
        assertEquals("2026-03-02", WorkdayResolver.resolve(at("2026-03-02T03:00"), "22:00:00", "06:00:00",
            "2026-03-01", in, in, "in", at("2026-03-02T03:00"), 0, ""));
        // Without shift times the open workday lasts 12 hours from its first Time In.
        assertEquals("2026-03-01", WorkdayResolver.resolve(at("2026-03-02T09:00"), "", "",
            "2026-03-01", in, in, "in", 0, 0, ""));
        // Without shift times, 21:55 plus 12 h is 09:55, so 09:00 keeps the first date and 10:00
        // moves to the next.
        assertEquals("2026-03-02", WorkdayResolver.resolve(at("2026-03-02T10:00"), "", "",
            "2026-03-01", in, in, "in", 0, 0, ""));
    }

    /**
     * one must find exactly one result for the record's request_uuid; a result for another ID, two
     * results for the same ID, and an empty list each throw IllegalStateException.
     */
    @Test public void aReceiptForAnotherRecordOrForSeveralIsRefused() throws Exception {
        JSONObject record = new JSONObject().put("request_uuid", "a");
        for (String results : new String[]{"[{\"request_uuid\":\"b\"}]", "[{\"request_uuid\":\"a\"},{\"request_uuid\":\"a\"}]", "[]"}) {
            try {
                SyncReceiptRules.one(record, new JSONObject().put("results", new JSONArray(results)));
                fail(results);
            } catch (IllegalStateException refused) {
                // The record stays pending.
            }
        }
        // A matching result may carry its ID under uuid, and one returns that result, whose state
        // is read here.
        assertEquals("for_review", SyncReceiptRules.one(record,
            new JSONObject("{\"results\":[{\"uuid\":\"a\",\"state\":\"for_review\"}]}")).getString("state"));
    }

    @Test public void theServersNextDayWinsOnceReadyAndBadInputStillGivesADate() {
        long in = at("2026-03-01T08:00");
        // With Time Out due at 17:00 and the ninth argument at 18:00, 17:30 keeps the current
        // date.
        assertEquals("2026-03-01", WorkdayResolver.resolve(at("2026-03-01T17:30"), "08:00", "17:00",
            "2026-03-01", in, in, "break_in", 0, at("2026-03-01T18:00"), "2026-03-02"));
        // At 18:00 the server's next day, 2026-03-02, takes over.
        assertEquals("2026-03-02", WorkdayResolver.resolve(at("2026-03-01T18:00"), "08:00", "17:00",
            "2026-03-01", in, in, "break_in", 0, at("2026-03-01T18:00"), "2026-03-02"));
        // A malformed current date, zero times and an unpadded server date still yield a date,
        // here the date of the given moment.
        assertEquals("2026-03-01", WorkdayResolver.resolve(at("2026-03-01T10:00"), "", "", "junk",
            0, 0, "in", 0, at("2026-03-01T09:00"), "2026-3-2"));
    }
}
