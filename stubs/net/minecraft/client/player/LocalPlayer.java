// Stand-in for Minecraft's LocalPlayer: only what this mod calls; the game itself is not served here.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(ClientLevel clientLevel, GameProfile gameProfile) {
        super(clientLevel, gameProfile);
    }

    /** Closes the menu here and on the integrated server's player, as the close packet does. */
    @Override
    public void closeContainer() {
        var server = Minecraft.getInstance().getSingleplayerServer();
        var player = server == null ? null : server.getPlayerList().getPlayer(getUUID());
        if (player != null) player.closeContainer();
        containerMenu = inventoryMenu;
    }

    @Override
    public void sendSystemMessage(Component message) { Minecraft.getInstance().gui.getChat().addMessage(message); }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        if (actionBar) Minecraft.getInstance().gui.setOverlayMessage(message, false);
        else sendSystemMessage(message);
    }
}
