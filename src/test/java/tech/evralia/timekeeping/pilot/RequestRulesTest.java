/*
 * Checks request and reminder rules directly: RequestSchedule.validate, EmployeeLeavePolicy's
 * snapshot and submit checks, EmployeePanels.canEditAfterFailure, and
 * AlarmSchedule.nextOccurrence. Schedules are validated against a fixed NOW, so checks for past
 * and future don't depend on the host clock. Each refusal is read from the message of the
 * IllegalArgumentException that validate throws.
 */
package tech.evralia.timekeeping.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** The request schedule and leave policy rules a submission rests on, and when reminders fire. */
public class RequestRulesTest {
    /**
     * A fixed noon reference. Schedule dates below are chosen to fall before, on or after this
     * day.
     */
    private static final LocalDateTime NOW = LocalDateTime.of(2025, 6, 10, 12, 0);

    private static RequestSchedule schedule(String date, String start, String end, String type) {
        return new RequestSchedule(date, start, end, type);
    }

    /**
     * Copies into an ArrayList so validate gets a resizable list rather than the fixed-size view
     * from Arrays.asList. assertThrows fails the test if validate accepts the schedules.
     */
    private static String refusal(String kind, RequestSchedule... schedules) {
        List<RequestSchedule> list = new ArrayList<>(Arrays.asList(schedules));
        return assertThrows(IllegalArgumentException.class, () -> RequestSchedule.validate(kind, list, NOW)).getMessage();
    }

    @Test public void workSchedulesNeedOneToSixtyTwoNonOverlappingSpansWithinADay() throws Exception {
        // An empty list is below the lower bound of one schedule.
        assertEquals("Add between 1 and 62 schedules.", refusal("overtime"));
        assertEquals("Schedule 2: Overlaps schedule 1.", refusal("overtime",
            schedule("2025-06-09", "17:00", "19:00", "overtime"), schedule("2025-06-09", "18:00", "20:00", "rest_day")));
        // Without nextDay, 22:00 to 06:00 ends before it starts, so it is refused.
        assertEquals("Schedule 1: End must follow start within 24 hours. Check the end date.",
            refusal("overtime", schedule("2025-06-09", "22:00", "06:00", "overtime")));
        // These two dates are 62 days apart, one more than the 61 accepted below.
        assertEquals("Use schedules within a 62-day period. The server also checks the company cutoff.",
            refusal("overtime", schedule("2025-04-08", "17:00", "19:00", "overtime"), schedule("2025-06-09", "17:00", "19:00", "overtime")));
        // A day that does not exist in its month is refused.
        assertEquals("Schedule 1: Choose a valid date and time.", refusal("overtime", schedule("2025-02-30", "17:00", "19:00", "overtime")));
        RequestSchedule night = schedule("2025-06-09", "22:00", "06:00", "holiday");
        // nextDay moves the end to the following day, making the span 22:00 to 06:00, or 8 hours.
        // That is the 480 minutes checked below.
        night.nextDay = true;
        // Touching spans do not overlap, and 61 days apart is still within the 62-day period.
        RequestSchedule.validate("overtime", Arrays.asList(schedule("2025-04-09", "17:00", "19:00", "overtime"),
            schedule("2025-06-09", "17:00", "22:00", "overtime"), night), NOW);
        assertEquals(480, night.minutes());
    }

    /**
     * For the attendance form, only an "ob" schedule may be planned. Any other schedule reports
     * work that must already be over at NOW.
     */
    @Test public void formSchedulesPlanOnlyBusinessAndReportOnlyThePast() throws Exception {
        RequestSchedule planned = schedule("2025-06-20", "08:00", "17:00", "missing_in");
        planned.purpose = "planned";
        assertEquals("Schedule 1: Only Official Business can be a planned schedule.", refusal("attendance_form", planned));
        planned.type = "ob";
        RequestSchedule.validate("attendance_form", Arrays.asList(planned), NOW);
        // The day after NOW is refused as future.
        assertEquals("Schedule 1: Reported work cannot be in the future.",
            refusal("attendance_form", schedule("2025-06-11", "08:00", "17:00", "ob")));
        // A span from 08:00 to 17:00 on NOW's own day has not ended at noon, so it gets the
        // not-yet-happened message rather than the future one.
        assertEquals("Schedule 1: Reported work must already have taken place.",
            refusal("attendance_form", schedule("2025-06-10", "08:00", "17:00", "ob")));
        // copy gives a second schedule with the same fields, so with includeTimes off on both they
        // are identical.
        RequestSchedule first = schedule("2025-06-09", "08:00", "17:00", "explanation"), second = first.copy();
        first.includeTimes = second.includeTimes = false;
        assertEquals("Schedule 2: Duplicates schedule 1.", refusal("attendance_form", first, second));
        // Changing only the type makes the two distinct, so the pair passes.
        second.type = "missing_out";
        RequestSchedule.validate("attendance_form", Arrays.asList(first, second), NOW);
    }

    @Test public void leavePolicyNewestSnapshotValidTypesAndRetries() throws Exception {
        // Both objects carry the same _module_checked_at, and snapshot keeps the stored leave
        // object. Raising incoming's value to 6 makes its leave object the result.
        JSONObject stored = new JSONObject("{\"_module_checked_at\":5,\"leave\":{\"types\":[{\"code\":\"SIL\"}]}}");
        JSONObject incoming = new JSONObject("{\"_module_checked_at\":5,\"leave\":{\"applications_enabled\":false,"
            + "\"types\":[{\"code\":\" \"},{\"code\":7},{\"code\":\"VL\"},{\"code\":\"VL\"},{\"code\":\"Unpaid\"}]}}");
        assertEquals(stored.getJSONObject("leave"), EmployeeLeavePolicy.snapshot(stored, incoming));
        incoming.put("_module_checked_at", 6);
        JSONObject leave = EmployeeLeavePolicy.snapshot(stored, incoming);
        // Two of the five incoming entries remain as types. Below, Unpaid can be submitted, but
        // SIL, which only the stored snapshot listed, cannot.
        assertEquals(2, EmployeeLeavePolicy.types(leave).length());
        // The newer snapshot has applications_enabled false, so a first submission is refused.
        assertFalse(EmployeeLeavePolicy.canSubmit(true, leave, "VL", false));
        // A retry of a request already sent skips the policy, but never a disabled leave module.
        assertTrue(EmployeeLeavePolicy.canSubmit(true, leave, "VL", true));
        assertFalse(EmployeeLeavePolicy.canSubmit(false, leave, "VL", true));
        leave.put("applications_enabled", true);
        assertTrue(EmployeeLeavePolicy.canSubmit(true, leave, "Unpaid", false));
        // SIL was in the older, stored snapshot only, so once the newer one is taken it is no
        // longer a valid type.
        assertFalse(EmployeeLeavePolicy.canSubmit(true, leave, "SIL", false));
        // A policy without the applications_enabled key counts as disabled.
        assertFalse(EmployeeLeavePolicy.applicationsEnabled(new JSONObject()));
    }

    /**
     * The second argument marks a retry. Of these cases, only the 422 on a first attempt lets the
     * draft be edited. The 408, the 502 and the I/O error keep it locked.
     */
    @Test public void aFailedSubmissionUnlocksOnlyOnADefiniteFirstRejection() {
        // The server may hold a request it answered with 408 or 5xx, or that a lost connection hid.
        assertTrue(EmployeePanels.canEditAfterFailure(new ApiClient.Failure(422, "Invalid"), false));
        assertFalse(EmployeePanels.canEditAfterFailure(new ApiClient.Failure(408, "Timeout"), false));
        assertFalse(EmployeePanels.canEditAfterFailure(new ApiClient.Failure(502, "Gateway"), false));
        // An IOException carries no status, so it is handled like a reply that never arrived.
        assertFalse(EmployeePanels.canEditAfterFailure(new java.io.IOException("Reset"), false));
        // A retry that is refused keeps the draft locked: the first attempt may have been stored.
        assertFalse(EmployeePanels.canEditAfterFailure(new ApiClient.Failure(422, "Invalid"), true));
    }

    @Test public void remindersFireOnTheNextRepeatDayInTheirOwnZone() {
        ZoneId manila = ZoneId.of("Asia/Manila"), york = ZoneId.of("America/New_York");
        // Days are bits from Monday at bit 0 to Sunday at bit 6, as the cases here bear out.
        // 0b0011111 is Monday to Friday, 1 << 4 is Friday, 1 << 3 is Thursday and 1 << 6 is
        // Sunday.
        int weekdays = 0b0011111;
        // Friday 6 June 2025 at 08:00 Manila: a 07:45 weekday reminder next fires on Monday.
        long friday = ZonedDateTime.of(2025, 6, 6, 8, 0, 0, 0, manila).toInstant().toEpochMilli();
        assertEquals(ZonedDateTime.of(2025, 6, 9, 7, 45, 0, 0, manila).toInstant().toEpochMilli(),
            AlarmSchedule.nextOccurrence(friday, manila, 7, 45, weekdays));
        // At exactly the reminder time it is already past; a Friday-only reminder waits a week.
        long atTime = ZonedDateTime.of(2025, 6, 6, 7, 45, 0, 0, manila).toInstant().toEpochMilli();
        // Manila has no clock changes, so a week later is exactly 7 × 86 400 000 ms.
        assertEquals(atTime + 7 * 86_400_000L, AlarmSchedule.nextOccurrence(atTime, manila, 7, 45, 1 << 4));
        // The same instant is Thursday 20:00 in New York, so a Thursday 21:00 reminder still fires that day there.
        assertEquals(ZonedDateTime.of(2025, 6, 5, 21, 0, 0, 0, york).toInstant().toEpochMilli(),
            AlarmSchedule.nextOccurrence(friday, york, 21, 0, 1 << 3));
        // On the spring-forward day 02:30 does not exist in New York and fires at 03:30 instead.
        long saturday = ZonedDateTime.of(2025, 3, 8, 12, 0, 0, 0, york).toInstant().toEpochMilli();
        assertEquals(ZonedDateTime.of(2025, 3, 9, 3, 30, 0, 0, york).toInstant().toEpochMilli(),
            AlarmSchedule.nextOccurrence(saturday, york, 2, 30, 1 << 6));
        // An empty day mask can never fire, so it is refused.
        assertThrows(IllegalArgumentException.class, () -> AlarmSchedule.nextOccurrence(friday, manila, 7, 45, 0));
    }
}
