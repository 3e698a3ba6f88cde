/*
 * Decides from timestamps in milliseconds whether a widget refresh attempt is due and whether the
 * last good data is stale.
 */
package ca.dalvonor.widget;

final class RefreshPolicy {
  static final long EVENT_INTERVAL = 10_000L;
  static final long ACTIVE_INTERVAL = 60_000L;
  static final long IDLE_INTERVAL = 300_000L;

  static boolean due(boolean configured, boolean active, boolean focused,
    boolean hasEvent, boolean enabled, long now, long lastAttempt) {
    if (!configured || !active || !focused) return false;
    // With no earlier attempt, or a clock that went backwards, a refresh is due.
    if (lastAttempt <= 0 || now < lastAttempt) return true;
    // For example, with no event and `enabled` set, 60 seconds must pass.
    long minimumAge = hasEvent ? EVENT_INTERVAL
      : enabled ? ACTIVE_INTERVAL : IDLE_INTERVAL;
    return now - lastAttempt >= minimumAge;
  }

  static boolean stale(long now, long lastSuccess) {
    // Data older than two minutes, never loaded, or dated in the future counts as stale.
    return lastSuccess <= 0 || now < lastSuccess || now - lastSuccess >= 120_000L;
  }
}
