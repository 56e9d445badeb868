/*
 * Finds the next epoch-millisecond time an alarm fires at a given hour and minute on selected
 * weekdays in a zone, and maps punch kind codes to display labels.
 */
package tech.evralia.timekeeping.pilot;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;

public final class AlarmSchedule {
  private AlarmSchedule() {}

  public static long nextOccurrence(
      long fromTime, ZoneId zone, int hour, int minute, int repeatDays) {
    if (zone == null || hour < 0 || hour > 23 || minute < 0 || minute > 59
        || repeatDays < 1 || repeatDays > 127) {
      throw new IllegalArgumentException("Choose a valid time and at least one repeat day.");
    }
    LocalDate base = Instant.ofEpochMilli(fromTime).atZone(zone).toLocalDate();
    // Eight days are scanned so a time already past today still matches the same weekday a week
    // later.
    for (int offset = 0; offset <= 7; offset++) {
      LocalDate date = base.plusDays(offset);
      // Bit 0 is Monday through bit 6 Sunday; Wednesday gives 1 << 2 = 4.
      int flag = 1 << (date.getDayOfWeek().getValue() - 1);
      if ((repeatDays & flag) == 0) continue;
      long trigger = date.atTime(LocalTime.of(hour, minute)).atZone(zone)
          .toInstant().toEpochMilli();
      if (trigger > fromTime) return trigger;
    }
    throw new IllegalStateException("No future reminder was found.");
  }

  public static String kindLabel(String kind) {
    if ("out".equals(kind)) return "Time Out";
    if ("break_out".equals(kind)) return "Lunch Out";
    if ("break_in".equals(kind)) return "Lunch In";
    // Any other kind, including null, falls back here.
    return "Time In";
  }

  public static boolean validKind(String kind) {
    return "in".equals(kind) || "out".equals(kind) || "break_out".equals(kind)
        || "break_in".equals(kind);
  }
}
