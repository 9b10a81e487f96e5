/*
 * Carries a PIN typed at a pin reader from client to server and acts on it there. On the main
 * server thread, the handler first checks that the player is within reach of a loaded pin reader.
 * It also checks that the reader still resolves to the named vault door. It then asks the reader's
 * block entity about lockout and whether the PIN matches. A match unlocks whichever of the two
 * vault door types stands at the door position, and a miss reports remaining attempts or a
 * lockout, each with a note block sound.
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
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Both positions and the PIN come from the client, so the handler checks each against the server's
 * world before acting.
 */
public record EnterPinC2S(BlockPos pinReaderPos, BlockPos vaultDoorPos, String enteredPin) implements CustomPacketPayload {

    /**
     * Channel id under which this payload is registered; client and server must use the same one.
     */
    public static final CustomPacketPayload.Type<EnterPinC2S> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "enter_pin"));

    /**
     * Fields are written and read in the order reader position, door position, PIN, matching the
     * constructor's parameter order; the PIN decodes only up to 512 characters.
     */
    public static final StreamCodec<ByteBuf, EnterPinC2S> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, EnterPinC2S::pinReaderPos,
            BlockPos.STREAM_CODEC, EnterPinC2S::vaultDoorPos,
            ByteBufCodecs.stringUtf8(512), EnterPinC2S::enteredPin,
            EnterPinC2S::new
    );

    @Override
    public Type<EnterPinC2S> type() { return TYPE; }

    public static void handle(EnterPinC2S msg, IPayloadContext context) {
        // The body is deferred to the server's main thread, where block entities are read and
        // blocks changed, instead of running on the network thread that calls handle.
        context.enqueueWork(() -> {
            // Only server-side players are handled; any other context drops the packet silently.
            if (!(context.player() instanceof ServerPlayer player)) return;

            ServerLevel level = player.serverLevel();
            // 64.0 is a squared distance, so the reader's centre must be within 8 blocks: 6 blocks
            // away gives 36 and passes, 9 gives 81 and is dropped; positions in unloaded chunks
            // are rejected before any lookup.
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

            // Check if locked out
            if (pinReader.isLockedOut()) {
                // Integer division truncates, so 4500 ms left is shown as 4 seconds.
                long remainingSeconds = pinReader.getLockoutRemainingMs() / 1000;
                player.sendSystemMessage(
                        Component.translatable("message.intelligentvillagers.vault.too_many_attempts", remainingSeconds)
                                .withStyle(ChatFormatting.RED)
                );
                level.playSound(null, msg.pinReaderPos(), SoundEvents.NOTE_BLOCK_BASS.value(), SoundSource.BLOCKS, 1.0f, 0.5f);
                return;
            }

            // Check PIN
            if (pinReader.checkPin(msg.enteredPin())) {
                // Correct PIN
                player.sendSystemMessage(
                        Component.translatable("message.intelligentvillagers.vault.access_granted")
                                .withStyle(ChatFormatting.GREEN)
                );
                level.playSound(null, msg.pinReaderPos(), SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.BLOCKS, 1.0f, 1.5f);

                // Unlock the vault door
                var vaultState = level.getBlockState(msg.vaultDoorPos());
                // Only these two door types are unlocked; any other block at the door position is
                // left as is, though access was already announced.
                if (vaultState.getBlock() instanceof VaultDoorBlock vaultDoor) {
                    vaultDoor.unlock(level, msg.vaultDoorPos());
                } else if (vaultState.getBlock() instanceof HexVaultDoorBlock hexVaultDoor) {
                    hexVaultDoor.unlock(level, msg.vaultDoorPos());
                }
            } else {
                // Wrong PIN
                int remainingAttempts = 3 - pinReader.getFailedAttempts();

                // Lockout is asked again after checkPin, so if this attempt locked the reader out,
                // the lockout message replaces the attempts count.
                if (pinReader.isLockedOut()) {
                    player.sendSystemMessage(
                            Component.translatable("message.intelligentvillagers.vault.access_denied_lockout")
                                    .withStyle(ChatFormatting.RED)
                    );
                } else {
                    player.sendSystemMessage(
                            Component.translatable("message.intelligentvillagers.vault.wrong_pin", remainingAttempts)
                                    .withStyle(ChatFormatting.RED)
                    );
                }
                // Pitch 0.8 sets a wrong PIN apart from the lower 0.5 bass played while locked
                // out.
                level.playSound(null, msg.pinReaderPos(), SoundEvents.NOTE_BLOCK_BASS.value(), SoundSource.BLOCKS, 1.0f, 0.8f);
            }
        });
    }
}
