/*
 * Keeps one app-wide location pipeline on the main thread for the attached screens, merging Google
 * Play services fused updates, native GPS and network updates, and last-known fixes into a newest
 * reading and a newest accepted fix. Owners attach with a listener, then call start, startHome or
 * beginCapture, and every public method asserts the main thread. Each acquisition run carries a
 * generation number, so callbacks from a stopped run are ignored. A one-second tick enforces the
 * deadline and reacts to GPS or permission loss, a provider-change receiver does the same between
 * ticks, and every change reaches listeners through one coalesced posted notification.
 */
package tech.evralia.timekeeping.pilot;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;

/** Shared lifecycle owner for main-looper GPS, FusedLocation, and cached-fix reads. */
final class AttendanceLocationSession {
    /**
     * Called on the main looper after a batch of state changes; it carries no data, so listeners
     * read latest(), best() or the status getters.
     */
    interface Listener {
        void onLocationChanged();
    }

    /**
     * Extra acceptance test that best() applies to a copy of the stored fix; a false result makes
     * best() return null.
     */
    interface Validator {
        boolean accepts(Location candidate);
    }

    /**
     * Length of one acquisition window from start(); beginCapture can push the deadline later, but
     * not past SESSION_LIMIT_MS after the run began.
     */
    static final long CAPTURE_TIMEOUT_MS = 30_000L;
    static final long SESSION_LIMIT_MS = 120_000L;
    static final long HOME_TIMEOUT_MS = 30_000L;
    /**
     * Delay before the last detach tears the session down, so an owner attaching within it keeps
     * providers and the receiver running.
     */
    static final long HANDOFF_GRACE_MS = 750L;

    private static AttendanceLocationSession instance;

    private final Context context;
    private final LocationManager manager;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Keyed by identity, so two distinct owner objects that are equal() still count as separate
     * attachments.
     */
    private final Map<Object, Listener> owners = new IdentityHashMap<>();
    /**
     * Rechecks emptiness when it finally runs, then stops providers and drops the receiver.
     */
    private final Runnable detached = () -> {
        if (owners.isEmpty()) {
            stop();
            unregisterReceiver();
        }
    };
    /**
     * Runs once per second while owners are attached or a run is active: it drops all fixes and
     * stops if GPS or fine permission is lost mid-run, otherwise handles the deadline, then
     * notifies and reschedules itself.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (owners.isEmpty() && !acquiring) return;
            if (acquiring && (!gpsOn() || !precise())) {
                reading = null;
                eligible = null;
                lastMockNanos = 0L;
                stopProviders();
            } else if (acquiring && SystemClock.elapsedRealtime() >= deadline) {
                // At the deadline, a home run that still holds a fresh accepted fix restarts as a
                // new run with a new 30 s window; any other run stops with expired set, which
                // timedOut() reports.
                if (maintainHome && !owners.isEmpty() && fresh(eligible)) {
                    stopProviders();
                    start();
                } else {
                    stopProviders();
                    expired = true;
                }
            }
            changed();
            // Removing first leaves a single pending tick even when start() or attach() has just
            // posted another.
            main.removeCallbacks(this);
            if (!owners.isEmpty() || acquiring) main.postDelayed(this, 1_000L);
        }
    };

    /**
     * Between ticks, a provider-change broadcast clears fixes and stops acquisition once GPS or
     * fine permission is gone; expired is cleared so timedOut() reports false for this stop.
     */
    private final BroadcastReceiver providerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            if (!gpsOn() || !precise()) {
                reading = null;
                eligible = null;
                lastMockNanos = 0L;
                stopProviders();
                expired = false;
            }
            changed();
        }
    };

    private boolean registered;
    private boolean acquiring;
    private boolean notificationQueued;
    private boolean maintainHome;
    private boolean expired;
    /**
     * Bumped by each start() and stopProviders(); callbacks compare it with the run number they
     * captured.
     */
    private int generation;
    private long startedAt;
    private long deadline;
    /**
     * Milliseconds from run start to the first fresh accepted fix; -1 until then, 0 when one was
     * already held at start.
     */
    private long firstFreshMs = -1L;
    /**
     * Elapsed-realtime stamp of the newest mock sample; fresh() rejects any fix not newer than it,
     * so one mock sample invalidates earlier real fixes.
     */
    private long lastMockNanos;
    /**
     * Newest sample of any kind, mock or without accuracy included.
     */
    private Location reading;
    /**
     * Newest non-mock sample with accuracy that passed LocationReadiness.fresh when it arrived.
     */
    private Location eligible;
    private FusedLocationProviderClient fused;
    private LocationCallback fusedCallback;
    private LocationListener nativeListener;
    private String providerMode = "idle";

    static AttendanceLocationSession get(Context context) {
        if (instance == null) {
            instance = new AttendanceLocationSession(context.getApplicationContext());
        }
        return instance;
    }

    AttendanceLocationSession(Context context) {
        this.context = context.getApplicationContext();
        this.manager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    private void mainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Location session requires main thread");
        }
    }

    /**
     * Adds or replaces the listener for owner, cancels a pending teardown, registers the receiver
     * and restarts the tick; acquisition itself is not started.
     */
    void attach(Object owner, Listener listener) {
        mainThread();
        if (owner == null || listener == null) {
            throw new IllegalArgumentException("Location owner and listener required");
        }
        owners.put(owner, listener);
        main.removeCallbacks(detached);
        registerReceiver();
        main.removeCallbacks(tick);
        main.post(tick);
        changed();
    }

    /**
     * Removing the last owner schedules teardown after the grace period instead of stopping at
     * once.
     */
    void detach(Object owner) {
        mainThread();
        owners.remove(owner);
        if (owners.isEmpty()) {
            main.removeCallbacks(detached);
            main.postDelayed(detached, HANDOFF_GRACE_MS);
        }
    }

    /**
     * Marks the run as a home run so the tick renews it past its deadline while a fresh fix is
     * held.
     */
    void startHome() {
        mainThread();
        maintainHome = true;
        start();
    }

    /**
     * Does nothing while a run is active or nobody is attached; without GPS or fine permission it
     * clears fixes and notifies but stays idle.
     */
    void start() {
        mainThread();
        if (acquiring || owners.isEmpty()) return;
        expired = false;
        if (!gpsOn() || !precise()) {
            reading = null;
            eligible = null;
            lastMockNanos = 0L;
            changed();
            return;
        }
        acquiring = true;
        startedAt = SystemClock.elapsedRealtime();
        deadline = startedAt + CAPTURE_TIMEOUT_MS;
        firstFreshMs = -1L;
        final int run = ++generation;
        // A fix kept from an earlier run counts as found at once.
        if (fresh(eligible)) firstFreshMs = 0L;
        readNativeCache();
        boolean fusedStarted = false;
        try {
            // Fused updates are used only when Play services report success; otherwise, or if a
            // call here throws or the library fails to link, native updates start instead.
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
                    == ConnectionResult.SUCCESS) {
                fused = LocationServices.getFusedLocationProviderClient(context);
                fusedCallback = new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult result) {
                        if (!current(run) || result == null) return;
                        for (Location candidate : result.getLocations()) {
                            remember(candidate);
                        }
                    }
                };
                // High accuracy at one-second intervals, no batching, cached fixes up to 30 s old
                // allowed, and the request ends itself after SESSION_LIMIT_MS.
                LocationRequest request = new LocationRequest.Builder(
                        Priority.PRIORITY_HIGH_ACCURACY, 1_000L)
                        .setMinUpdateIntervalMillis(500L)
                        .setMaxUpdateDelayMillis(0L)
                        .setMaxUpdateAgeMillis(30_000L)
                        .setWaitForAccurateLocation(false)
                        .setDurationMillis(SESSION_LIMIT_MS)
                        .build();
                fused.getLastLocation().addOnSuccessListener(location -> {
                    if (current(run)) remember(location);
                });
                // If the fused request fails later, native providers take over for the same run.
                fused.requestLocationUpdates(request, fusedCallback, Looper.getMainLooper())
                        .addOnFailureListener(error -> {
                            if (current(run)) startNative(run);
                        });
                providerMode = "fused";
                fusedStarted = true;
            }
        } catch (Exception | LinkageError ignored) {
            fusedStarted = false;
        }
        if (!fusedStarted) {
            startNative(run);
        } else {
            // If fused has produced no fresh accepted fix after 2.5 s, native providers are added
            // alongside it; a stopped or newer run makes this a no-op.
            main.postDelayed(() -> {
                if (current(run) && !fresh(eligible)) startNative(run);
            }, 2_500L);
        }
        main.removeCallbacks(tick);
        main.post(tick);
        changed();
    }

    /**
     * Turns a home run into a capture run and extends the deadline to at least 30 s from now,
     * capped at 120 s after the run began: started at 0 s with deadline 30 s, a call at 100 s
     * gives min(120, max(30, 130)) = 120 s.
     */
    void beginCapture() {
        mainThread();
        maintainHome = false;
        if (!acquiring) start();
        if (acquiring) {
            long capture = SystemClock.elapsedRealtime() + CAPTURE_TIMEOUT_MS;
            deadline = Math.min(startedAt + SESSION_LIMIT_MS, Math.max(deadline, capture));
        }
    }

    /**
     * Stops acquisition but keeps the last fixes; the tick is reposted for attached owners because
     * stopProviders cancelled it.
     */
    void stop() {
        mainThread();
        maintainHome = false;
        stopProviders();
        expired = false;
        if (!owners.isEmpty()) main.post(tick);
        changed();
    }

    /**
     * Drops every owner and the receiver immediately, skipping the grace period.
     */
    void shutdown() {
        mainThread();
        owners.clear();
        main.removeCallbacks(detached);
        stop();
        unregisterReceiver();
    }

    boolean isAcquiring() { return acquiring; }
    boolean timedOut() { return expired; }
    boolean gpsOn() {
        try {
            return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception failure) {
            return false;
        }
    }

    boolean precise() {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns -1 for a missing fix or one without an elapsed-realtime stamp, otherwise nanoseconds
     * since the fix.
     */
    long ageNanos(Location candidate) {
        return candidate == null || candidate.getElapsedRealtimeNanos() <= 0L
                ? -1L
                : SystemClock.elapsedRealtimeNanos() - candidate.getElapsedRealtimeNanos();
    }

    /**
     * Evaluated at call time, so a stored fix ages out or fails once GPS or permission is lost;
     * the mock cut-off and accuracy presence are checked here, the rest by
     * LocationReadiness.fresh.
     */
    boolean fresh(Location candidate) {
        return candidate != null
                && candidate.getElapsedRealtimeNanos() > lastMockNanos
                && candidate.hasAccuracy()
                && LocationReadiness.fresh(
                        gpsOn(),
                        precise(),
                        candidate.getLatitude(),
                        candidate.getLongitude(),
                        candidate.getAccuracy(),
                        ageNanos(candidate),
                        candidate.isFromMockProvider());
    }

    Location latest() { return reading == null ? null : new Location(reading); }

    /**
     * A stale or missing accepted fix yields null before the validator runs, and the validator
     * only sees a copy.
     */
    Location best(Validator validator) {
        if (!fresh(eligible)) return null;
        Location snapshot = new Location(eligible);
        return validator == null || validator.accepts(snapshot) ? snapshot : null;
    }

    long elapsedMs() {
        return startedAt == 0L ? 0L : Math.max(0L, SystemClock.elapsedRealtime() - startedAt);
    }

    long firstFreshMs() { return firstFreshMs; }
    String providerMode() { return providerMode; }

    private boolean current(int run) {
        return acquiring && run == generation;
    }

    /**
     * Merges one sample from any source: samples of unknown age or older than
     * LocationReadiness.MAX_AGE_NANOS are dropped, and the reading and accepted fix each keep the
     * newer sample, or on an equal stamp the more accurate one.
     */
    private void remember(Location sample) {
        if (sample == null) return;
        long age = ageNanos(sample);
        if (age < 0L || age > LocationReadiness.MAX_AGE_NANOS) return;
        boolean changed = false;
        long timestamp = sample.getElapsedRealtimeNanos();
        boolean mock = sample.isFromMockProvider();
        if (mock && timestamp >= lastMockNanos) {
            lastMockNanos = timestamp;
            changed = true;
        }
        if (reading == null || timestamp > reading.getElapsedRealtimeNanos()
                || timestamp == reading.getElapsedRealtimeNanos()
                && sample.hasAccuracy()
                && (!reading.hasAccuracy() || sample.getAccuracy() < reading.getAccuracy())) {
            reading = new Location(sample);
            changed = true;
        }
        // GPS and permission are passed as true so only the sample itself is judged; fresh()
        // rechecks the live state on read.
        if (sample.hasAccuracy()
                && !sample.isFromMockProvider()
                && LocationReadiness.fresh(
                        true,
                        true,
                        sample.getLatitude(),
                        sample.getLongitude(),
                        sample.getAccuracy(),
                        age,
                        false)
                && (eligible == null
                        || timestamp > eligible.getElapsedRealtimeNanos()
                        || timestamp == eligible.getElapsedRealtimeNanos()
                        && sample.getAccuracy() < eligible.getAccuracy())) {
            eligible = new Location(sample);
            changed = true;
        }
        // Set once per run, at the first moment an accepted fix is fresh.
        if (acquiring && firstFreshMs < 0L && fresh(eligible)) firstFreshMs = elapsedMs();
        if (changed) changed();
    }

    /**
     * Each provider is tried separately so a failure on one does not skip the other.
     */
    private void readNativeCache() {
        if (manager == null) return;
        for (String provider : new String[] {
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER
        }) {
            try {
                if (manager.isProviderEnabled(provider)) {
                    remember(manager.getLastKnownLocation(provider));
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Subscribes native GPS and network updates at most once per run; the guard returns without
     * effect for a stale run or missing GPS or fine permission.
     */
    private void startNative(int run) {
        if (!current(run) || nativeListener != null || manager == null || !precise() || !gpsOn()) return;
        nativeListener = new LocationListener() {
            @Override public void onLocationChanged(Location candidate) {
                if (current(run)) remember(candidate);
            }

            @Override public void onProviderEnabled(String provider) {
                if (current(run)) changed();
            }

            // Only GPS turning off clears fixes; a network provider being disabled just notifies.
            @Override public void onProviderDisabled(String provider) {
                if (current(run) && !gpsOn()) {
                    reading = null;
                    eligible = null;
                    lastMockNanos = 0L;
                    stopProviders();
                    changed();
                } else if (current(run)) {
                    changed();
                }
            }

            @Override public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };
        int subscriptions = 0;
        for (String provider : new String[] {
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER
        }) {
            try {
                if (manager.isProviderEnabled(provider)) {
                    manager.requestLocationUpdates(provider, 500L, 0f, nativeListener, Looper.getMainLooper());
                    subscriptions++;
                }
            } catch (Exception ignored) {
            }
        }
        providerMode = fusedCallback != null ? "fused + native" : "native";
        // With no subscription the listener is dropped so a later call for the same run can try
        // again.
        if (subscriptions == 0) {
            nativeListener = null;
            changed();
        }
        readNativeCache();
    }

    /**
     * Ends the current run; the generation bump makes pending callbacks, including the delayed
     * native fallback, ignore their results, while stored fixes are kept.
     */
    private void stopProviders() {
        acquiring = false;
        generation++;
        main.removeCallbacks(tick);
        if (nativeListener != null && manager != null) {
            try { manager.removeUpdates(nativeListener); } catch (Exception ignored) {}
        }
        nativeListener = null;
        if (fused != null && fusedCallback != null) {
            try { fused.removeLocationUpdates(fusedCallback); }
            catch (Exception | LinkageError ignored) {}
        }
        fusedCallback = null;
        fused = null;
    }

    /**
     * At most one notification is queued at a time, and it iterates a copy so listeners may attach
     * or detach while being called.
     */
    private void changed() {
        if (notificationQueued) return;
        notificationQueued = true;
        main.post(() -> {
            notificationQueued = false;
            for (Listener listener : new ArrayList<>(owners.values())) {
                listener.onLocationChanged();
            }
        });
    }

    private void registerReceiver() {
        if (registered) return;
        IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        // From API 33 the receiver is registered with the not-exported flag; earlier releases use
        // the plain overload.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(providerReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(providerReceiver, filter);
        }
        registered = true;
    }

    private void unregisterReceiver() {
        if (!registered) return;
        try { context.unregisterReceiver(providerReceiver); }
        catch (Exception ignored) {}
        registered = false;
    }
}
