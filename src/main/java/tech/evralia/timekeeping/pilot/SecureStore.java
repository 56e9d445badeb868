/*
 * Keeps an offline attendance queue and a named key-value vault in one SQLite database, sealing
 * every payload and receipt it writes with AES-GCM under an Android Keystore key and binding each
 * ciphertext to its row identity as associated data. Session methods save, lock, renew and check
 * the signed-in account, and tenant-access and capture-denial records decide whether recording is
 * allowed. enqueue appends pending events, which blockConflict, acknowledge and refreshReceipts
 * later move into server states. A scope string keeps accounts apart, and saving a session or
 * profile can move rows from a legacy scope, retire test attendance and prune history. Public
 * methods synchronize on the single shared instance, and multi-step writes share one database
 * transaction.
 */
package tech.evralia.timekeeping.pilot;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton open helper whose two tables hold sealed text only; plaintext exists only in memory
 * and in the two LRU caches below.
 */
public final class SecureStore extends SQLiteOpenHelper {
  /**
   * Alias of the AES key in the Android Keystore. If it changes while rows exist, key() finds no
   * entry and refuses to create one.
   */
  private static final String KEY_ALIAS = "lgm96.offline.queue.v1";
  /**
   * Process-wide instance, created by get and read by current.
   */
  private static SecureStore instance;
  private final Context context;
  /**
   * Loaded once by key() and reused for every later seal and open.
   */
  private SecretKey key;
  /**
   * Cache entry that keeps the ciphertext next to its plaintext, so a hit counts only while the
   * stored ciphertext is unchanged.
   */
  private static final class OpenRecord {
    final String cipher, plain;
    OpenRecord(String c, String p) { cipher = c; plain = p; }
  }

  /**
   * Access-ordered map (third argument true), so removeEldestEntry drops the least recently used
   * entry once more than 96 are held.
   */
  private final LinkedHashMap<String, OpenRecord> openRecords = new LinkedHashMap<String, OpenRecord>(96, .75f, true) {
    @Override protected boolean removeEldestEntry(Map.Entry<String, OpenRecord> eldest) { return size() > 96; }
  };
  /**
   * Set true only after saveSession commits, and set false by lockSession and clearSession;
   * session() passes it to SessionRules.available.
   */
  private boolean unlockedForProcess;
  /**
   * Decrypted event body without selfie or local_face, plus the last receipt ciphertext and
   * plaintext opened for that event.
   */
  private static final class EventSummary {
    final String body; String receiptCipher, receiptPlain;
    EventSummary(String body) { this.body = body; }
  }

  /**
   * Up to 1000 summaries, keyed by the event AAD string, in least-recently-used order. Entries are
   * cleared whenever rows are moved or deleted in bulk.
   */
  private final LinkedHashMap<String, EventSummary> eventSummaries = new LinkedHashMap<String, EventSummary>(1000, .75f, true) {
    @Override protected boolean removeEldestEntry(Map.Entry<String, EventSummary> eldest) { return size() > 1000; }
  };

  /**
   * Fixed database file at schema version 1. Any later version reaches onUpgrade, which refuses to
   * open.
   */
  private SecureStore(Context context) {
    super(context, "attendance-private.db", null, 1);
    this.context = context;
  }

  /**
   * Keeps the application context rather than the caller's, so the singleton does not hold on to a
   * shorter-lived component.
   */
  public static synchronized SecureStore get(Context context) {
    if (instance == null) instance = new SecureStore(context.getApplicationContext());
    return instance;
  }

  /**
   * Returns null until get has run once in this process.
   */
  static synchronized SecureStore current() { return instance; }

  int installedVersionCode() { return AppVersion.code(context); }

  /**
   * vault holds one sealed JSON document per unique name. In events, uuid is unique and sequence
   * is AUTOINCREMENT, and the index serves the scope, state and sequence filters used by the queue
   * queries.
   */
  @Override public void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE vault (name TEXT PRIMARY KEY, payload TEXT NOT NULL)");
    db.execSQL("CREATE TABLE events (sequence INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT UNIQUE NOT NULL, scope TEXT NOT NULL, state TEXT NOT NULL, payload TEXT NOT NULL, receipt TEXT)");
    db.execSQL("CREATE INDEX pending_events ON events(scope,state,sequence)");
  }
  /**
   * Any version bump throws here, so raising the version passed to the constructor makes the
   * database impossible to open until this method is changed.
   */
  @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    throw new IllegalStateException("A queue migration is required. Pending records were preserved.");
  }

  /**
   * Returns the cached key, or loads it from the keystore. It creates a new AES-256 GCM key only
   * when both tables are empty: on a fresh install the count is 0 and a key is made, but with one
   * or more rows it throws.
   */
  private SecretKey key() throws Exception {
    if (key != null) return key;
    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
    ks.load(null);
    if (ks.containsAlias(KEY_ALIAS)) {
      key = ((KeyStore.SecretKeyEntry) ks.getEntry(KEY_ALIAS, null)).getSecretKey();
      return key;
    }
    // A missing key with existing rows means the data can no longer be decrypted; never silently replace it.
    try (Cursor c = getReadableDatabase().rawQuery(
      "SELECT (SELECT COUNT(*) FROM vault)+(SELECT COUNT(*) FROM events)", null)) {
      // Sums the rows of both tables, so a single leftover vault entry is enough to block a new
      // key.
      c.moveToFirst(); if (c.getLong(0) > 0) throw new IllegalStateException(
        "The protected storage key is unavailable. Do not clear app data; contact your administrator.");
    }
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    // The key may encrypt and decrypt, with GCM and no padding only. seal passes no IV, so the
    // provider picks one and getIV reads it back.
    generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
      KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .setKeySize(256).build());
    key = generator.generateKey();
    return key;
  }

  // The record name is bound as AAD so a ciphertext cannot be moved to another row.
  private String seal(String plain, String aad) {
    // Output is base64(IV) + "." + base64(ciphertext with tag). Any failure, including an
    // unavailable key, becomes an IllegalStateException, so callers never store a partial value.
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, key());
      cipher.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
      // Base64 NO_WRAP output has no dot, so open can split on the first one.
      return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + "." +
        Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    } catch (Exception e) {
      throw new IllegalStateException("Protected storage could not save the record. Nothing was marked as saved.", e);
    }
  }

  /**
   * Decrypts a value made by seal with the same AAD. A different AAD or a changed byte fails the
   * GCM tag check and throws. The 128-bit tag length matches the provider default used when
   * sealing.
   */
  private String open(String sealed, String aad) {
    try {
      OpenRecord hit = openRecords.get(aad);
      // A cache hit is used only when the stored ciphertext is identical, so re-sealed rows always
      // decrypt again.
      if (hit != null && hit.cipher.equals(sealed)) return hit.plain;
      String[] parts = sealed.split("\\.", 2);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
      cipher.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
      String plain = new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
      // Values over 131072 characters and all event payloads are never cached, and any stale entry
      // under that AAD is dropped. Smaller vault and receipt values are cached.
      boolean largeImage = sealed.length() > 131072;
      if (largeImage || aad.startsWith("event:")) openRecords.remove(aad);
      else openRecords.put(aad, new OpenRecord(sealed, plain));
      return plain;
    } catch (Exception e) {
      throw new IllegalStateException("Protected records could not be opened. Do not clear app data; contact your administrator.", e);
    }
  }

  /**
   * Two-part scope used only to find and migrate older records.
   */
  public static String scope(String server, long employeeId) {
    return TenantIdentity.legacyScope(server, employeeId);
  }
  /**
   * Current scope, which also carries the company id.
   */
  public static String scope(String server, long companyId, long employeeId) {
    return TenantIdentity.scope(server, companyId, employeeId);
  }
  /**
   * Reads company.id and company.code, letting getJSONObject or getLong throw if either is
   * missing. An id of 0 or less is refused.
   */
  private long companyId(JSONObject profile) throws Exception {
    JSONObject company = profile.getJSONObject("company");
    long id = company.getLong("id");
    TenantIdentity.normalizeCode(company.getString("code"));
    if (id <= 0) throw new IllegalArgumentException(
      "Missing company identity. Ask HR to check the company server.");
    return id;
  }

  /**
   * True when the saved session is the same server and employee stored under the legacy scope,
   * with no company or the same company id. Example: saved scope equals scope(server, 7), employee
   * id 7, company absent, gives true.
   */
  private boolean legacyAccount(JSONObject saved, String server, long companyId, long employeeId) {
    JSONObject profile = saved.optJSONObject("profile");
    JSONObject employee = profile == null ? null : profile.optJSONObject("employee");
    JSONObject company = profile == null ? null : profile.optJSONObject("company");
    return server.equals(saved.optString("server")) &&
      scope(server, employeeId).equals(saved.optString("scope")) &&
      employee != null && employee.optLong("id", 0L) == employeeId &&
      (company == null || company.optLong("id", 0L) == companyId);
  }

  /**
   * Moves every event and vault name from one scope to another. Each value must be opened under
   * the old AAD and sealed again under the new one, because the scope is part of the AAD.
   */
  private void migrateLegacyScope(String from, String to) throws Exception {
    if (from.equals(to)) return;
    SQLiteDatabase db = getWritableDatabase();
    // Summary keys contain the scope, so entries for the old scope would go stale.
    eventSummaries.clear();
    for (;;) {
      String uuid, payload, receipt = null;
      // Reads one row at a time and closes the cursor before updating it. Each update moves that
      // row out of the "from" scope, so the loop ends when the query finds nothing.
      try (Cursor c = db.rawQuery("SELECT uuid,payload,receipt FROM events WHERE scope=? ORDER BY sequence LIMIT 1", new String[]{from})) {
        if (!c.moveToFirst()) break;
        uuid = c.getString(0);
        payload = open(c.getString(1), "event:" + from + ":" + uuid);
        if (!c.isNull(2)) receipt = open(c.getString(2), "receipt:" + from + ":" + uuid);
      }
      ContentValues values = new ContentValues();
      values.put("scope", to);
      values.put("payload", seal(payload, "event:" + to + ":" + uuid));
      if (receipt != null) values.put("receipt", seal(receipt, "receipt:" + to + ":" + uuid));
      // Exactly one row must change; otherwise the move stops with the remaining rows still under
      // the old scope.
      if (db.update("events", values, "scope=? AND uuid=?", new String[]{from, uuid}) != 1)
        throw new IllegalStateException("The saved queue could not be migrated. Existing records were preserved.");
    }
    // Collects vault names shaped "kind:from" or "kind:from:rest". Names without a colon, such as
    // session, are skipped.
    ArrayList<String> vaultNames = new ArrayList<>();
    try (Cursor c = db.rawQuery("SELECT name FROM vault", null)) {
      while (c.moveToNext()) {
        String name = c.getString(0);
        int separator = name.indexOf(':');
        if (separator < 0) continue;
        String suffix = name.substring(separator + 1);
        if (suffix.equals(from) || suffix.startsWith(from + ":")) vaultNames.add(name);
      }
    }
    for (String old : vaultNames) {
      // Swaps the scope after the first colon. Example: "dtr:A:x" with from "A" and to "B" becomes
      // "dtr:" + "B" + ":x".
      String replacement = old.substring(0, old.indexOf(':') + 1) + to + old.substring(old.indexOf(':') + 1 + from.length());
      try (Cursor collision = db.rawQuery("SELECT 1 FROM vault WHERE name=?",
        new String[]{replacement})) {
        // Refuses to overwrite an existing record that already uses the new name.
        if (collision.moveToFirst()) throw new IllegalStateException(
          "Both old and new account caches exist. Records were preserved; contact your administrator.");
      }
      // value opens the record under the old name's AAD and put seals it under the new name,
      // before the old row is deleted.
      put(replacement, value(old));
      remove(old);
    }
  }
  private JSONObject json(String raw) {
    // Turns a malformed JSON document into one uniform IllegalStateException.
    try { return new JSONObject(raw); } catch (Exception e) { throw new IllegalStateException("Protected record format is invalid.", e); }
  }

  /**
   * A missing name gives an empty JSONObject, never null, so callers can chain opt* reads.
   */
  public synchronized JSONObject value(String name) {
    try (Cursor c = getReadableDatabase().rawQuery("SELECT payload FROM vault WHERE name=?", new String[]{name})) {
      return c.moveToFirst() ? json(open(c.getString(0), "vault:" + name)) : new JSONObject();
    }
  }
  /**
   * Inserts or replaces by name. The "vault:" + name AAD ties the ciphertext to this row, so a
   * copy placed under another name cannot be opened.
   */
  public synchronized void put(String name, JSONObject payload) {
    ContentValues values = new ContentValues();
    values.put("name", name);
    values.put("payload", seal(payload.toString(), "vault:" + name));
    if (getWritableDatabase().insertWithOnConflict("vault", null, values, SQLiteDatabase.CONFLICT_REPLACE) < 0)
      throw new IllegalStateException("Protected storage write failed. Existing records were preserved.");
  }
  public synchronized void remove(String name) {
    // Deleting a name that is not there is not an error.
    getWritableDatabase().delete("vault", "name=?", new String[]{name});
  }

  /**
   * Creates a random UUID on first use and stores it, so later calls return the same id.
   */
  public synchronized String installationId() {
    JSONObject inst = value("installation");
    String out = inst.optString("id", "");
    if (out.isEmpty()) { out = UUID.randomUUID().toString(); try { inst.put("id", out); put("installation", inst); } catch (Exception e) { throw new IllegalStateException(e); } }
    return out;
  }

  /**
   * Returns the stored session after checking it against the current OS build and screen-lock
   * state. If SessionRules says a device sign-in is needed, the session is locked in place.
   * Otherwise the build and protection flags are recorded the first time, or when a lock screen
   * has since been added.
   */
  public synchronized JSONObject savedSession() {
    JSONObject out = value("session");
    if (out.length() == 0 || out.optBoolean("locked", false)) return out;
    String build = Build.FINGERPRINT;
    boolean secured = AppSecurity.secureDevice(context);
    if (SessionRules.requiresDeviceSignIn(
      out.optString("system_build", ""), build,
      out.optBoolean("protected_phone", false), secured)) {
      // lockSession changes this object too, so the caller sees locked true.
      lockSession(out);
      AppSecurity.state.lock();
    } else if (!out.has("system_build") || secured && !out.optBoolean("protected_phone", false)) {
      try {
        out.put("system_build", build).put("protected_phone", secured)
          .put("remember", secured);
        put("session", out);
      } catch (JSONException e) {
        throw new IllegalStateException("Could not save the phone security state.", e);
      }
    }
    return out;
  }

  boolean protectedPhone() {
    return AppSecurity.secureDevice(context);
  }

  /**
   * Returns the session only while SessionRules.available allows it, and an empty object
   * otherwise. A blocked tenant passes 0 as sign-in expiry. A persistent personal session, or a
   * protected phone with a renewal in flight, passes Long.MAX_VALUE as refresh expiry.
   */
  public synchronized JSONObject session() {
    JSONObject out = savedSession();
    JSONObject profile = out.optJSONObject("profile");
    long expiresAt = profile == null ? 0 : AttendanceState.parseTime(profile.optString("sign_in_expires_at", ""));
    // Only a 64-character lowercase hex refresh token counts as renewable.
    boolean renewal = out.optString("refresh_token", "").matches("[a-f0-9]{64}");
    boolean protectedPhoneRequest = out.optBoolean("protected_phone", false) &&
      !out.optString("renewal_request", "").isEmpty();
    long refreshExpires = !out.optBoolean("persistent_personal", false) && !protectedPhoneRequest
      ? AttendanceState.parseTime(out.optString("refresh_expires_at", "")) : Long.MAX_VALUE;
    if (!SessionRules.available(out.optBoolean("locked", false),
      out.optBoolean("remember", true), unlockedForProcess, AppSecurity.enabled(context),
      renewal, tenantBlocked() ? 0 : expiresAt, refreshExpires, System.currentTimeMillis())) return new JSONObject();
    return out;
  }
  public synchronized JSONObject tenantAccess() {
    // Uses savedSession, not session: session calls tenantBlocked, which calls this method, so
    // session here would recurse.
    return value("tenant-access:" + savedSession().optString("scope", ""));
  }
  public synchronized boolean tenantBlocked() {
    return TenantAccessPolicy.blocked(tenantAccess().optString("state", ""));
  }
  public synchronized String tenantAccessMessage() {
    return TenantAccessPolicy.message(tenantAccess().optString("state", ""));
  }
  public synchronized void requireTenantAccess() {
    if (tenantBlocked()) throw new IllegalStateException(tenantAccessMessage());
  }
  /**
   * Owner is a snapshot taken earlier. saveSession gives every sign-in a new auth_generation, so a
   * snapshot from an earlier sign-in fails even with the same scope and server.
   */
  public synchronized void requireCredentialOwner(JSONObject owner) {
    JSONObject current = savedSession();
    if (current.optBoolean("locked", false) || !current.optString("scope").equals(owner.optString("scope")) ||
      !current.optString("server").equals(owner.optString("server")) ||
      !current.optString("auth_generation").equals(owner.optString("auth_generation")))
      throw new IllegalStateException("This account session changed. Pending records are preserved.");
  }
  /**
   * Besides the owner check, the token must be unchanged and the response must name this company
   * and employee with a positive auth_epoch. An epoch equal to the stored one passes, and only a
   * smaller one is refused.
   */
  public synchronized void validateTenantAccess(JSONObject owner, JSONObject response) throws Exception {
    requireCredentialOwner(owner);
    JSONObject current = savedSession();
    if (!current.optString("token").equals(owner.optString("token")))
      throw new IllegalStateException("The session changed while checking access. Retry the status check.");
    JSONObject profile = current.getJSONObject("profile");
    if (!TenantAccessPolicy.valid(response.optString("state", "")) ||
      response.optLong("company_id", 0) != profile.getJSONObject("company").getLong("id") ||
      response.optLong("employee_id", 0) != profile.getJSONObject("employee").getLong("id") ||
      response.optLong("auth_epoch", 0) <= 0)
      throw new IllegalStateException(
        "The company access response did not match this account. Records are preserved; contact HR.");
    if (response.getLong("auth_epoch") < tenantAccess().optLong("auth_epoch", 0))
      throw new IllegalStateException("An older access response was ignored. Check company access again.");
  }
  /**
   * Validates first, then stores the state from TenantAccessPolicy.next together with the response
   * epoch under this scope.
   */
  public synchronized String applyTenantAccess(JSONObject owner, JSONObject response) throws Exception {
    validateTenantAccess(owner, response);
    JSONObject current = savedSession();
    JSONObject previous = tenantAccess();
    long epoch = response.getLong("auth_epoch");
    String state = TenantAccessPolicy.next(
      previous.optString("state", ""), response.getString("state"));
    put("tenant-access:" + current.getString("scope"),
      new JSONObject().put("state", state).put("auth_epoch", epoch));
    return state;
  }
  public synchronized void confirmTenantSuspended(JSONObject owner) {
    // A stale owner or a changed token returns quietly; only a save failure throws. The stored
    // auth_epoch is kept and only the state is overwritten.
    try { requireCredentialOwner(owner); } catch (IllegalStateException stale) { return; }
    try {
      JSONObject current = savedSession();
      if (!current.optString("token").equals(owner.optString("token"))) return;
      JSONObject access = tenantAccess();
      access.put("state", "suspended");
      put("tenant-access:" + current.getString("scope"), access);
    } catch (Exception e) {
      throw new IllegalStateException("Company access could not be saved. Retry the status check.", e);
    }
  }
  /**
   * Uses session(), so a locked, expired or unavailable session also counts as signed out.
   */
  public synchronized void requireSession(JSONObject owner) {
    JSONObject current = session();
    if (current.length() == 0 ||
      !current.optString("token").equals(owner.optString("token")) ||
      !current.optString("scope").equals(owner.optString("scope")))
      throw new IllegalStateException("Signed out. Sign in to resume pending records.");
  }

  /**
   * Reads the vault copy directly, so locking does not depend on savedSession's device checks.
   */
  public synchronized void lockSession() { lockSession(value("session")); }

  /**
   * Adds the token to the revocation list at most once, then marks the session locked and not
   * remembered. Both writes commit together or not at all.
   */
  private void lockSession(JSONObject out) {
    if (out.length() == 0 || out.optBoolean("locked", false)) return;
    SQLiteDatabase database = getWritableDatabase();
    database.beginTransaction();
    try {
      JSONArray revoked = value("revocations").optJSONArray("items");
      if (revoked == null) revoked = new JSONArray();
      boolean found = false;
      for (int index = 0; index < revoked.length(); index += 1) {
        if (revoked.getJSONObject(index).optString("token").equals(
          out.optString("token"))) found = true;
      }
      if (!found) revoked.put(new JSONObject()
        .put("server", out.getString("server"))
        .put("token", out.getString("token"))
        .put("refresh_token", out.optString("refresh_token", ""))
        .put("installation_id", installationId()));
      put("revocations", new JSONObject().put("items", revoked));
      out.put("locked", true).put("remember", false);
      put("session", out);
      database.setTransactionSuccessful();
      // Cleared only after the transaction is marked successful.
      unlockedForProcess = false;
    } catch (RuntimeException e) {
      // Rethrows runtime failures unchanged so their messages reach the caller. Only checked JSON
      // errors are wrapped below.
      throw e;
    } catch (Exception e) {
      throw new IllegalStateException("Could not lock this session. Please retry.", e);
    } finally {
      database.endTransaction();
    }
  }

  public synchronized JSONArray revocations() {
    // A missing list gives an empty array.
    JSONArray out = value("revocations").optJSONArray("items");
    return out == null ? new JSONArray() : out;
  }

  /**
   * Drops every list entry whose token matches and rewrites the list, even when nothing matched.
   */
  public synchronized void revoked(String token) {
    try {
      JSONArray pending = revocations();
      JSONArray remaining = new JSONArray();
      for (int index = 0; index < pending.length(); index += 1) {
        JSONObject item = pending.getJSONObject(index);
        if (!token.equals(item.optString("token"))) remaining.put(item);
      }
      put("revocations", new JSONObject().put("items", remaining));
    } catch (Exception e) { throw new IllegalStateException(e); }
  }

  public synchronized void saveSession(String server, String token, JSONObject profile) {
    // Defaults: remembered, no renewal credential, not persistent.
    saveSession(server, token, profile, true);
  }

  public synchronized void saveSession(String server, String token, JSONObject profile, boolean remember) {
    saveSession(server, token, profile, remember, "", "");
  }

  public synchronized void saveSession(String server, String token, JSONObject profile,
      boolean remember, String refreshToken, String refreshExpiresAt) {
    saveSession(server, token, profile, remember, refreshToken, refreshExpiresAt, false);
  }

  /**
   * Validates the server and credential, refuses to switch accounts while records are unsynced,
   * then migrates, cleans and anchors the profile before saving the new session.
   * unlockedForProcess is set only after the transaction commits.
   */
  public synchronized void saveSession(String server, String token, JSONObject profile,
      boolean remember, String refreshToken, String refreshExpiresAt, boolean persistentPersonal) {
    // The app security state is locked before anything else.
    AppSecurity.state.lock();
    SQLiteDatabase database = getWritableDatabase();
    database.beginTransaction();
    try {
      ServerAddress.parse(server);
      // Token length must be 24 to 512 characters inclusive.
      if (token.length() < 24 || token.length() > 512) throw new IllegalArgumentException("Invalid session credential.");
      long employeeId = profile.getJSONObject("employee").getLong("id");
      long companyId = companyId(profile);
      String next = scope(server, companyId, employeeId);
      JSONObject existing = savedSession();
      String current = existing.optString("scope", "");
      boolean legacy = legacyAccount(existing, server, companyId, employeeId);
      // Counts pending and conflicted rows in all scopes. Example: 3 pending, current scope A,
      // next scope B, not legacy, gives the exception.
      if (countPending(null) > 0 && !next.equals(current) && !legacy) {
        throw new IllegalStateException("Sync pending records before changing company, server or employee account.");
      }
      // When no rows use the legacy scope, both passes of the migration find nothing.
      migrateLegacyScope(scope(server, employeeId), next);
      retireTestAttendance(next, profile);
      reconcileTestHistory(next, profile);
      // Adds the _anchor_* clock fields to the profile before it is stored.
      anchor(profile);
      JSONObject out = new JSONObject().put("server", server).put("token", token)
        .put("scope", next).put("profile", profile).put("remember", remember)
        .put("locked", false).put("auth_generation", UUID.randomUUID().toString());
      boolean protectedPhone = protectedPhone();
      if (persistentPersonal && !protectedPhone) {
        throw new IllegalStateException("Enable a phone screen lock and sign in again.");
      }
      // remember is true only on a protected phone whose caller asked for it.
      out.put("remember", protectedPhone && remember)
        .put("system_build", Build.FINGERPRINT)
        .put("protected_phone", protectedPhone)
        .put("persistent_personal", persistentPersonal);
      if (!refreshToken.isEmpty()) {
        // Precedence: invalid when not 64 hex characters, or when not persistent and the expiry
        // does not parse to a positive time.
        if (!refreshToken.matches("[a-f0-9]{64}") || !persistentPersonal &&
          AttendanceState.parseTime(refreshExpiresAt) <= 0)
          throw new IllegalArgumentException("Invalid renewal credential.");
        out.put("refresh_token", refreshToken).put("refresh_expires_at", refreshExpiresAt);
      }
      put("session", out);
      // Drops any access state stored for this scope by an earlier sign-in.
      remove("tenant-access:" + next);
      markConnection(true, "Connected to your company.");
      database.setTransactionSuccessful();
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new IllegalStateException("The mobile session response was incomplete. Ask HR to check the company server and use your company code.", e);
    } finally {
      database.endTransaction();
    }
    // Reached only when the transaction above did not throw.
    unlockedForProcess = true;
  }

  /**
   * Idempotent: returns the same request id until applyRenewal removes it.
   */
  public synchronized String renewalRequest(JSONObject owner) throws Exception {
    JSONObject session = savedSession();
    if (session.optBoolean("locked", false) ||
      !session.optString("scope").equals(owner.optString("scope")) ||
      !session.optString("token").equals(owner.optString("token")))
      throw new IllegalStateException("This session changed. Refresh the app before reconnecting.");
    String token = session.optString("renewal_request", "");
    if (token.isEmpty()) {
      token = UUID.randomUUID().toString();
      session.put("renewal_request", token);
      put("session", session);
    }
    return token;
  }

  /**
   * Swaps in renewed credentials after checking that the owner still holds the session. Both
   * tokens must be 64 hex characters and the sign-in expiry must parse. A persistent session also
   * needs a protected phone; any other needs a positive refresh expiry.
   */
  public synchronized JSONObject applyRenewal(JSONObject owner, JSONObject renewed) throws Exception {
    JSONObject session = savedSession();
    if (session.optBoolean("locked", false) ||
      !session.optString("scope").equals(owner.optString("scope")) ||
      !session.optString("token").equals(owner.optString("token")))
      throw new IllegalStateException("Signed out while reconnecting. Pending records are preserved.");
    String token = renewed.getString("token");
    String refreshToken = renewed.getString("refresh_token");
    String expiresAt = renewed.getString("expires_at");
    String refreshExpiresAt = renewed.optString("refresh_expires_at", "");
    boolean persistentPersonal = renewed.optBoolean("persistent_personal", false);
    if (!token.matches("[a-f0-9]{64}") || !refreshToken.matches("[a-f0-9]{64}") ||
      AttendanceState.parseTime(expiresAt) <= 0 ||
      (persistentPersonal ? !protectedPhone() :
        AttendanceState.parseTime(refreshExpiresAt) <= 0))
      throw new IllegalStateException("The renewed session was incomplete. Try reconnecting again.");
    JSONObject profile = session.getJSONObject("profile");
    // The sign-in expiry lives inside the profile, where session() reads it.
    profile.put("sign_in_expires_at", expiresAt);
    session.put("persistent_personal", persistentPersonal).put("token", token)
      .put("refresh_token", refreshToken).put("refresh_expires_at", refreshExpiresAt)
      .put("profile", profile);
    // Ends the pending renewal, so session() again applies refresh_expires_at to a protected
    // phone.
    session.remove("renewal_request");
    put("session", session);
    return session;
  }

  /**
   * Locks only when the owner still matches the saved, unlocked session, so a stale caller cannot
   * lock a newer sign-in.
   */
  public synchronized void invalidateSession(JSONObject owner) {
    JSONObject session = savedSession();
    if (!session.optBoolean("locked", false) &&
      session.optString("scope").equals(owner.optString("scope")) &&
      session.optString("token").equals(owner.optString("token")))
      lockSession();
  }

  /**
   * The fence is per scope and per sign-in generation. With no available session the key becomes
   * "capture-denial::".
   */
  private String captureFenceKey() {
    JSONObject session = session();
    return "capture-denial:" + session.optString("scope") + ":" +
      session.optString("auth_generation");
  }
  public synchronized String captureDenialToken() {
    return value(captureFenceKey()).optString("token", "");
  }
  public synchronized String captureDenialMessage() {
    return value(captureFenceKey()).optString("message", "");
  }
  /**
   * Any non-empty stored message blocks capture.
   */
  public synchronized void requireCaptureAllowed() {
    String message = captureDenialMessage();
    if (!message.isEmpty()) throw new IllegalStateException(message);
  }
  /**
   * Each denial gets a fresh random token, so a later denial replaces the token an earlier caller
   * may still hold.
   */
  public synchronized void denyCapture(JSONObject owner, String message) throws Exception {
    requireCredentialOwner(owner);
    put(captureFenceKey(), new JSONObject().put("token", UUID.randomUUID().toString())
      .put("message", message == null || message.isEmpty()
        ? "Attendance permission changed. Connect and sync before capturing." : message));
  }
  /**
   * True only when the face is approved with a cache fingerprint, access allows capture, the
   * device is approved, and the punch device allows capture, is owned and needs no release.
   */
  private boolean captureProfileReady(JSONObject profile) {
    JSONObject face = profile.optJSONObject("face"),
      access = profile.optJSONObject("attendance_access"),
      device = profile.optJSONObject("device"), punch = profile.optJSONObject("punch_device");
    return face != null && "approved".equals(face.optString("status")) &&
      face.optJSONObject("cache") != null && !face.optJSONObject("cache").optString("fingerprint").isEmpty() &&
      access != null && access.optBoolean("can_capture") &&
      device != null && "approved".equals(device.optString("status")) &&
      punch != null && punch.optBoolean("can_capture") && punch.optBoolean("is_owner") &&
      !punch.optBoolean("release_required");
  }
  /**
   * Applies a profile fetched for capture. It requires that the face fingerprint the caller
   * prepared against is still the stored one, keeps the local face cache, and refuses a profile
   * older than the stored clock or policies. The denial fence is cleared only when the caller's
   * token is still the current one and the new profile is ready.
   */
  public synchronized void updateCaptureProfile(JSONObject owner, JSONObject profile, String expectedRefresh,
      String denialToken, String expectedFaceFingerprint) throws Exception {
    requireCredentialOwner(owner);
    requireTenantAccess();
    JSONObject saved = session().getJSONObject("profile");
    JSONObject oldFace = saved.optJSONObject("face");
    JSONObject oldCache = oldFace == null ? null : oldFace.optJSONObject("cache");
    if (expectedFaceFingerprint != null && (oldCache == null ||
      !expectedFaceFingerprint.equals(oldCache.optString("fingerprint"))))
      throw new IllegalStateException("Your approved face changed during preparation. Sync and try again.");
    if (expectedFaceFingerprint != null) {
      JSONObject newFace = profile.getJSONObject("face");
      // Copies the old cache through its string form, so the two profiles do not share one
      // JSONObject.
      newFace.put("cache", new JSONObject(oldCache.toString()));
      if (oldFace.has("thumbnail")) newFace.put("thumbnail", oldFace.get("thumbnail"));
    }
    // Prefers server_epoch_ms and falls back to the parsed server_time.
    long incomingServerClock = profile.optLong("server_epoch_ms",
      AttendanceState.parseTime(profile.optString("server_time")));
    if (incomingServerClock < saved.optLong("_anchor_server", 0) || olderPolicy(profile, saved))
      throw new IllegalStateException("A newer attendance profile is already on this phone. Try again.");
    updateProfile(profile, expectedRefresh);
    if (denialToken != null && denialToken.equals(captureDenialToken()) && captureProfileReady(profile))
      remove(captureFenceKey());
  }

  /**
   * True if any policy section has a lower version than stored; punch_device compares revision
   * instead. Example: stored punch_device revision 5 against incoming 4 gives true. It is also
   * true when the same office id comes with a lower office version.
   */
  private boolean olderPolicy(JSONObject incoming, JSONObject current) {
    String[] sections = {"location_policy", "punch_device", "attendance_access"};
    for (String name : sections) {
      JSONObject oldSection = current.optJSONObject(name), newSection = incoming.optJSONObject(name);
      String key = "punch_device".equals(name) ? "revision" : "version";
      if (oldSection != null && newSection != null && oldSection.has(key) && newSection.has(key) &&
        oldSection.optLong(key) > newSection.optLong(key)) return true;
    }
    JSONObject oldPolicy = current.optJSONObject("location_policy"),
      incomingPolicy = incoming.optJSONObject("location_policy");
    JSONObject oldOffice = oldPolicy == null ? null : oldPolicy.optJSONObject("office"),
      incomingOffice = incomingPolicy == null ? null : incomingPolicy.optJSONObject("office");
    return oldOffice != null && incomingOffice != null &&
      oldOffice.optLong("id") == incomingOffice.optLong("id") &&
      oldOffice.optLong("version") > incomingOffice.optLong("version");
  }

  /**
   * Empty when no attendance result is awaiting refresh; any other value makes enqueue refuse
   * attendance punches.
   */
  public synchronized String attendanceRefreshToken(String scope) {
    return value("attendance-refresh:" + scope).optString("uuid", "");
  }

  /**
   * production_cutoff_unix is in seconds. The cleanup runs only when it exceeds the epoch stored
   * for this scope. Example: stored 0, cutoff 1000, and an event captured at 999500 ms, gives 999
   * <= 1000, so that event is deleted whatever its state.
   */
  private void retireTestAttendance(String scope, JSONObject profile) throws Exception {
    long cutoff = profile.optLong("production_cutoff_unix", 0);
    String key = "cutover:" + scope;
    if (cutoff <= value(key).optLong("epoch", 0)) return;
    SQLiteDatabase db = getWritableDatabase();
    ArrayList<String> retired = new ArrayList<>();
    try (Cursor c = db.rawQuery("SELECT uuid,payload FROM events WHERE scope=?", new String[]{scope})) {
      while (c.moveToNext()) {
        String uuid = c.getString(0);
        long at = AttendanceState.parseTime(
          json(open(c.getString(1), "event:" + scope + ":" + uuid)).optString("captured_at"));
        // Events whose captured_at does not parse give 0 and are kept.
        if (at > 0 && at / 1000L <= cutoff) retired.add(uuid);
      }
    }
    for (String uuid : retired) {
      db.delete("events", "scope=? AND uuid=?", new String[]{scope, uuid});
      remove("pending-photo:" + scope + ":" + uuid);
    }
    String dtrPrefix = "dtr:" + scope + ":";
    // Compares a prefix of the stored name, so every DTR snapshot for this scope is deleted.
    db.delete("vault", "substr(name,1,?)=?", new String[]{Integer.toString(dtrPrefix.length()), dtrPrefix});
    remove("attendance-refresh:" + scope);
    // Both caches may hold rows deleted above.
    eventSummaries.clear(); openRecords.clear();
    // Storing the cutoff makes repeat calls with the same profile do nothing.
    put(key, new JSONObject().put("epoch", cutoff));
  }

  synchronized String historyRevision(String scope) {
    return value("history-revision:" + scope).optString("revision", "");
  }

  /**
   * Applies a server request to remove history. It runs on a new revision, or again when the last
   * run was deferred. Pending or conflicted rows defer the run, and rows without a receipt are
   * skipped. Matching rows are deleted only in settled states, and the cached snapshots are
   * cleaned only on the first sighting.
   */
  private void reconcileTestHistory(String scope, JSONObject profile) throws Exception {
    HistoryRemoval removal = HistoryRemoval.parse(profile);
    // Removed before the null check, so cleanup instructions are never stored in the saved
    // profile.
    profile.remove("attendance_history_cleanup");
    if (removal == null) return;
    String key = "history-revision:" + scope;
    JSONObject previous = value(key);
    boolean firstSeen = !removal.revision.equals(previous.optString("revision", ""));
    if (!firstSeen && !previous.optBoolean("deferred")) return;
    SQLiteDatabase db = getWritableDatabase();
    boolean deferred = false;
    for (String uuid : removal.items.keySet()) {
      try (Cursor row = db.rawQuery("SELECT state,payload,receipt FROM events WHERE scope=? AND uuid=?",
        new String[]{scope, uuid})) {
        if (!row.moveToFirst()) continue;
        String state = row.getString(0);
        if ("pending".equals(state) || "blocked_conflict".equals(state)) { deferred = true; continue; }
        if (row.isNull(2)) continue;
        boolean matches = removal.matches(uuid, state,
          json(open(row.getString(1), "event:" + scope + ":" + uuid)),
          json(open(row.getString(2), "receipt:" + scope + ":" + uuid)));
        // The state filter keeps a row that became pending or conflicted between the read and the
        // delete.
        if (matches && db.delete("events",
          "scope=? AND uuid=? AND state IN ('accepted','for_review','held_locked','rejected')",
          new String[]{scope, uuid}) == 1) {
          remove("pending-photo:" + scope + ":" + uuid);
          eventSummaries.remove("event:" + scope + ":" + uuid);
        }
      }
    }
    if (firstSeen) {
      String dtrPrefix = "dtr:" + scope + ":";
      ArrayList<String> names = new ArrayList<>();
      try (Cursor c = db.rawQuery(
        "SELECT name FROM vault WHERE name=? OR substr(name,1,?)=?",
        new String[]{"history:" + scope, Integer.toString(dtrPrefix.length()), dtrPrefix})) {
        while (c.moveToNext()) names.add(c.getString(0));
      }
      for (String name : names) {
        JSONObject value = value(name);
        if (removal.cleanSnapshot(value)) put(name, value);
      }
    }
    openRecords.clear();
    // A stored deferred flag of true makes the next profile update retry the same revision.
    put(key, new JSONObject().put("revision", removal.revision).put("deferred", deferred));
  }

  synchronized void saveRecentSnapshot(JSONObject owner, JSONObject snapshot, String revision)
      throws Exception {
    requireCredentialOwner(owner); requireTenantAccess();
    String scope = owner.getString("scope");
    // A stale revision or a snapshot without events is ignored without error.
    if (!revision.equals(historyRevision(scope)) || snapshot.optJSONArray("events") == null) return;
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      // The snapshot and the receipt refresh commit together.
      put("history:" + scope, snapshot);
      refreshReceipts(scope, snapshot.getJSONArray("events"));
      db.setTransactionSuccessful();
    } finally { db.endTransaction(); }
  }

  public synchronized void updateProfile(JSONObject profile) {
    updateProfile(profile, null);
  }
  /**
   * Replaces the stored profile inside one transaction, migrating a legacy scope when needed. An
   * empty session or an older profile returns without marking success, so any migration done above
   * is rolled back. Every failure, including a different account, is wrapped in one
   * IllegalStateException.
   */
  public synchronized void updateProfile(JSONObject profile, String expectedRefresh) {
    SQLiteDatabase database = getWritableDatabase();
    database.beginTransaction();
    try {
      JSONObject out = session();
      if (out.length() == 0) return;
      long employeeId = profile.getJSONObject("employee").getLong("id");
      long companyId = companyId(profile);
      String next = scope(out.getString("server"), companyId, employeeId);
      String oldScope = out.getString("scope");
      if (!next.equals(oldScope)) {
        if (!legacyAccount(out, out.getString("server"), companyId, employeeId))
          throw new IllegalStateException("The server returned a different company or account.");
        migrateLegacyScope(oldScope, next);
        out.put("scope", next);
      }
      long oldServerClock = out.getJSONObject("profile").optLong("_anchor_server", 0);
      anchor(profile);
      // _anchor_server now holds the incoming server time, compared against the stored anchor.
      if (profile.getLong("_anchor_server") < oldServerClock ||
          olderPolicy(profile, out.getJSONObject("profile")))
        return;
      retireTestAttendance(next, profile);
      reconcileTestHistory(next, profile);
      JSONObject device = profile.optJSONObject("punch_device");
      JSONObject paused = value("punch-pause:" + next);
      // Lifts a punch pause only for an owned, active, capturable device with a positive revision.
      // It needs a newer revision than the pause, or an equal revision when the pause has no
      // reason and the device is managed by hr. Example: pause at revision 7, device revision 8,
      // lifts it.
      if (device != null && paused.optBoolean("blocked") && device.optBoolean("can_capture") &&
        device.optBoolean("is_owner") && "active".equals(device.optString("state")) &&
        !device.optBoolean("release_required") && device.optLong("revision") > 0 &&
        (device.optLong("revision") > paused.optLong("revision", Long.MAX_VALUE) ||
          device.optLong("revision") == paused.optLong("revision", Long.MAX_VALUE) &&
            !paused.has("reason") &&
            "hr".equals(device.optString("managed_by"))))
        put("punch-pause:" + next, new JSONObject());
      JSONObject attendance = profile.optJSONObject("session");
      // Clears the refresh fence only when the caller's expected token is still the stored one and
      // the profile carries session.allowed_types.
      if (expectedRefresh != null && !expectedRefresh.isEmpty() && attendance != null &&
          attendance.optJSONArray("allowed_types") != null &&
          expectedRefresh.equals(attendanceRefreshToken(next)))
        remove("attendance-refresh:" + next);
      out.put("profile", profile);
      put("session", out);
      markConnection(true, "Connected to your company.");
      database.setTransactionSuccessful();
    } catch (Exception e) { throw new IllegalStateException("The mobile profile could not be updated; saved records were preserved.", e); }
    finally { database.endTransaction(); }
  }

  /**
   * Returns -1 when the boot count cannot be read, which captureClock treats as unknown.
   */
  private int bootCount() {
    try {
      return Settings.Global.getInt(context.getContentResolver(),
        Settings.Global.BOOT_COUNT);
    } catch (Exception e) {
      return -1;
    }
  }

  // Pairs the server time with the monotonic clock so later captures do not trust the phone's wall clock.
  private void anchor(JSONObject profile) throws Exception {
    // A millisecond field is preferred and parsed text is the fallback; a profile with neither
    // fails.
    long server = profile.optLong("server_epoch_ms", 0);
    if (server <= 0) server = AttendanceState.parseTime(profile.optString("server_time", ""));
    if (server <= 0) throw new IllegalArgumentException("Missing server clock.");
    profile.put("_anchor_server", server)
      .put("_anchor_elapsed", SystemClock.elapsedRealtime())
      .put("_anchor_wall", System.currentTimeMillis())
      .put("_anchor_boot", bootCount());
  }

  public synchronized JSONObject captureClock() {
    return captureClock(SystemClock.elapsedRealtime(), System.currentTimeMillis());
  }

  /**
   * Uses the current session profile, wrapping any failure in a message that asks for a sync.
   */
  public synchronized JSONObject captureClock(long elapsed, long wall) {
    try {
      JSONObject profile = session().optJSONObject("profile");
      if (profile == null) throw new IllegalStateException("Connect and sign in first.");
      return captureClock(profile, elapsed, wall);
    } catch (Exception e) {
      throw new IllegalStateException("The capture clock is unavailable. Sync with your server.", e);
    }
  }

  /**
   * Derives capture time from the anchored server time plus elapsed monotonic time. Example:
   * anchor server 1,000,000, elapsed 500, wall 990,000; at elapsed 60,500 and wall 1,050,000 the
   * monotonic gap is 60,000, so the time is 1,060,000, changed is false and offset is -10,000.
   */
  public synchronized JSONObject captureClock(JSONObject profile, long elapsed, long wall) {
    try {
      // With no anchor fields the defaults make the monotonic gap 0, so the result equals the wall
      // clock.
      long anchoredElapsed = profile.optLong("_anchor_elapsed", elapsed);
      long anchoredWall = profile.optLong("_anchor_wall", wall);
      long anchoredTime = profile.optLong("_anchor_server", wall);
      int anchoredBoot = profile.optInt("_anchor_boot", -1);
      int boot = bootCount();
      // && binds tighter than ||: a reboot is a known boot count that differs, or an elapsed value
      // below the anchor.
      boolean rebooted = anchoredBoot >= 0 && boot >= 0 && anchoredBoot != boot ||
        elapsed < anchoredElapsed;
      long monotonic = elapsed - anchoredElapsed;
      // Flags a wall clock that moved more than two minutes away from monotonic time since the
      // anchor.
      boolean changed = Math.abs((wall - anchoredWall) - monotonic) > 120_000;
      // After a reboot the monotonic clock restarts, so fall back to the wall-clock offset.
      long current = rebooted ? anchoredTime - anchoredWall + wall : anchoredTime + monotonic;
      return new JSONObject().put("epoch_ms", current)
        .put("captured_at", AttendanceState.iso(current))
        .put("elapsed_ms", elapsed)
        .put("clock_offset_ms", wall - current)
        .put("clock_changed", changed)
        .put("rebooted", rebooted)
        .put("anchor_server_ms", anchoredTime)
        .put("anchor_elapsed_ms", anchoredElapsed)
        .put("boot_id", Integer.toString(boot));
    } catch (Exception e) {
      throw new IllegalStateException("The capture clock is unavailable. Reconnect to your server.", e);
    }
  }

  /**
   * Counts pending and blocked_conflict rows; a null scope counts every scope.
   */
  public synchronized int countPending(String scope) {
    String query = "SELECT COUNT(*) FROM events WHERE state IN ('pending','blocked_conflict')";
    String[] arguments = null;
    if (scope != null) { query += " AND scope=?"; arguments = new String[]{scope}; }
    try (Cursor c = getReadableDatabase().rawQuery(query, arguments)) {
      c.moveToFirst(); return c.getInt(0);
    }
  }

  public synchronized boolean punchPaused() {
    return value("punch-pause:" + session().optString("scope")).optBoolean("blocked");
  }

  /**
   * Counts only pending rows, leaving conflicts out.
   */
  public synchronized int countQueued(String scope) {
    try (Cursor c = getReadableDatabase().rawQuery(
      "SELECT COUNT(*) FROM events WHERE scope=? AND state='pending'", new String[]{scope})) {
      c.moveToFirst(); return c.getInt(0);
    }
  }

  /**
   * Writes a pause that only a newer device revision lifts, since it always carries a reason.
   */
  public synchronized void pausePunch(long revision) throws Exception {
    put("punch-pause:" + session().getString("scope"),
      new JSONObject().put("blocked", true).put("revision", revision).put("reason", "transfer"));
  }

  /**
   * Records one event as pending. The automatic time check runs before the transaction. Tenant
   * access, the 500-row limit and, for attendance types, proof, location, policy, access and fence
   * checks all run inside it. A failure in any of them leaves no row.
   */
  public synchronized void enqueue(JSONObject record) {
    if (AutomaticTime.manual(context)) throw new IllegalStateException(
      "Turn on automatic date & time before recording attendance.");
    SQLiteDatabase database = getWritableDatabase();
    database.beginTransaction();
    try {
      requireTenantAccess();
      JSONObject session = session();
      String scope = session.getString("scope");
      String uuid = record.getString("request_uuid");
      // The limit counts pending and conflicted rows for this scope only.
      if (countPending(scope) >= 500) throw new IllegalStateException("500 records are waiting for sync. Connect to the server before recording more.");
      if (StrictFaceRules.attendanceType(record.optString("type"))) {
        requireCaptureAllowed();
        JSONObject profile = session.getJSONObject("profile");
        JSONObject accessRules = profile.optJSONObject("attendance_access");
        JSONObject localFace = AttendanceProofRules.requireProof(
          record.optJSONObject("local_face"), record.getString("type"), uuid,
          captureClock().getLong("epoch_ms"));
        // The record's offline flag must agree with the face proof mode, in both directions.
        if (record.optBoolean("was_offline") != "offline".equals(localFace.optString("mode"))) {
          throw new IllegalStateException("The face check connection mode changed. Capture again.");
        }
        if (!AttendanceLocationRules.captureLocationFresh(
          AttendanceState.parseTime(record.optString("captured_at")),
          AttendanceState.parseTime(record.optString("location_at")))) throw new IllegalStateException(
          "The location no longer matches the photo time. Retry location and capture again.");
        JSONObject locationPolicy = profile.optJSONObject("location_policy");
        // The record must carry the exact location policy version and office id and version stored
        // in the profile.
        if (locationPolicy == null || locationPolicy.optInt("version") < 1 ||
          record.optInt("location_policy_version") != locationPolicy.optInt("version") ||
          record.optLong("office_location_id", -1) != AttendanceLocationPolicy.officeId(locationPolicy) ||
          record.optLong("office_location_version", -1) !=
          AttendanceLocationPolicy.officeVersion(locationPolicy)) throw new IllegalStateException(
          "Your office policy changed. Sync and capture again.");
        if (accessRules != null && !accessRules.optBoolean("can_capture", true)) {
          throw new IllegalStateException(accessRules.optString("message",
            "Attendance permission changed. Sync and check with HR."));
        }
        if (!attendanceRefreshToken(scope).isEmpty()) throw new IllegalStateException(
          "Sync your latest attendance result before recording another punch.");
        if (punchPaused()) throw new IllegalStateException("Connect and sync to check the device assigned by HR.");
      }
      long sequence;
      // One past the largest of the live maximum and the AUTOINCREMENT high-water mark, so deleted
      // numbers are not reused. Example: rows 1 to 5 deleted with sqlite_sequence at 5 gives 6.
      try (Cursor c = database.rawQuery(
        "SELECT MAX(COALESCE((SELECT MAX(sequence) FROM events),0)," +
          "COALESCE((SELECT seq FROM sqlite_sequence WHERE name='events'),0))+1", null)) {
        c.moveToFirst(); sequence = c.getLong(0);
      }
      // Set before sealing, so the stored payload carries its own sequence.
      record.put("client_sequence", sequence);
      ContentValues values = new ContentValues();
      values.put("sequence", sequence);
      values.put("uuid", uuid);
      values.put("scope", scope);
      values.put("state", "pending");
      values.put("payload", seal(record.toString(), "event:" + scope + ":" + uuid));
      // A duplicate uuid violates UNIQUE and throws from insertOrThrow, which is rethrown
      // unchanged.
      if (database.insertOrThrow("events", null, values) < 0)
        throw new IllegalStateException("The record could not be saved.");
      // A thumbnail that cannot be decoded returns "" and does not fail the insert.
      cacheThumbnail(scope, uuid, record.optString("selfie"));
      database.setTransactionSuccessful();
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new IllegalStateException("The record could not be saved.", e);
    } finally { database.endTransaction(); }
  }

  /**
   * Returns the stored preview, or builds one from a base64 image, dropping any text up to the
   * first comma. Example: 1920x1080 gives inSampleSize 8, which decodes to 240x135, then scales to
   * 160x90 and compresses as JPEG quality 72.
   */
  private String cacheThumbnail(String scope, String uuid, String source) {
    String preview = value("pending-photo:" + scope + ":" + uuid).optString("image", "");
    if (!preview.isEmpty() || source.isEmpty()) return preview;
    Bitmap decoded = null, scaled = null;
    try {
      byte[] image = Base64.decode(source.indexOf(',') >= 0 ? source.substring(
        source.indexOf(',') + 1) : source, Base64.DEFAULT);
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      BitmapFactory.decodeByteArray(image, 0, image.length, bounds);
      bounds.inJustDecodeBounds = false;
      bounds.inSampleSize = Math.max(1, Math.max(bounds.outWidth, bounds.outHeight) / 240);
      decoded = BitmapFactory.decodeByteArray(image, 0, image.length, bounds);
      // An undecodable image gives an empty preview and stores nothing.
      if (decoded == null) return "";
      float scale = Math.min(1f, 160f / Math.max(decoded.getWidth(), decoded.getHeight()));
      scaled = Bitmap.createScaledBitmap(decoded,
        Math.max(1, Math.round(decoded.getWidth() * scale)),
        Math.max(1, Math.round(decoded.getHeight() * scale)), true);
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      scaled.compress(Bitmap.CompressFormat.JPEG, 72, output);
      preview = Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
      put("pending-photo:" + scope + ":" + uuid, new JSONObject().put("image", preview));
      return preview;
    } catch (JSONException | IllegalArgumentException ignored) {
      return "";
    } finally {
      // createScaledBitmap can return its input when the size is unchanged, so the same bitmap is
      // not recycled twice.
      if (scaled != null && scaled != decoded) scaled.recycle();
      if (decoded != null) decoded.recycle();
    }
  }

  public synchronized JSONArray pendingPreviews(String scope) {
    // Pending and conflicted rows, newest first, capped at 500, with thumbnails.
    return readEvents(scope, false, 500, true);
  }

  public synchronized JSONArray events(String scope, boolean includePhoto, int limit) {
    return readEvents(scope, includePhoto, limit, false);
  }

  /**
   * The limit is clamped to 1..1000. With photos only pending rows are returned, oldest first,
   * with the full payload. Otherwise rows come newest first as summaries without selfie or
   * local_face. withThumbnails also includes conflicts and attaches thumbnails.
   */
  private JSONArray readEvents(String scope, boolean includePhoto, int limit,
      boolean withThumbnails) {
    // The limit is clamped to an int before concatenation, and the scope is bound as a parameter.
    JSONArray rows = new JSONArray();
    String select = "SELECT uuid,state,receipt,sequence" +
      (includePhoto ? ",payload" : "") + " FROM events WHERE scope=?" +
      (withThumbnails ? " AND state IN ('pending','blocked_conflict')" :
        includePhoto ? " AND state='pending'" : "") +
      " ORDER BY sequence " + (includePhoto ? "ASC" : "DESC") +
      " LIMIT " + Math.max(1, Math.min(1000, limit));
    try (Cursor c = getReadableDatabase().rawQuery(select, new String[]{scope})) {
      while (c.moveToNext()) {
        String uuid = c.getString(0), aad = "event:" + scope + ":" + uuid;
        // Photo reads bypass the summary cache, because summaries have the selfie removed.
        EventSummary summary = includePhoto ? null : eventSummaries.get(aad);
        JSONObject entry;
        if (summary != null) entry = json(summary.body); else {
          String payload;
          if (includePhoto) payload = open(c.getString(4), aad); else {
            // The summary select leaves out the payload column, so it is fetched by uuid on a
            // cache miss.
            try (Cursor full = getReadableDatabase().rawQuery(
              "SELECT payload FROM events WHERE scope=? AND uuid=?", new String[]{scope, uuid})) {
              if (!full.moveToFirst()) throw new IllegalStateException("Saved record is unavailable. Records were preserved.");
              payload = open(full.getString(0), aad);
            }
          }
          entry = json(payload);
          if (!includePhoto) {
            entry.remove("selfie");
            try {
              if (entry.has("local_face")) entry.put("local_verified", true).remove("local_face");
            } catch (JSONException e) { throw new IllegalStateException(e); }
            // The summary is stored before _state, _sequence and _receipt are added, and each
            // later hit parses a fresh copy.
            summary = new EventSummary(entry.toString());
            eventSummaries.put(aad, summary);
          }
        }
        try {
          if (withThumbnails) {
            String thumbnail = value("pending-photo:" + scope + ":" + uuid).optString("image", "");
            // Builds and stores a missing preview from the selfie that is still in the payload.
            if (thumbnail.isEmpty()) try (Cursor full = getReadableDatabase().rawQuery(
              "SELECT payload FROM events WHERE scope=? AND uuid=?", new String[]{scope, uuid})) {
              if (full.moveToFirst()) thumbnail = cacheThumbnail(scope, uuid,
                json(open(full.getString(0), aad)).optString("selfie"));
            }
            if (!thumbnail.isEmpty()) entry.put("_thumbnail", thumbnail);
          }
          entry.put("_state", c.getString(1)).put("_sequence", c.getLong(3));
          if (!c.isNull(2)) {
            String encryptedReceipt = c.getString(2);
            String receipt;
            // Reuses the decrypted receipt while its ciphertext is unchanged; a re-sealed receipt
            // is opened again.
            if (summary != null && encryptedReceipt.equals(summary.receiptCipher)) {
              receipt = summary.receiptPlain;
            } else {
              receipt = open(encryptedReceipt, "receipt:" + scope + ":" + uuid);
              if (summary != null) {
                summary.receiptCipher = encryptedReceipt;
                summary.receiptPlain = receipt;
              }
            }
            entry.put("_receipt", json(receipt));
          }
          rows.put(entry);
        } catch (JSONException e) { throw new IllegalStateException(e); }
      }
    }
    return rows;
  }

  /**
   * Drops decrypted data held in memory before the database closes.
   */
  @Override public synchronized void close() {
    eventSummaries.clear();
    openRecords.clear();
    super.close();
  }

  /**
   * Only a pending row can move to blocked_conflict; anything but exactly one updated row throws.
   */
  public synchronized void blockConflict(String scope, String uuid, JSONObject receipt) {
    ContentValues values = new ContentValues();
    values.put("state", "blocked_conflict");
    values.put("receipt", seal(receipt.toString(), "receipt:" + scope + ":" + uuid));
    if (getWritableDatabase().update("events", values, "scope=? AND uuid=? AND state='pending'",
        new String[]{scope, uuid}) != 1) {
      throw new IllegalStateException("Could not preserve the conflict result.");
    }
  }

  /**
   * Retires a pending row with a durable server receipt. If the row is no longer pending, nothing
   * changes and the call still succeeds, so a repeated acknowledgement is harmless.
   */
  public synchronized void acknowledge(String scope, String uuid, JSONObject receipt) {
    String state = receipt.optString("state", "");
    if (!"accepted".equals(state) && !"for_review".equals(state) &&
        !"held_locked".equals(state) && !"rejected".equals(state))
      throw new IllegalArgumentException("Not a durable receipt.");
    SQLiteDatabase database = getWritableDatabase();
    database.beginTransaction();
    try (Cursor c = database.rawQuery(
      "SELECT payload FROM events WHERE scope=? AND uuid=? AND state='pending'", new String[]{scope, uuid})) {
      if (c.moveToFirst()) {
        JSONObject payload = json(open(c.getString(0), "event:" + scope + ":" + uuid));
        // ReceiptPolicy decides whether a payload with a selfie may be retired given the receipt's
        // evidence flag and record id; a refusal keeps the row pending.
        if (!ReceiptPolicy.canRetire(payload.has("selfie"),
          receipt.optBoolean("evidence_saved", false), receipt.optLong("server_record_id", 0)))
          throw new IllegalStateException(
            "Photo confirmation is missing. Your record and photo are kept. Contact HR and sync again when the company server is ready.");
        if (StrictFaceRules.attendanceType(payload.optString("type"))) {
          // Blocks the next attendance punch until updateProfile sees this uuid cleared.
          put("attendance-refresh:" + scope, new JSONObject().put("uuid", uuid));
        }
        // The photo and its preview are dropped once the server holds the record.
        payload.remove("selfie");
        remove("pending-photo:" + scope + ":" + uuid);
        if (payload.has("local_face")) payload.put("local_verified", true).remove("local_face");
        ContentValues values = new ContentValues();
        values.put("state", state);
        values.put("payload", seal(payload.toString(), "event:" + scope + ":" + uuid));
        values.put("receipt", seal(receipt.toString(), "receipt:" + scope + ":" + uuid));
        database.update("events", values, "scope=? AND uuid=? AND state='pending'", new String[]{scope, uuid});
      }
      database.setTransactionSuccessful();
    } catch (JSONException e) {
      throw new IllegalStateException("Could not save the server receipt.", e);
    }
    finally { database.endTransaction(); }
  }

  /**
   * Merges into the stored connection record; last_connected_at changes only on success.
   */
  public synchronized void markConnection(boolean connected, String message) {
    try {
      JSONObject out = value("connection").put("connected", connected)
        .put("message", message).put("checked_at", System.currentTimeMillis());
      if (connected) out.put("last_connected_at", System.currentTimeMillis());
      put("connection", out);
    } catch (Exception e) { throw new IllegalStateException(e); }
  }

  /**
   * Updates receipts only for rows already settled, never pending or conflicted ones. Events with
   * a missing or non-durable state are skipped.
   */
  public synchronized void refreshReceipts(String scope, JSONArray events) {
    if (events == null) return;
    SQLiteDatabase database = getWritableDatabase();
    database.beginTransaction();
    try {
      for (int i = 0; i < events.length(); i += 1) {
        JSONObject event = events.optJSONObject(i);
        if (event == null) continue;
        String uuid = event.optString("request_uuid", "");
        String state = event.optString("state", "");
        if (!"accepted".equals(state) && !"for_review".equals(state) &&
            !"held_locked".equals(state) && !"rejected".equals(state)) continue;
        ContentValues values = new ContentValues();
        values.put("state", state);
        values.put("receipt", seal(event.toString(), "receipt:" + scope + ":" + uuid));
        database.update("events", values,
          "scope=? AND uuid=? AND state NOT IN ('pending','blocked_conflict')",
          new String[]{scope, uuid});
      }
      database.setTransactionSuccessful();
    } finally { database.endTransaction(); }
  }

  synchronized boolean saveFreshDtrSnapshot(JSONObject owner, String from, String to,
      JSONObject payload, JSONArray coveredAttendance, long cachedAt, String revision)
      throws Exception {
    requireCredentialOwner(owner); requireTenantAccess();
    // Returns false without saving when the history revision changed since the download started.
    if (!revision.equals(historyRevision(owner.getString("scope")))) return false;
    saveDtrSnapshot(owner, from, to, payload, coveredAttendance, cachedAt);
    return true;
  }

  synchronized void saveDtrSnapshot(JSONObject owner, String from, String to, JSONObject payload,
      JSONArray coveredAttendance, long cachedAt) throws Exception {
    // Checks the owner, tenant access and date range before any write.
    requireCredentialOwner(owner); requireTenantAccess(); DtrCache.requireRange(from, to);
    if (payload.optJSONArray("daily") == null || payload.optJSONArray("events") == null) {
      throw new IllegalStateException("The DTR download was incomplete. Saved records were kept.");
    }
    if (payload.has("from") && !from.equals(payload.optString("from")) ||
      payload.has("to") && !to.equals(payload.optString("to"))) {
      throw new IllegalStateException("The DTR dates did not match. Saved records were kept.");
    }
    // Stores a copy with the requested range, the cache time and the local uuids it covers.
    JSONObject snapshot = new JSONObject(payload.toString()).put("from", from)
      .put("to", to).put("cached_at", cachedAt)
      .put("_covered_local_uuids", new JSONArray(coveredAttendance.toString()));
    SQLiteDatabase database = getWritableDatabase();
    database.beginTransaction();
    try {
      put(DtrCache.key(owner.getString("scope"), from, to), snapshot);
      refreshReceipts(owner.getString("scope"), snapshot.optJSONArray("events"));
      database.setTransactionSuccessful();
    } finally { database.endTransaction(); }
  }

  /**
   * Refuses while any scope has unsynced records. Otherwise it locks, which queues the token for
   * revocation, then deletes the session and connection records. The revocation list is kept.
   */
  public synchronized void clearSession() {
    if (countPending(null) > 0) throw new IllegalStateException(
      "Pending records must sync before changing accounts or server.");
    lockSession();
    unlockedForProcess = false;
    getWritableDatabase().delete("vault", "name IN ('session','connection')", null);
  }
}
