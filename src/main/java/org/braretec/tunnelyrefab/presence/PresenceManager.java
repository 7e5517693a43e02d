/*
 * Keeps one daemon thread that writes the current time to the own profile's last_seen at once and
 * then every 30 seconds until stop shuts it down. start and stop are synchronized and return early
 * when already in that state, so repeated calls make no second heartbeat.
 */
package org.braretec.tunnelyrefab.presence;

import java.time.Instant;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonObject;

import org.braretec.tunnelyrefab.auth.SupabaseClient;

/**
 * Heartbeat that stamps last_seen on the player's profile every 30 seconds.
 */
public class PresenceManager {
    private static final PresenceManager INSTANCE = new PresenceManager();

    private ScheduledExecutorService heartbeat;

    public static PresenceManager getInstance() {
        return INSTANCE;
    }

    public synchronized void start() {
        if (heartbeat != null) {
            return;
        }
        heartbeat = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "Tunnely-Presence");
            thread.setDaemon(true);
            return thread;
        });
        // Fixed rate: if an update runs past 30 seconds, the next one starts as soon as it ends,
        // never in parallel.
        heartbeat.scheduleAtFixedRate(() -> {
            try {
                JsonObject changes = new JsonObject();
                // Instant.toString gives ISO-8601 in UTC with a trailing Z.
                changes.addProperty("last_seen", Instant.now().toString());
                new SupabaseClient().updateOwnProfile(changes);
            } catch (Exception e) {
                System.err.println("[Tunnely] Presence update failed: " + e.getMessage());
            }
        }, 0, 30, TimeUnit.SECONDS);
    }

    public synchronized void stop() {
        if (heartbeat != null) {
            heartbeat.shutdownNow();
            heartbeat = null;
        }
    }
}
