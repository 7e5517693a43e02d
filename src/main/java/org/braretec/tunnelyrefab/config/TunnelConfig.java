/*
 * Holds the mod's settings in one lazily made singleton that Gson reads from, and writes back to,
 * a JSON file at a path relative to the working directory. getInstance loads once; later changes
 * go through the setters and reach disk only when save() is called, which writes every field of
 * the instance. Read and write errors are printed and swallowed, so the game carries on with
 * defaults or with unsaved values.
 */
package org.braretec.tunnelyrefab.config;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The mod's settings, kept in config/tunnelyrefab.json under the game folder.
 */
public class TunnelConfig {
    /**
     * Relative, so it resolves against the process's working directory.
     */
    private static final Path CONFIG_FILE = Paths.get("config", "tunnelyrefab.json");
    /**
     * Pretty printing writes one field per line; Gson writes every non-transient field, the token
     * included.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Set and read only inside the synchronized getInstance.
     */
    private static TunnelConfig instance;

    private boolean enableTunneling = true;
    private boolean debugMode = false;
    private boolean messageNotificationsEnabled = true;
    /**
     * Empty means logged out: the mod's startup and the main screen both check isEmpty() on it.
     */
    private String userJwtToken = "";
    /**
     * Bytes per second; 0 means unlimited.
     */
    private long downloadBandwidthLimit = 0;
    // Placeholder address: a run points it at the backend it uses.
    private String supabaseUrl = "https://backend.example";
    /**
     * Has no setter, so only the file can set it.
     */
    private String supabaseAnonKey = "";

    /**
     * Loads the file on first use. A missing file gives the defaults, and keys missing from the
     * file keep theirs.
     */
    public static synchronized TunnelConfig getInstance() {
        if (instance == null) {
            instance = new TunnelConfig();
            if (Files.exists(CONFIG_FILE)) {
                try (Reader reader = Files.newBufferedReader(CONFIG_FILE)) {
                    // fromJson returns null for an empty file, which the check below turns into
                    // the defaults.
                    TunnelConfig loaded = GSON.fromJson(reader, TunnelConfig.class);
                    if (loaded != null) {
                        instance = loaded;
                    }
                } catch (IOException e) {
                    // On a read error the defaults made above remain the instance, and later calls
                    // do not retry the load.
                    System.err.println("[Tunnely] Error loading config: " + e.getMessage());
                }
            }
        }
        return instance;
    }

    public synchronized void save() {
        try {
            // Creates the config folder on the first save.
            Files.createDirectories(CONFIG_FILE.getParent());
            try (Writer writer = Files.newBufferedWriter(CONFIG_FILE)) {
                // Serializes this object's fields and replaces the whole file, since the writer
                // truncates it.
                GSON.toJson(this, writer);
            }
        } catch (IOException e) {
            System.err.println("[Tunnely] Error saving config: " + e.getMessage());
        }
    }

    public boolean isEnableTunneling() {
        return enableTunneling;
    }

    public void setEnableTunneling(boolean enableTunneling) {
        this.enableTunneling = enableTunneling;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public boolean isMessageNotificationsEnabled() {
        return messageNotificationsEnabled;
    }

    public void setMessageNotificationsEnabled(boolean messageNotificationsEnabled) {
        this.messageNotificationsEnabled = messageNotificationsEnabled;
    }

    public String getUserJwtToken() {
        return userJwtToken;
    }

    public void setUserJwtToken(String userJwtToken) {
        this.userJwtToken = userJwtToken;
    }

    public long getDownloadBandwidthLimit() {
        return downloadBandwidthLimit;
    }

    public void setDownloadBandwidthLimit(long downloadBandwidthLimit) {
        this.downloadBandwidthLimit = downloadBandwidthLimit;
    }

    public String getSupabaseUrl() {
        return supabaseUrl;
    }

    public String getSupabaseAnonKey() {
        return supabaseAnonKey;
    }
}
