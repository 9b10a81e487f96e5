// Stand-in for Minecraft's PlayerList: only what this mod calls; the game itself is not served here.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final java.util.Set<UUID> ops = new java.util.HashSet<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }

    public List<ServerPlayer> getPlayers() { return players; }

    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer p : players) if (p.getUUID().equals(uuid)) return p;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /**
     * The overlay flag is ignored here; Minecraft shows overlay messages above the hotbar.
     */
    public void broadcastSystemMessage(Component message, boolean overlay) {
        for (ServerPlayer p : players) p.sendSystemMessage(message);
    }

    public void op(com.mojang.authlib.GameProfile profile) { ops.add(profile.getId()); }

    public boolean isOp(com.mojang.authlib.GameProfile profile) { return ops.contains(profile.getId()); }

    /**
     * Both distances are fixed here; Minecraft returns the server's configured values.
     */
    public int getViewDistance() { return 10; }

    public int getSimulationDistance() { return 10; }
}
