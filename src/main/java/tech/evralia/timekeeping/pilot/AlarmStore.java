/*
 * Keeps attendance reminders for the signed-in scope in SecureStore, turns them into AlarmManager
 * alarms, and posts a notification when an alarm fires. The edit methods write JSON records keyed
 * by scope, and save and remove then call reschedule. reschedule cancels every alarm listed in the
 * schedule index, arms one broadcast per enabled reminder, and rewrites the index. When an alarm
 * arrives, receive accepts it only if the index still holds that exact scope, id and time, takes
 * the due entries out of the index, notifies, and reschedules. Snooze taps come back through
 * handleAction and store a time that reschedule prefers; replaceSettings, reschedule and receive
 * share the class lock.
 */
package tech.evralia.timekeeping.pilot;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AlarmStore {
    /**
     * Action of every reminder alarm intent built by pending; the data URI, not this action, tells
     * one reminder's alarm from another.
     */
    static final String ACTION_FIRE = "tech.evralia.timekeeping.pilot.ATTENDANCE_REMINDER";
    /**
     * Prefix of the notification channel id; channel appends a suffix computed from the sound
     * settings.
     */
    static final String CHANNEL = "attendance_reminders_v1";
    /**
     * Enforced on writes by save and replaceSettings, and by reschedule, which arms alarms for at
     * most this many stored entries.
     */
    public static final int MAX_REMINDERS = 20;
    /**
     * SecureStore key of the schedule index: the scope it was built for plus one entry per armed
     * alarm with scope, id, due time and signature. receive acts only on alarms that match an
     * entry here.
     */
    private static final String INDEX = "reminder_schedule";

    /**
     * Only static members are used; the private constructor prevents instances.
     */
    private AlarmStore() {
    }

    /**
     * Scope of the current session, or an empty string when it has none; reminder, sound and
     * snooze keys are suffixed with it, and an empty scope means nothing is read or scheduled.
     */
    public static String scope(Context context) {
        return SecureStore.get(context).session().optString("scope", "");
    }

    private static String key(String scope) {
        return "reminders:" + scope;
    }

    /**
     * Returns the stored items for the current scope, or a new empty array when signed out or
     * nothing is stored, so callers can loop without null checks.
     */
    public static JSONArray list(Context context) {
        String scope = scope(context);
        if (scope.isEmpty()) return new JSONArray();
        JSONArray items = SecureStore.get(context).value(key(scope)).optJSONArray("items");
        return items == null ? new JSONArray() : items;
    }

    /**
     * Replaces the whole reminder list and the sound settings together. Input checks run before
     * the store lock is taken; under the lock, expectedList and expectedSound must still equal the
     * stored JSON text, so an edit from an outdated dialog fails instead of overwriting newer
     * changes.
     */
    static synchronized void replaceSettings(
            Context context, JSONObject confirmed, String expectedList, String expectedSound,
            JSONArray reminders, Uri sound, boolean vibrate) throws Exception {
        SecureStore store = SecureStore.get(context);
        String scope = confirmed.getString("scope");
        // The scope in the confirmed credential must equal the live session scope, so a dialog
        // opened under another account cannot write into this one.
        if (scope.isEmpty() || !scope.equals(scope(context))) throw new IllegalStateException(
                "Sign in again before editing reminders.");
        if (sound != null && !ContentResolver.SCHEME_CONTENT.equals(sound.getScheme())) {
            throw new IllegalArgumentException("Choose a phone alarm ringtone.");
        }
        // Checked on the raw array before any item is parsed, so 21 items fail here even if some
        // would be rejected later as duplicates.
        if (reminders.length() > MAX_REMINDERS) throw new IllegalArgumentException(
                "You can save up to 20 reminders.");
        HashMap<String, JSONObject> candidate = new HashMap<>();
        for (int index = 0; index < reminders.length(); index++) {
            JSONObject reminder = reminders.getJSONObject(index);
            String id = reminder.getString("id");
            // Throws IllegalArgumentException for a malformed id; the parsed value is not kept.
            UUID.fromString(id);
            // HashMap.put returns the previous value for the key, so a second item with the same
            // id is rejected.
            if (candidate.put(id, reminder) != null) throw new IllegalArgumentException(
                    "A reminder appears twice.");
            // The 40-character limit is applied to the label as given, without the trimming that
            // save does first.
            if (!AlarmSchedule.validKind(reminder.getString("kind"))
                    || reminder.optString("label").length() > 40) {
                throw new IllegalArgumentException("Check the reminder and its label.");
            }
            // The computed time is discarded; any exception from this call aborts the edit before
            // anything is written.
            AlarmSchedule.nextOccurrence(System.currentTimeMillis(), ZoneId.systemDefault(),
                    reminder.getInt("hour"), reminder.getInt("minute"), reminder.getInt("days"));
        }
        ArrayList<String> disabled = new ArrayList<>();
        // Holding the store's monitor makes the credential checks, snapshot comparison and writes
        // one step for other code that synchronizes on the same store.
        synchronized(store) {
            store.requireCredentialOwner(confirmed);
            store.requireTenantAccess();
            // The snapshot comparison is on exact JSON text, so a reordered but otherwise equal
            // list counts as changed.
            JSONArray current = list(context);
            if (!current.toString().equals(expectedList)
                    || !sound(context).toString().equals(expectedSound)) {
                throw new IllegalStateException(
                        "The alarm settings changed. Reopen this dialog to see the latest reminders."
                );
            }
            // Snooze times are pruned against the candidate list before the new list is written.
            JSONObject snoozes = store.value("alarm-snooze:" + scope);
            for (int index = 0; index < current.length(); index++) {
                JSONObject old = current.getJSONObject(index);
                String id = old.getString("id");
                JSONObject next = candidate.get(id);
                // A snooze survives only if the reminder stays with the same kind, hour, minute,
                // days, time zone and enabled flag; moving 08:00 to 08:15, for example, drops it.
                boolean same = next != null && signature(next).equals(signature(old))
                        && next.optBoolean("enabled") == old.optBoolean("enabled");
                if (!same) snoozes.remove(id);
                // Removed or newly disabled reminders are collected so their notifications can be
                // cancelled after the lock is released.
                if (next == null || !next.optBoolean("enabled")) disabled.add(id);
            }
            // The three puts run between beginTransaction and endTransaction on the store's
            // writable database; if one throws, setTransactionSuccessful is skipped and
            // endTransaction rolls that transaction back.
            SQLiteDatabase database = store.getWritableDatabase();
            database.beginTransaction();
            try {
                store.put(key(scope), new JSONObject().put("items", reminders));
                store.put("alarm-sound:" + scope,
                        new JSONObject().put("uri", sound == null ? "" : sound.toString())
                                .put("vibrate", vibrate));
                store.put("alarm-snooze:" + scope, snoozes);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
        // Tag and id 1 match the ones receive uses when posting.
        for (String id : disabled) notifications(context).cancel(
                "reminder:" + scope + ":" + id, 1);
    }

    /**
     * Inserts or updates one reminder. The stored record is rebuilt from the checked fields, with
     * a trimmed label and enabled defaulting to true, so extra input keys are dropped. An empty id
     * creates a new reminder with a random UUID; a known id is replaced in place, keeping list
     * order.
     */
    public static void save(Context context, String expectedScope, JSONObject reminder) {
        try {
            String scope = scope(context);
            if (scope.isEmpty() || !scope.equals(expectedScope)) {
                throw new IllegalStateException("Sign in again before editing reminders.");
            }
            // getInt throws JSONException for a missing field, which the outer catch turns into
            // the generic save error.
            int hour = reminder.getInt("hour"), minute = reminder.getInt("minute");
            int days = reminder.getInt("days");
            // Return value unused; any exception it throws stops the save before anything is
            // stored.
            AlarmSchedule.nextOccurrence(System.currentTimeMillis(), ZoneId.systemDefault(),
                    hour, minute, days);
            String kind = reminder.getString("kind");
            if (!AlarmSchedule.validKind(kind)) throw new IllegalArgumentException(
                    "Choose a reminder type.");
            String label = reminder.optString("label", "").trim();
            if (label.length() > 40) throw new IllegalArgumentException(
                    "Keep the label within 40 characters.");
            String id = reminder.optString("id", "");
            if (id.isEmpty()) {
                id = UUID.randomUUID().toString();
            } else {
                UUID.fromString(id);
            }
            JSONArray current = list(context);
            JSONArray next = new JSONArray();
            boolean done = false;
            JSONObject replacement = new JSONObject().put("id", id).put("kind", kind)
                    .put("label", label).put("hour", hour).put("minute", minute)
                    .put("days", days).put("enabled", reminder.optBoolean("enabled", true));
            for (int index = 0; index < current.length(); index++) {
                JSONObject old = current.getJSONObject(index);
                if (id.equals(old.optString("id"))) {
                    next.put(replacement);
                    done = true;
                } else next.put(old);
            }
            // The limit applies only to new ids: with 20 stored, editing one of them succeeds
            // while adding another throws.
            if (!done) {
                if (next.length() >= MAX_REMINDERS) throw new IllegalStateException(
                        "You can save up to 20 reminders.");
                next.put(replacement);
            }
            // The list, snooze and notification updates are separate writes; reschedule then
            // rearms every alarm from the new list.
            SecureStore.get(context).put(key(scope), new JSONObject().put("items", next));
            JSONObject snoozes = SecureStore.get(context).value("alarm-snooze:" + scope);
            // A new time or enabled state must not inherit an older snooze.
            snoozes.remove(id);
            SecureStore.get(context).put("alarm-snooze:" + scope, snoozes);
            // A disabled reminder's notification still on screen is removed, using the tag and id
            // from receive.
            if (!replacement.optBoolean("enabled")) {
                notifications(context).cancel("reminder:" + scope + ":" + id, 1);
            }
            reschedule(context);
        } catch (RuntimeException error) {
            // Runtime errors, including the validation messages above, pass through unchanged;
            // only checked ones such as JSONException are wrapped.
            throw error;
        } catch (Exception error) {
            throw new IllegalStateException("The reminder could not be saved.", error);
        }
    }

    /**
     * Drops every entry with this id, clears its snooze and notification, and rearms alarms. An
     * unknown id leaves the list as it was, but the list is still rewritten and reschedule still
     * runs.
     */
    public static void remove(Context context, String expectedScope, String id) {
        try {
            String scope = scope(context);
            if (scope.isEmpty() || !scope.equals(expectedScope)) {
                throw new IllegalStateException("Sign in again before editing reminders.");
            }
            JSONArray current = list(context);
            JSONArray next = new JSONArray();
            for (int index = 0; index < current.length(); index++) {
                JSONObject old = current.getJSONObject(index);
                if (!id.equals(old.optString("id"))) next.put(old);
            }
            SecureStore.get(context).put(key(scope), new JSONObject().put("items", next));
            JSONObject snoozes = SecureStore.get(context).value("alarm-snooze:" + scope);
            snoozes.remove(id);
            SecureStore.get(context).put("alarm-snooze:" + scope, snoozes);
            notifications(context).cancel("reminder:" + scope + ":" + id, 1);
            reschedule(context);
        } catch (RuntimeException error) {
            throw error;
        } catch (Exception error) {
            throw new IllegalStateException("The reminder could not be removed.", error);
        }
    }

    /**
     * A sign-in or sign-out changes the scope; reschedule then cancels the previous scope's alarms
     * and notifications and plans the new one's.
     */
    public static void onSessionChanged(Context context) {
        reschedule(context);
    }

    /**
     * Before Android 12 (API 31) exact alarms need no special access, so this returns true; from
     * then on AlarmManager.canScheduleExactAlarms decides.
     */
    public static boolean preciseTimingAllowed(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || manager(context).canScheduleExactAlarms();
    }

    private static AlarmManager manager(Context context) {
        return (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    }

    private static NotificationManager notifications(Context context) {
        return (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Sound settings for the current scope, with keys uri (empty for the default) and vibrate.
     */
    public static JSONObject sound(Context context) {
        return SecureStore.get(context).value("alarm-sound:" + scope(context));
    }

    /**
     * An empty stored uri, as saved for a null sound, maps to the system default alarm ringtone.
     */
    public static Uri soundUri(Context context) {
        String value = sound(context).optString("uri", "");
        return value.isEmpty() ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                : Uri.parse(value);
    }

    /**
     * Recomputed on every call: the sound URI and vibrate flag joined by a colon are passed with
     * 0L to SecureStore.scope, and the first 16 characters of the result follow CHANNEL and an
     * underscore, so substring throws if that result is shorter.
     */
    public static String channel(Context context) {
        return CHANNEL + "_" + SecureStore.scope(soundUri(context) + ":"
                + sound(context).optBoolean("vibrate", true), 0L).substring(0, 16);
    }

    /**
     * Changes only the sound and vibrate settings, with the same scope and content-scheme checks
     * as replaceSettings but no snapshot check; ensureChannel then creates the channel whose id
     * matches the new settings.
     */
    public static void saveSound(Context context, String scope, Uri sound, boolean vibrate) {
        if (scope.isEmpty() || !scope.equals(scope(context))) throw new IllegalStateException(
                "Sign in again before changing the alarm sound.");
        if (sound != null && !ContentResolver.SCHEME_CONTENT.equals(sound.getScheme())) {
            throw new IllegalArgumentException("Choose a phone alarm ringtone.");
        }
        try {
            SecureStore.get(context).put("alarm-sound:" + scope, new JSONObject()
                    .put("uri", sound == null ? "" : sound.toString())
                    .put("vibrate", vibrate));
            ensureChannel(context);
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Creates the channel for the current settings; for an id that already exists, Android updates
     * only name and description and keeps the sound and vibration it was created with. Alarm usage
     * plays the ringtone on the alarm stream, and private lock-screen visibility goes with the
     * public version built in receive.
     */
    public static void ensureChannel(Context context) {
        NotificationChannel channel = new NotificationChannel(channel(context),
                "Attendance reminders", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Reminders you set for Time In, Time Out and lunch. These never record attendance.");
        channel.enableVibration(sound(context).optBoolean("vibrate", true));
        channel.setSound(soundUri(context), new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notifications(context).createNotificationChannel(channel);
    }

    /**
     * Creates the channel first so getNotificationChannel can find it. On Android 13 (API 33) and
     * later the POST_NOTIFICATIONS runtime permission is required; then app notifications must be
     * enabled and this channel's importance must not be none.
     */
    public static boolean notificationsAllowed(Context context) {
        ensureChannel(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) return false;
        NotificationManager manager = notifications(context);
        NotificationChannel channel = manager.getNotificationChannel(channel(context));
        return manager.areNotificationsEnabled() && channel != null
                && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    /**
     * Every reminder alarm uses request code 0, so alarms differ only by the data URI built from
     * scope and id. Extras take no part in PendingIntent matching, so a FLAG_NO_CREATE lookup
     * finds the alarm whatever due is passed, and FLAG_UPDATE_CURRENT replaces the at extra of an
     * existing one.
     */
    private static PendingIntent pending(Context context, String scope, String id, long due, int flags) {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class)
                .setAction(ACTION_FIRE).setData(Uri.parse("lgm96-reminder://local/" + scope + "/" + id))
                .putExtra("scope", scope).putExtra("id", id).putExtra("at", due),
                PendingIntent.FLAG_IMMUTABLE | flags);
    }

    /**
     * Fingerprint of a reminder's timing, e.g. hour 8, minute 30, days 31 in zone Europe/Berlin
     * gives kind:8:30:31:Europe/Berlin. A time-zone change therefore counts as a changed reminder;
     * the label and enabled flag are not part of it.
     */
    private static String signature(JSONObject reminder) {
        return reminder.optString("kind") + ":" + reminder.optInt("hour") + ":"
                + reminder.optInt("minute") + ":" + reminder.optInt("days") + ":"
                + ZoneId.systemDefault().getId();
    }

    /**
     * True when both instants fall on the same calendar date in the system zone; 23:59 and 00:01
     * the next morning are different days.
     */
    private static boolean sameLocalDay(long first, long second) {
        return Instant.ofEpochMilli(first).atZone(ZoneId.systemDefault()).toLocalDate()
                .equals(Instant.ofEpochMilli(second).atZone(ZoneId.systemDefault()).toLocalDate());
    }

    /**
     * Rebuilds every reminder alarm: first cancels everything listed in the old index, then arms
     * one alarm per enabled reminder of the current scope and writes a new index. The class lock
     * keeps receive and replaceSettings from running at the same time.
     */
    public static synchronized void reschedule(Context context) {
        SecureStore store = SecureStore.get(context);
        try {
            ensureChannel(context);
            JSONObject old = store.value(INDEX);
            JSONArray oldScheduled = old.optJSONArray("scheduled");
            String scope = scope(context);
            String oldScope = old.optString("scope", "");
            // On a change of scope every notification this app shows is hidden, not only reminder
            // ones.
            if (!scope.equals(oldScope)) notifications(context).cancelAll();
            if (oldScheduled != null) for (int index = 0; index < oldScheduled.length(); index++) {
                JSONObject entry = oldScheduled.optJSONObject(index);
                if (entry == null) continue;
                String entryScope = entry.optString("scope"), entryId = entry.optString("id");
                // Looks up without creating; the due value does not matter because extras are not
                // matched.
                PendingIntent pending = pending(context, entryScope, entryId, 0, PendingIntent.FLAG_NO_CREATE);
                if (pending != null) {
                    // Both the AlarmManager entry and the PendingIntent token are cancelled, so a
                    // later FLAG_NO_CREATE lookup returns null.
                    manager(context).cancel(pending);
                    pending.cancel();
                }
                // Notifications of the current scope stay visible; ones left from another scope
                // are removed.
                if (!scope.equals(entryScope)) {
                    notifications(context).cancel("reminder:" + entryScope + ":" + entryId, 1);
                }
            }
            JSONArray scheduled = new JSONArray();
            // When signed out nothing is armed and an index with an empty scope and no entries is
            // written.
            if (!scope.isEmpty()) {
                JSONArray reminders = list(context);
                // Stored entries past the first MAX_REMINDERS are ignored.
                for (int index = 0; index < Math.min(reminders.length(), MAX_REMINDERS); index++) {
                    JSONObject reminder = reminders.optJSONObject(index);
                    if (reminder == null || !reminder.optBoolean("enabled", false)) continue;
                    String id = reminder.getString("id");
                    long now = System.currentTimeMillis();
                    long due = AlarmSchedule.nextOccurrence(now, ZoneId.systemDefault(),
                            reminder.getInt("hour"), reminder.getInt("minute"), reminder.getInt("days"));
                    // A snooze wins only while it is still in the future; a past snooze falls back
                    // to the normal next occurrence.
                    long snooze = store.value("alarm-snooze:" + scope).optLong(id, 0);
                    if (snooze > now) due = snooze;
                    // receive removes the entries it handles before calling reschedule, so an
                    // entry here with a past time from today was never handled. Reusing that past
                    // time makes AlarmManager deliver it at once instead of skipping to the next
                    // occurrence.
                    if (oldScheduled != null) for (int previous = 0; previous < oldScheduled.length();
                            previous++) {
                        JSONObject pending = oldScheduled.optJSONObject(previous);
                        if (pending != null && scope.equals(pending.optString("scope"))
                                && id.equals(pending.optString("id"))
                                && signature(reminder).equals(pending.optString("signature"))
                                && pending.optLong("at") <= now
                                && sameLocalDay(pending.optLong("at"), now)) {
                            // Keep an unchanged entry that already came due today.
                            due = pending.getLong("at");
                            break;
                        }
                    }
                    // FLAG_UPDATE_CURRENT writes the new at extra into any existing intent for
                    // this reminder; receive later requires it to equal the index entry.
                    PendingIntent intent = pending(context, scope, id, due,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    try {
                        // Both calls fire during Doze; the inexact one may be deferred by the
                        // system.
                        if (preciseTimingAllowed(context)) {
                            manager(context).setExactAndAllowWhileIdle(
                                    AlarmManager.RTC_WAKEUP, due, intent);
                        } else {
                            manager(context).setAndAllowWhileIdle(
                                    AlarmManager.RTC_WAKEUP, due, intent);
                        }
                    } catch (SecurityException ignored) {
                        // Fall back to an inexact alarm when exact alarms are not permitted.
                        manager(context).setAndAllowWhileIdle(
                                AlarmManager.RTC_WAKEUP, due, intent);
                    }
                    // The stored signature lets receive skip a notification when the reminder
                    // changed after this alarm was armed.
                    scheduled.put(new JSONObject().put("scope", scope).put("id", id)
                            .put("at", due).put("signature", signature(reminder)));
                }
            }
            // Written last; if an exception occurs earlier, the old index stays in place.
            store.put(INDEX, new JSONObject().put("scope", scope).put("scheduled", scheduled));
        } catch (RuntimeException error) {
            throw error;
        } catch (Exception error) {
            throw new IllegalStateException(
                    "Reminders could not be scheduled. Reopen Settings to try again.", error);
        }
    }

    /**
     * Builds a Snooze or Dismiss button intent. For snooze the action becomes the one handleAction
     * tests for, and the data URI includes scope, id and action, so each button of each reminder
     * gets its own PendingIntent.
     */
    private static PendingIntent action(Context context, String scope, String id, String action) {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class)
                .setAction("tech.evralia.timekeeping.pilot.ALARM_" + action)
                .setData(Uri.parse("lgm96-alarm-action://local/" + scope + "/" + id + "/" + action))
                .putExtra("scope", scope).putExtra("id", id),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Runs a notification button. Both buttons hide the reminder notification; only snooze also
     * stores a time and rearms. Intents for a scope other than the signed-in one are dropped.
     */
    static void handleAction(Context context, Intent intent) {
        try {
            String scope = intent.getStringExtra("scope");
            String id = intent.getStringExtra("id");
            if (scope == null || id == null || !scope.equals(scope(context))) return;
            notifications(context).cancel("reminder:" + scope + ":" + id, 1);
            if ("tech.evralia.timekeeping.pilot.ALARM_snooze".equals(intent.getAction())) {
                JSONArray reminders = list(context);
                boolean exists = false;
                // Snooze is stored only for a reminder that still exists and is enabled, so a
                // button on an old notification cannot bring back a removed or disabled reminder.
                for (int index = 0; index < reminders.length(); index++) {
                    if (id.equals(reminders.getJSONObject(index).optString("id"))
                            && reminders.getJSONObject(index).optBoolean("enabled")) {
                        exists = true;
                    }
                }
                if (!exists) return;
                JSONObject snoozes = SecureStore.get(context).value("alarm-snooze:" + scope);
                // 5 * 60 * 1000 = 300000 ms after now; reschedule uses it because it is later than
                // the current time.
                snoozes.put(id, System.currentTimeMillis() + 5 * 60 * 1_000L);
                SecureStore.get(context).put("alarm-snooze:" + scope, snoozes);
                reschedule(context);
            }
        } catch (Exception ignored) {
            // Actions that cannot be handled are ignored.
        }
    }

    /**
     * Handles a fired reminder alarm. The extras must name the current scope and a reached due
     * time, and an index entry must hold exactly that scope, id and time, so an intent carrying an
     * older time is ignored. The index loses its due entries before anything is posted, and the
     * finally block reschedules.
     */
    static synchronized void receive(Context context, Intent alarm) {
        boolean replannedReminders = false;
        try {
        String scope = alarm.getStringExtra("scope");
        String id = alarm.getStringExtra("id");
        long due = alarm.getLongExtra("at", 0);
        long now = System.currentTimeMillis();
        // now < due rejects an early delivery; due <= 0 covers a missing at extra.
        if (scope == null || id == null || !scope.equals(scope(context)) || due <= 0
                || now < due) return;
        SecureStore store = SecureStore.get(context);
        JSONObject index = store.value(INDEX);
        JSONArray scheduled = index.optJSONArray("scheduled");
        boolean authorized = false;
        // The |= keeps scanning all entries; one exact match is enough.
        if (scheduled != null) for (int item = 0; item < scheduled.length(); item++) {
            JSONObject entry = scheduled.optJSONObject(item);
            authorized |= entry != null && id.equals(entry.optString("id"))
                    && scope.equals(entry.optString("scope")) && due == entry.optLong("at");
        }
        if (!authorized) return;
        JSONArray reminders = list(context);
        JSONArray keep = new JSONArray();
        JSONArray dueEntries = new JSONArray();
        // Every entry of this scope whose time has passed is handled now, not only the one this
        // intent named.
        for (int item = 0; item < scheduled.length(); item++) {
            JSONObject entry = scheduled.getJSONObject(item);
            if (entry.optLong("at") <= now && scope.equals(entry.optString("scope"))) {
                dueEntries.put(entry);
            } else {
                keep.put(entry);
            }
        }
        store.put(INDEX, new JSONObject().put("scope", scope).put("scheduled", keep));
        // From here on the finally block reschedules, so alarms are replanned even if a
        // notification step throws.
        replannedReminders = true;
        for (int item = 0; item < dueEntries.length(); item++) {
            JSONObject entry = dueEntries.getJSONObject(item);
            String dueId = entry.getString("id");
            long dueAt = entry.getLong("at");
            JSONObject snoozes = store.value("alarm-snooze:" + scope);
            // Clear any snooze for this reminder once it has come due.
            snoozes.remove(dueId);
            store.put("alarm-snooze:" + scope, snoozes);
            // Clears the alarm for the handled entry, found by scope and id.
            PendingIntent expired = pending(context, scope, dueId, dueAt,
                    PendingIntent.FLAG_NO_CREATE);
            if (expired != null) {
                manager(context).cancel(expired);
                expired.cancel();
            }
            // Only notify for alarms that came due today.
            if (!sameLocalDay(dueAt, now) || !notificationsAllowed(context)) continue;
            // Posts only if the reminder still exists, is enabled and has the signature stored
            // when the alarm was armed; a reminder moved from 08:00 to 09:00 after arming is
            // skipped.
            for (int row = 0; row < reminders.length(); row++) {
                JSONObject reminder = reminders.optJSONObject(row);
                if (reminder == null || !dueId.equals(reminder.optString("id"))
                        || !reminder.optBoolean("enabled", false)
                        || !signature(reminder).equals(entry.optString("signature"))) continue;
                Intent open = new Intent(context, OfflineActivity.class)
                        .setAction("attendance-reminder-home").putExtra("open_home", true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Request code 5105 with FLAG_UPDATE_CURRENT gives all reminders one shared
                // open-app intent.
                PendingIntent content = PendingIntent.getActivity(context, 5105, open,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                // Shown on a secure lock screen in place of the private notice, with only generic
                // text.
                Notification publicBody = new Notification.Builder(context, channel(context))
                        .setSmallIcon(R.drawable.ic_reminder)
                        .setContentTitle("InNOutCam")
                        .setContentText("Attendance reminder").build();
                // The notice removes itself after 60 s or on tap, and shows the scheduled time
                // rather than the delivery time.
                Notification notice = new Notification.Builder(context, channel(context))
                        .setSmallIcon(R.drawable.ic_reminder)
                        .setContentTitle(AlarmSchedule.kindLabel(reminder.optString("kind"))
                                + " reminder")
                        .setContentText("Open InNOutCam when you are ready to record attendance.")
                        .setStyle(new Notification.BigTextStyle().bigText(
                                "Open InNOutCam when you are ready to record attendance. "
                                + "This reminder does not record an IN or OUT."))
                        .setCategory(Notification.CATEGORY_ALARM).setContentIntent(content)
                        .setAutoCancel(true).setTimeoutAfter(60_000)
                        .addAction(new Notification.Action.Builder(null, "Snooze 5 min",
                                action(context, scope, dueId, "snooze")).build())
                        .addAction(new Notification.Action.Builder(null, "Dismiss",
                                action(context, scope, dueId, "dismiss")).build())
                        .setVisibility(Notification.VISIBILITY_PRIVATE).setPublicVersion(publicBody)
                        .setColor(MobileUi.ORANGE).setWhen(dueAt).setShowWhen(true).build();
                // FLAG_INSISTENT repeats the sound until the notification is cancelled by a
                // button, a tap or the timeout.
                notice.flags |= Notification.FLAG_INSISTENT;
                // Tag reminder:scope:id with id 1 is the key the other methods use to cancel this
                // notification.
                notifications(context).notify("reminder:" + scope + ":" + dueId, 1, notice);
                // Only the first matching reminder is notified for each due entry.
                break;
            }
        }
        } catch (Exception ignored) {
            // Failures while reading or firing reminders are not surfaced.
        } finally {
            // Once the due entries were taken out of the index, plan the next alarms.
            if (replannedReminders) {
                try {
                    reschedule(context);
                } catch (Exception ignored) {
                }
            }
        }
    }
}
