package com.fenravan.iv.setup;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Opens block menus on the server when a player right-clicks a block.
 * The menu comes from the block state or, failing that, the block entity;
 * the block position is written into the menu's extra data for the client.
 */
public final class BlockUiOpener {

    private BlockUiOpener() {}

    /** Server-side: opens the block's menu and cancels the event so the click is consumed. */
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock e) {
        if (e.getSide().isClient()) {
            return;
        }
        if (!(e.getEntity() instanceof ServerPlayer serverPlayer)) {
            return;
        }
        Level level = serverPlayer.level();
        BlockPos pos = e.getPos();
        BlockState st = level.getBlockState(pos);
        // Always true, so the early return below never fires.
        boolean handled = true;
        if (!handled) return;
        // The block state's provider wins; the block entity is used only when the state supplies
        // none.
        MenuProvider mp = st.getMenuProvider(level, pos);
        if (mp == null) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof MenuProvider tmp) {
                mp = tmp;
            }
        }
        if (mp != null) {
            MenuProvider finalMp = mp;
            BlockPos finalPos = pos;
            // The block position goes into the menu's extra data so the client can locate the
            // block.
            serverPlayer.openMenu(
                    new SimpleMenuProvider(
                            (id, inv, player) -> finalMp.createMenu(id, inv, player),
                            mp.getDisplayName()),
                    (Consumer<RegistryFriendlyByteBuf>) buf -> buf.writeBlockPos(finalPos));
            // Cancelling with CONSUME stops normal block and item use for this click once a menu
            // opens.
            e.setCanceled(true);
            e.setCancellationResult(InteractionResult.CONSUME);
        }
    }
}
