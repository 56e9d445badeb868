/*
 * Keeps per-session sync pacing state in the secure store: a not-before time and a failure count.
 * afterSave pushes the next allowed sync time out after local data is saved. finished resets or
 * raises the failure count after a sync attempt and sets a new not-before time. remaining tells a
 * caller how long it must still wait.
 */
package tech.evralia.timekeeping.pilot;

import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONObject;

final class SyncQueueSchedule {
  /**
   * Pacing state is stored separately for each scope and auth generation, so a change in either
   * reads a different entry.
   */
  private static String key(JSONObject session) {
    return "sync-pacing-v1:" + session.optString("scope") + ':' + session.optString("auth_generation");
  }

  static void afterSave(SecureStore store) {
    try {
      JSONObject session = store.session();
      JSONObject state = store.value(key(session));
      long now = System.currentTimeMillis();
      // Never shorten an already-planned delay when local data is added.
      if (state.optLong("not_before_ms") > now) return;
      store.put(key(session), state.put(
          "not_before_ms",
          now + SyncQueuePolicy.initialDelay(ThreadLocalRandom.current().nextInt())));
    } catch (Exception e) {
      // Pacing is best effort.
    }
  }

  /**
   * An empty session means no wait. A passive caller waits only after at least one failure, so
   * with failures at 0 a pending not_before_ms is ignored.
   */
  static long remaining(SecureStore store, boolean passive) {
    JSONObject session = store.session();
    if (session.length() == 0) return 0L;
    JSONObject state = store.value(key(session));
    if (passive && state.optInt("failures") == 0) return 0L;
    return SyncQueuePolicy.remaining(System.currentTimeMillis(), state.optLong("not_before_ms"));
  }

  static void finished(SecureStore store, JSONObject session, boolean complete, int retryAfter) {
    if (session == null) return;
    try {
      // If this check or any store call throws, the catch leaves the stored pacing state
      // unchanged.
      store.requireCredentialOwner(session);
      JSONObject state = store.value(key(session));
      // The failure count is capped at 16, so at 16 it stays 16. A complete sync resets it to 0
      // and uses the initial delay instead of the retry delay.
      int failures = complete ? 0 : Math.min(16, state.optInt("failures") + 1);
      long delay = complete
          ? SyncQueuePolicy.initialDelay(ThreadLocalRandom.current().nextInt())
          : SyncQueuePolicy.retryDelay(failures, retryAfter, ThreadLocalRandom.current().nextInt());
      store.put(key(session), state.put("failures", failures)
          .put("not_before_ms", System.currentTimeMillis() + delay));
    } catch (Exception e) {
      // Pacing is best effort.
    }
  }
}
