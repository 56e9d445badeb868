/*
 * Holds one date, with optional start and end times, for an overtime or attendance form, and
 * validates a whole list of them before it is sent. validate checks the count first, then each
 * schedule in order: its type and purpose for the form, its duration when timed, that reported
 * work is already over, and that it neither overlaps nor duplicates an earlier one. Last, all
 * dates must fit in a 62-day span. Failures are raised as IllegalArgumentException, and
 * per-schedule messages carry the 1-based schedule number.
 */
package tech.evralia.timekeeping.pilot;

import java.time.DateTimeException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;

final class RequestSchedule {
    static final int MAX = 62;
    /**
     * date is an ISO date and start and end are ISO times, as LocalDate.parse and LocalTime.parse
     * read them.
     */
    String date, start, end, type;
    String purpose = "reported";
    boolean nextDay;
    boolean includeTimes = true;
    RequestSchedule(String date, String start, String end, String type) {
        this.date = date; this.start = start; this.end = end; this.type = type;
    }
    RequestSchedule copy() {
        RequestSchedule value = new RequestSchedule(date, start, end, type);
        value.purpose = purpose; value.nextDay = nextDay;
        value.includeTimes = includeTimes;
        return value;
    }
    LocalDateTime from() {
        return LocalDate.parse(date).atTime(LocalTime.parse(start));
    }
    LocalDateTime to() {
        // nextDay moves the end to the following date, so 22:00 to 06:00 spans 480 minutes;
        // without it the span is -960, which validate rejects.
        LocalDate day = LocalDate.parse(date).plusDays(nextDay ? 1 : 0);
        return day.atTime(LocalTime.parse(end));
    }
    long minutes() { return Duration.between(from(), to()).toMinutes(); }
    /** Sparse mode only applies to non-overtime date-based forms. */
    boolean timed(String formType) {
        // Overtime forms and ob schedules are always timed; otherwise includeTimes decides.
        // Untimed schedules are compared only by date and type.
        return "overtime".equals(formType) || "ob".equals(type)
                || includeTimes;
    }

    static void validate(String formType, List<RequestSchedule> schedules,
                         LocalDateTime now) {
        if (schedules.isEmpty() || schedules.size() > MAX) {
            throw new IllegalArgumentException("Add between 1 and 62 schedules.");
        }
        LocalDate first = null, last = null;
        for (int i = 0; i < schedules.size(); i++) {
            RequestSchedule current = schedules.get(i);
            String prefix = "Schedule " + (i + 1) + ": ";
            try {
                LocalDate date = LocalDate.parse(current.date);
                // first and last track the earliest and latest dates for the span check that
                // follows the loop.
                first = first == null || date.isBefore(first) ? date : first;
                last = last == null || date.isAfter(last) ? date : last;
                if ("overtime".equals(formType)) {
                    if (!Arrays.asList("overtime", "rest_day", "holiday", "holiday_rest_day").contains(current.type)) {
                        throw new IllegalArgumentException("Choose a work type.");
                    }
                } else if ("attendance_form".equals(formType)) {
                    if (!Arrays.asList("ob", "missing_in", "missing_out", "explanation").contains(current.type)) {
                        throw new IllegalArgumentException("Choose a form type.");
                    }
                    if (!Arrays.asList("reported", "planned").contains(current.purpose)) {
                        throw new IllegalArgumentException(
                                "Choose reported or planned work.");
                    }
                    if ("planned".equals(current.purpose)
                            && !"ob".equals(current.type)) {
                        throw new IllegalArgumentException(
                                "Only Official Business can be a planned schedule.");
                    }
                    if ("reported".equals(current.purpose)
                            && date.isAfter(now.toLocalDate())) {
                        throw new IllegalArgumentException(
                                "Reported work cannot be in the future.");
                    }
                } else throw new IllegalArgumentException("Unsupported form type.");
                if (current.timed(formType)) {
                    long minutes = current.minutes();
                    // Allows 1 to 1440 minutes, so exactly 24 hours passes while zero or negative
                    // spans fail.
                    if (minutes <= 0 || minutes > 1440) {
                        throw new IllegalArgumentException(
                                "End must follow start within 24 hours. Check the end date.");
                    }
                    if ("attendance_form".equals(formType)
                            && "reported".equals(current.purpose)
                            && current.to().isAfter(now)) {
                        throw new IllegalArgumentException(
                                "Reported work must already have taken place.");
                    }
                }
                for (int j = 0; j < i; j++) {
                    RequestSchedule previous = schedules.get(j);
                    // Intervals are half-open: 08:00–12:00 and 12:00–13:00 do not overlap because
                    // both comparisons are strict. A timed schedule is never compared with an
                    // untimed one.
                    if (current.timed(formType) && previous.timed(formType)
                            && current.from().isBefore(previous.to())
                            && current.to().isAfter(previous.from())) {
                        throw new IllegalArgumentException("Overlaps schedule " + (j + 1) + ".");
                    }
                    if (!current.timed(formType) && !previous.timed(formType)
                            && current.date.equals(previous.date)
                            && current.type.equals(previous.type)) {
                        throw new IllegalArgumentException("Duplicates schedule " + (j + 1) + ".");
                    }
                }
            } catch (DateTimeException e) {
                throw new IllegalArgumentException(prefix + "Choose a valid date and time.");
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException(prefix + e.getMessage());
            }
        }
        // first and last are set by now because the list is non-empty and every date parsed. A
        // 61-day gap passes, for example 1 Jan to 3 Mar in a non-leap year, while a 62-day gap
        // fails, so the dates cover at most 62 calendar days.
        if (ChronoUnit.DAYS.between(first, last) > MAX - 1) {
            throw new IllegalArgumentException(
                    "Use schedules within a 62-day period. The server also checks the company cutoff.");
        }
    }
}
