/*
 * Moves one music disc from a chosen slot of the player's inventory into an empty radio block
 * entity. It then updates the radio block's state to show a disc playing with the lid closed. The
 * handler runs on the server thread and returns silently at the first failed check: sender type,
 * loaded position, distance, block entity type, radio already holding a disc, slot bounds, and
 * whether the stack is a playable disc. Only after every check passes does it change the
 * inventory, then the block entity, then the block state, and finally play a closing sound.
 */
package com.fenravan.iv.net.c2s.music;

import com.fenravan.iv.world.level.block.RadioBlock;
import com.fenravan.iv.world.level.block.entity.RadioBlockEntity;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C2S: player wants to insert a music disc from their inventory slot into the radio.
 *
 * Takes a source inventory slot index and moves one disc from the
 * player's inventory into the radio.
 */
public record RadioInsertDiscC2S(BlockPos pos, int discSlotIndex) implements CustomPacketPayload {

    public static final Type<RadioInsertDiscC2S> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "radio_insert_disc_c2s")
    );

    public static final StreamCodec<ByteBuf, RadioInsertDiscC2S> STREAM_CODEC = StreamCodec.composite(
        BlockPos.STREAM_CODEC,      RadioInsertDiscC2S::pos,
        ByteBufCodecs.VAR_INT,      RadioInsertDiscC2S::discSlotIndex,
        RadioInsertDiscC2S::new
    );

    @Override
    public Type<RadioInsertDiscC2S> type() { return TYPE; }

    public static void handle(final RadioInsertDiscC2S msg, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player sender = ctx.player();
            if (!(sender instanceof ServerPlayer player)) return;

            ServerLevel level = player.serverLevel();
            BlockPos pos = msg.pos();

            if (!level.isLoaded(pos)) return;
            // The squared distance to the block centre is compared with 64, allowing up to 8
            // blocks. For example, a player exactly 8 blocks above the centre gives 64 and passes.
            if (player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 64) return;

            BlockEntity be = level.getBlockEntity(pos);
            if (!(be instanceof RadioBlockEntity radio)) return;

            if (radio.hasDisc()) return;

            int slot = msg.discSlotIndex();
            // The client-supplied index is bounded by the inventory size, so getItem is never
            // asked for a negative or past-the-end slot.
            if (slot < 0 || slot >= player.getInventory().getContainerSize()) return;

            ItemStack inSlot = player.getInventory().getItem(slot);
            if (inSlot.isEmpty()) return;
            // Only stacks that carry the jukebox-playable data component count as discs.
            if (!inSlot.has(DataComponents.JUKEBOX_PLAYABLE)) return;

            // Pull a single disc out of the player's stack and insert it into the radio.
            ItemStack discCopy = inSlot.split(1);
            radio.insertDisc(discCopy);

            // Set HAS_DISC, PLAYING, and OPEN=false in one update.
            BlockState state = level.getBlockState(pos);
            // Flag 3 combines neighbour notification with sending the change to clients.
            level.setBlock(pos,
                state.setValue(RadioBlock.HAS_DISC, true)
                     .setValue(RadioBlock.PLAYING, true)
                     .setValue(RadioBlock.OPEN, false),
                3
            );

            // Closing sound as the disc is inserted
            level.playSound(null, pos, SoundEvents.WOODEN_TRAPDOOR_CLOSE, SoundSource.BLOCKS, 0.5F, 1.0F);
        });
    }
}
