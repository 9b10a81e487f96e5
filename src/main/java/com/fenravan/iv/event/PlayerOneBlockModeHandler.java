/*
 * Enforces one-block mode on server players, so that a placeable block item is kept only in the
 * selected hand slot. Each player's tick handler filters out the client side, non-server players
 * and all but every tenth tick. It then reads the level's VRRWGameSettings and calls
 * enforceOneBlockMode only when the mode is on. The inventory scan either drops extra block stacks
 * at once or first moves a single block into the main hand. When it drops blocks it shows an
 * action-bar message.
 */
package com.fenravan.iv.event;

import com.fenravan.iv.vrrw.VRRWGameSettings;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ВРРВ ONE_BLOCK_MODE: у игроков только 1 слот для блоков.
 */
@EventBusSubscriber(modid = "intelligentvillagers")
public class PlayerOneBlockModeHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(PlayerOneBlockModeHandler.class);

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        if (player.level().isClientSide) {
            return;
        }
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }
        // Limits the scan to one tick in ten per player, e.g. at tickCount 0, 10, 20; a tick such
        // as 13 returns here.
        if (player.tickCount % 10 != 0) {
            return;
        }

        ServerLevel serverLevel = (ServerLevel) player.level();
        VRRWGameSettings settings = VRRWGameSettings.get(serverLevel);
        if (!settings.isOneBlockMode()) {
            return;
        }

        enforceOneBlockMode(serverPlayer);
    }

    private static void enforceOneBlockMode(ServerPlayer player) {
        Inventory inventory = player.getInventory();

        // Проверяем, есть ли блок в руке
        ItemStack mainHand = player.getMainHandItem();
        // Decides the branch for the first block found in another slot. Once it is true, every
        // later block stack is dropped.
        boolean hasBlockInHand = isPlaceableBlock(mainHand);

        // Ищем другие блоки в инвентаре
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            // The selected slot is the main hand itself, so its stack is never treated as an extra
            // block.
            if (isPlaceableBlock(stack) && i != inventory.selected) {
                if (hasBlockInHand) {
                    // В руке уже есть блок, дропаем лишний
                    player.drop(stack.copy(), false);
                    // The drop uses a copy, so the slot is emptied explicitly afterwards.
                    inventory.setItem(i, ItemStack.EMPTY);
                    player.displayClientMessage(
                        Component.translatable("vrrw.one_block_mode.blocks_not_in_inventory"),
                        true
                    );
                } else if (i != inventory.selected) {
                    // Переносим в руку
                    ItemStack singleBlock = stack.copyWithCount(1);
                    // mainHand still refers to the stack held before this swap. Example: a sword
                    // in hand and 16 stone in slot 5 give 1 stone in hand, 15 stone dropped, slot
                    // 5 cleared, and then the sword placed in slot 5.
                    player.setItemInHand(InteractionHand.MAIN_HAND, singleBlock);
                    stack.shrink(1);
                    if (stack.isEmpty()) {
                        inventory.setItem(i, ItemStack.EMPTY);
                    }
                    // Any block stacks in later slots now take the drop branch.
                    hasBlockInHand = true;
                    // Если остались блоки, дропаем
                    if (!stack.isEmpty()) {
                        player.drop(stack.copy(), false);
                        inventory.setItem(i, ItemStack.EMPTY);
                        player.displayClientMessage(
                            Component.translatable("vrrw.one_block_mode.blocks_not_in_inventory"),
                            true
                        );
                    }
                    // Прежний предмет из руки кладём в освободившийся слот
                    if (!mainHand.isEmpty()) {
                        // Puts the previously held item into the freed slot, so it is not lost
                        // when the single block replaces it.
                        inventory.setItem(i, mainHand);
                    }
                }
            }
        }
    }

    private static boolean isPlaceableBlock(ItemStack stack) {
        // Any non-empty stack whose item is a BlockItem counts, whatever its size.
        return !stack.isEmpty() && stack.getItem() instanceof BlockItem;
    }
}
