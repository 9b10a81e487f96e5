/*
 * Toggles an electrical cable at a terminal position when a player clicks it, and does so only on
 * the server. If a cable is already there, it is removed and handed back to the player. If the gap
 * is replaceable, a cable from the held stack fills it, and creative players need no cable. Each
 * successful change plays a copper sound, shows an action-bar message and calls
 * ElectricalGrid.invalidate for the level. The input flag only picks which translated terminal
 * label goes into those messages.
 */
package com.fenravan.iv.world.energy;

import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.world.level.block.ElectricalCableBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

public final class TerminalInteraction {

    private TerminalInteraction() {}

    /**
     *
     * @return true wenn das Verhalten etwas gemacht hat (Kabel steckte -> entfernt,
     *         bzw. freie Luecke -> besetzt); false wenn der Klick ohne Wirkung blieb.
     */
    public static boolean handle(Level level, BlockPos terminal, Player player, InteractionHand hand, boolean input) {
        // A null level or the client side returns false before anything is read or changed.
        if (level == null || level.isClientSide) return false;
        String kindKey = input ? "message.intelligentvillagers.terminal.input"
                : "message.intelligentvillagers.terminal.output";

        // Fall A: Kabel bereits vorhanden -> entfernen
        if (level.getBlockState(terminal).getBlock() instanceof ElectricalCableBlock) {
            // Flag 3 updates neighbours and sends the change to clients.
            level.setBlock(terminal, Blocks.AIR.defaultBlockState(), 3);
            if (!player.isCreative()) {
                ItemStack cable = new ItemStack((ItemLike) ModItems.ELECTRICAL_CABLE.get());
                // If the inventory cannot take the refunded cable, it is dropped at the player so
                // it is not lost.
                if (!player.addItem(cable)) {
                    player.drop(cable, false);
                }
            }
            level.playSound(null, terminal, SoundEvents.COPPER_BREAK,
                    SoundSource.BLOCKS, 0.7f, 1.2f);
            player.displayClientMessage(
                    Component.translatable("message.intelligentvillagers.terminal.unplugged",
                            Component.translatable(kindKey)), true);
            // The grid is invalidated only after setBlock, so it runs against the new block state.
            ElectricalGrid.invalidate(level);
            return true;
        }

        // Fall B: Luecke mit Kabel fuellen (nur wenn die Position ersetzbar ist)
        if (!level.getBlockState(terminal).canBeReplaced()) {
            player.displayClientMessage(
                    Component.translatable("message.intelligentvillagers.terminal.blocked",
                            Component.translatable(kindKey)), true);
            return false;
        }

        ItemStack held = player.getItemInHand(hand);
        boolean isCable = held.is((Item) ModItems.ELECTRICAL_CABLE.get());
        // Survival players need a cable in the clicked hand, while creative players may click with
        // any item.
        if (!isCable && !player.isCreative()) {
            player.displayClientMessage(
                    Component.translatable("message.intelligentvillagers.terminal.need_cable",
                            Component.translatable(kindKey)), true);
            return false;
        }

        level.setBlock(terminal, ModBlocks.ELECTRICAL_CABLE.get().defaultBlockState(), 3);
        // The held stack loses one cable only if it really is a cable and the player is not in
        // creative.
        if (isCable && !player.isCreative()) {
            held.shrink(1);
        }
        level.playSound(null, terminal, SoundEvents.COPPER_PLACE,
                SoundSource.BLOCKS, 0.8f, 1.0f);
        player.displayClientMessage(
                Component.translatable("message.intelligentvillagers.terminal.plugged",
                        Component.translatable(kindKey)), true);
        ElectricalGrid.invalidate(level);
        return true;
    }
}
