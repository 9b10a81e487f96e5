// Stand-in for Minecraft's ServerGamePacketListenerImpl (a custom payload sent reaches the player's client; other packets go nowhere): only what this mod calls; the game itself is not served here.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl implements ServerGamePacketListener {
    public ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
        player.connection = this;
    }

    public void send(Packet<?> packet) {
        if (packet instanceof net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket custom) {
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player, custom.payload());
        }
    }

    /**
     * Moves the player at once in this stub; the game waits for the client to confirm.
     */
    public void teleport(double x, double y, double z, float yRot, float xRot) { player.moveTo(x, y, z, yRot, xRot); }

    public void ackBlockChangesUpTo(int sequence) {}

    public void handleUseItemOn(ServerboundUseItemOnPacket packet) {}

    public void handlePlayerAction(ServerboundPlayerActionPacket packet) {}

    public void handleMovePlayer(ServerboundMovePlayerPacket packet) {}
}
