/*
 * Rounds worked minutes to the quarter hour and counts the part of a time entry that falls inside
 * one day, with its unpaid break shared out over the whole entry.
 */
package ca.dalvonor.widget;

final class ClockRounding {
  /** Nearest 15 minutes, so 127.4 gives 120 and 127.5 gives 135. */
  static long minutes(double minutes) { return Math.round(minutes / 15.0) * 15; }

  /**
   * Minutes of [start, end) inside [dayStart, dayEnd), less the break in proportion to that share:
   * 22:00 to 02:00 with a 60-minute break gives 120 − 30 = 90 for the second day. Never below 0.
   */
  static double overlap(long start, long end, long dayStart, long dayEnd, int breakMinutes) {
    long inside = Math.min(end, dayEnd) - Math.max(start, dayStart);
    if (inside <= 0 || end <= start) return 0;
    return Math.max(0, inside / 60000.0 - breakMinutes * (inside / (double) (end - start)));
  }
}
