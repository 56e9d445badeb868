/*
 * Watches the system default network and runs the reconnect action once, 800 ms after the network
 * becomes validated for internet following a period offline. start registers a default-network
 * callback, and stop unregisters it. Callback events arrive off the main thread and are posted to
 * a main-looper Handler, so current, online and generation are only read and written there. The
 * generation counter goes up on every start and stop, so work posted for an earlier registration
 * drops itself.
 */
package tech.evralia.timekeeping.pilot;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

final class NetworkReconnect {
    private final Context app;
    private final Runnable reconnect;
    private final ConnectivityManager manager;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable deliver;
    private ConnectivityManager.NetworkCallback callback;
    private Network current;
    private boolean online;
    /**
     * Captured by each registration as startGeneration; posted lambdas whose captured value no
     * longer matches do nothing.
     */
    private int generation;

    NetworkReconnect(Context context, Runnable onReconnect) {
        app = context.getApplicationContext();
        reconnect = onReconnect;
        manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // One shared instance, so removeCallbacks(deliver) can cancel a pending reconnect; it
        // rechecks registration and online status at run time.
        deliver = () -> {
            if (callback != null && online) reconnect.run();
        };
    }

    void start() {
        // Repeated start while registered is a no-op; without a ConnectivityManager, nothing is
        // watched.
        if (callback != null || manager == null) return;
        final int startGeneration = ++generation;
        // Seeding online from the current state means starting while already online fires nothing;
        // only an offline-to-validated change schedules a reconnect.
        online = FaceChallengeClient.hasNetwork(app);
        current = manager.getActiveNetwork();
        callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                // Validated needs both INTERNET and VALIDATED capabilities.
                final boolean validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                main.post(() -> {
                    if (startGeneration != generation || callback == null) return;
                    current = network;
                    final boolean becameOnline = validated && !online;
                    online = validated;
                    if (!validated) main.removeCallbacks(deliver);
                    if (becameOnline) {
                        // Reconnect shortly after the network comes back.
                        main.removeCallbacks(deliver);
                        main.postDelayed(deliver, 800L);
                    }
                });
            }

            @Override
            public void onLost(Network network) {
                main.post(() -> {
                    // Losing a network other than the tracked one is ignored, so it cannot mark
                    // the device offline.
                    if (startGeneration != generation || !network.equals(current)) return;
                    online = false;
                    current = null;
                    main.removeCallbacks(deliver);
                });
            }
        };
        try {
            manager.registerDefaultNetworkCallback(callback);
        } catch (Exception ignored) {
            // Clearing the field lets a later start try to register again.
            callback = null;
        }
    }

    void stop() {
        generation++;
        // Clears the pending delivery and any queued callback work on this private handler.
        main.removeCallbacksAndMessages(null);
        final ConnectivityManager.NetworkCallback old = callback;
        callback = null;
        current = null;
        online = false;
        if (old != null) {
            try {
                manager.unregisterNetworkCallback(old);
            } catch (Exception ignored) {
                // The callback may already be unregistered.
            }
        }
    }
}
