package org.braretec.tunnelyrefab;

import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;

import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.messaging.MessageManager;
import org.braretec.tunnelyrefab.presence.PresenceManager;
import org.braretec.tunnelyrefab.ui.screens.TunnelyMainScreen;

@Mod("tunnelyrefab")
public class TunnelyRefab {
    public TunnelyRefab() {
        // The mod's screens open from its config screen entry.
        ModLoadingContext.get().registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class,
            () -> new ConfigScreenHandler.ConfigScreenFactory((minecraft, parent) -> new TunnelyMainScreen(parent)));

        // A logged-in player is shown as online and receives messages.
        if (!TunnelConfig.getInstance().getUserJwtToken().isEmpty()) {
            PresenceManager.getInstance().start();
            MessageManager.getInstance().start();
        }
    }
}
