/*
 * Runs one background poller per session that first publishes the player's RSA public key to the
 * own profile, then every three seconds asks the messages table for rows addressed to the player
 * with an id above the last one seen. Each row's body is base64-decoded and decrypted with the
 * in-memory private key, and the text is handed to the game thread to show in chat. start and stop
 * are synchronized and guard the single poller.
 */
package org.braretec.tunnelyrefab.messaging;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;

/**
 * Publishes the player's public key on the profile, then polls for messages sent to the player
 * and shows them in the game chat when message notifications are enabled.
 */
public class MessageManager {
    private static final MessageManager INSTANCE = new MessageManager();
    /**
     * OAEP with SHA-256; senders must encrypt with the same transform, and with a 2048-bit key
     * each body is one block of at most 190 bytes of plaintext.
     */
    private static final String CIPHER = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";

    private ScheduledExecutorService poller;
    /**
     * Cleared on each start, so the key is published again on the first poll of a new session.
     */
    private boolean keyPublished;
    /**
     * Starts at 0, so the first poll fetches every stored message for the player; it is not saved,
     * so each game start fetches them all again.
     */
    private long lastMessageId;

    public static MessageManager getInstance() {
        return INSTANCE;
    }

    public synchronized void start() {
        // A second start while running does nothing.
        if (poller != null) {
            return;
        }
        keyPublished = false;
        // Daemon thread, so the poller does not keep the JVM alive on exit.
        poller = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "Tunnely-Messages");
            thread.setDaemon(true);
            return thread;
        });
        // Fixed delay: each poll starts three seconds after the previous one ends, so slow
        // requests never overlap.
        poller.scheduleWithFixedDelay(this::poll, 0, 3, TimeUnit.SECONDS);
    }

    public synchronized void stop() {
        if (poller != null) {
            // shutdownNow interrupts a poll in progress; an interrupted HTTP call throws, and poll
            // catches and prints it.
            poller.shutdownNow();
            poller = null;
        }
    }

    private void poll() {
        try {
            SupabaseClient client = new SupabaseClient();
            // If publishing fails the flag stays false and the next poll tries again before
            // reading any messages.
            if (!keyPublished) {
                JsonObject changes = new JsonObject();
                changes.addProperty("public_key", Base64.getEncoder().encodeToString(
                    EncryptionKeyManager.getKeyPair().getPublic().getEncoded()));
                client.updateOwnProfile(changes);
                keyPublished = true;
            }
            for (JsonElement row : client.select("messages",
                    "recipient_id", "eq." + client.getUserId(), "id", "gt." + lastMessageId)) {
                JsonObject message = row.getAsJsonObject();
                // Advances before decrypting, so a row that fails to decrypt is not asked for
                // again; the exception still ends this round.
                lastMessageId = Math.max(lastMessageId, message.get("id").getAsLong());
                Cipher cipher = Cipher.getInstance(CIPHER);
                cipher.init(Cipher.DECRYPT_MODE, EncryptionKeyManager.getKeyPair().getPrivate());
                String text = new String(cipher.doFinal(Base64.getDecoder().decode(message.get("body").getAsString())),
                    StandardCharsets.UTF_8);
                // Messages are read and skipped past even when notifications are off, so they do
                // not appear later when turned back on.
                if (TunnelConfig.getInstance().isMessageNotificationsEnabled()) {
                    String sender = message.has("sender_name") ? message.get("sender_name").getAsString() : "?";
                    Minecraft minecraft = Minecraft.m_91087_();
                    // Chat is touched only on the game thread, through execute.
                    minecraft.execute(() -> minecraft.f_91065_.m_93076_()
                        .m_93785_(Component.m_237113_("§b[" + sender + "]§f " + text)));
                }
            }
        } catch (Exception e) {
            // Every failure, whether network, JSON or decryption, ends this round only; catching
            // it keeps the schedule running.
            System.err.println("[Tunnely] Message poll failed: " + e.getMessage());
        }
    }
}
