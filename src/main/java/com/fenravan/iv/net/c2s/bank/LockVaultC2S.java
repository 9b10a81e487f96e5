/*
 * Asks the server to re-lock a vault through its pin reader. The handler runs the same reach,
 * loaded and door-match checks as PIN entry. It then locks the reader's block entity and locks the
 * door block if it is one of the two vault door types. Finally it tells the player in yellow. No
 * PIN is sent or checked.
 */
package com.fenravan.iv.net.c2s.bank;

import com.fenravan.iv.world.level.block.HexVaultDoorBlock;
import com.fenravan.iv.world.level.block.PinReaderBlock;
import com.fenravan.iv.world.level.block.VaultDoorBlock;
import com.fenravan.iv.world.level.block.entity.PinReaderBlockEntity;

import io.netty.buffer.ByteBuf;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Only block positions travel; the server resolves both against its own world.
 */
public record LockVaultC2S(BlockPos pinReaderPos, BlockPos vaultDoorPos) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<LockVaultC2S> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "lock_vault"));

    /**
     * Written and read as reader position then door position, the constructor's parameter order.
     */
    public static final StreamCodec<ByteBuf, LockVaultC2S> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, LockVaultC2S::pinReaderPos,
            BlockPos.STREAM_CODEC, LockVaultC2S::vaultDoorPos,
            LockVaultC2S::new
    );

    @Override public Type<LockVaultC2S> type() { return TYPE; }

    public static void handle(LockVaultC2S msg, IPayloadContext context) {
        // Deferred to the main server thread so block entities and blocks are touched there, not
        // on the network thread.
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;

            ServerLevel level = player.serverLevel();
            // Squared distance 64.0 means within 8 blocks of the reader's centre; unloaded
            // positions are rejected before any lookup.
            if (player.distanceToSqr(Vec3.atCenterOf(msg.pinReaderPos())) > 64.0 || !level.isLoaded(msg.pinReaderPos())) return;

            BlockEntity be = level.getBlockEntity(msg.pinReaderPos());
            if (!(be instanceof PinReaderBlockEntity pinReader)) {
                player.sendSystemMessage(
                        Component.translatable("message.intelligentvillagers.vault.pin_not_found")
                                .withStyle(ChatFormatting.RED)
                );
                return;
            }
            // The reader serves only the vault door its screen was opened for.
            if (!msg.vaultDoorPos().equals(PinReaderBlock.findVaultDoor(level, msg.pinReaderPos()))) return;

            // The reader is locked before, and regardless of, what block stands at the door
            // position.
            pinReader.lock();

            // Lock the vault door
            var vaultState = level.getBlockState(msg.vaultDoorPos());
            // Any block other than the two vault door types is left unchanged.
            if (vaultState.getBlock() instanceof VaultDoorBlock vaultDoor) {
                vaultDoor.lock(level, msg.vaultDoorPos());
            } else if (vaultState.getBlock() instanceof HexVaultDoorBlock hexVaultDoor) {
                hexVaultDoor.lock(level, msg.vaultDoorPos());
            }

            // Sent whenever the checks above pass, even if the door position held neither door
            // type.
            player.sendSystemMessage(
                    Component.translatable("message.intelligentvillagers.vault.locked")
                            .withStyle(ChatFormatting.YELLOW)
            );
        });
    }
}
