// Stand-in for Minecraft's ServerPlayer: only what this mod calls; the game itself is not served here.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

/**
 * The player is tied to the one client in the same process: messages and menus reach it only when
 * that client's player has the same UUID, and nothing goes over a connection. playNotifySound and
 * resetLastActionTime do nothing.
 */
public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    public ServerGamePacketListenerImpl connection;
    private final ClientInformation clientInformation;
    private final PlayerAdvancements advancements = new PlayerAdvancements();
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation clientInformation) {
        super(level, level.getSharedSpawnPos(), level.getSharedSpawnAngle(), profile);
        this.server = server;
        this.clientInformation = clientInformation;
        this.gameMode = new ServerPlayerGameMode(this);
        new ServerGamePacketListenerImpl(this);
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    /** Set when the player leaves the game. */
    public void disconnect() { disconnected = true; }
    public boolean hasDisconnected() { return disconnected; }

    @Override
    public MinecraftServer getServer() { return server; }

    public ClientInformation clientInformation() { return clientInformation; }

    public boolean setGameMode(GameType type) { return gameMode.changeGameModeForPlayer(type); }

    @Override
    public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }

    @Override
    public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        if (level != level()) {
            setLevel(level);
            level.addFreshEntity(this);
        }
        moveTo(x, y, z, yRot, xRot);
    }

    public void resetLastActionTime() {}

    /** Reaches the client that plays this player (the one client of the integrated server). */
    public void sendSystemMessage(Component message, boolean overlay) {
        net.minecraft.client.player.LocalPlayer client = net.minecraft.client.Minecraft.getInstance().player;
        if (client != null && client.getUUID().equals(getUUID())) client.displayClientMessage(message, overlay);
    }

    @Override
    public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) { sendSystemMessage(message, actionBar); }

    /**
     * A non-operator is refused even level 0, which every player holds in the game, and an
     * operator passes any level up to 4.
     */
    @Override
    public boolean hasPermissions(int level) { return server.getPlayerList().isOp(getGameProfile()) && level <= 4; }

    /** A menu opened here opens on this player's client with its screen, its menu made from the extra data. */
    @Override
    public java.util.OptionalInt openMenu(net.minecraft.world.MenuProvider provider,
            java.util.function.Consumer<net.minecraft.network.RegistryFriendlyByteBuf> extraData) {
        java.util.OptionalInt id = super.openMenu(provider, extraData);
        net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
        if (id.isPresent() && client.player != null && client.player.getUUID().equals(getUUID())) {
            var buf = new net.minecraft.network.RegistryFriendlyByteBuf(io.netty.buffer.Unpooled.buffer(), server.registryAccess());
            if (extraData != null) extraData.accept(buf);
            net.minecraft.client.gui.screens.MenuScreens.create(containerMenu.getType(), client, id.getAsInt(), provider.getDisplayName(), buf);
        }
        return id;
    }

    public PlayerAdvancements getAdvancements() { return advancements; }

    public String getLanguage() { return clientInformation.language(); }

    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {}
}
