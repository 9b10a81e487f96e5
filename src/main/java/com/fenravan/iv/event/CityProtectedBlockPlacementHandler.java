/*
 * Lets a player place or break certain city and economy blocks only in a chunk that ChunkOwnership
 * records as owned by that player. Both handlers ignore the client side, actors that are not
 * server players, and blocks outside the fixed list in requiresOwnedChunk. In every other case
 * they cancel the event unless the chunk owner is the acting player. The chunk's owner status
 * decides which red action-bar message is shown. Unowned chunks are refused as well as chunks
 * owned by someone else.
 */
package com.fenravan.iv.event;

import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.registry.ModBlocks;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;

@EventBusSubscriber(modid = "intelligentvillagers")
public final class CityProtectedBlockPlacementHandler {

    /**
     * Holds only static event handlers, so it is never instantiated.
     */
    private CityProtectedBlockPlacementHandler() {
    }

    /**
     * Highest priority makes the cancellation happen before lower-priority listeners handle the
     * placement.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onProtectedBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.getLevel().isClientSide()) return;
        // Placements by non-player entities are not checked and go through.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        BlockState state = event.getPlacedBlock();
        if (!requiresOwnedChunk(state.getBlock())) return;

        // Ownership is looked up for the chunk containing the block; null means no one has bought
        // it.
        UUID owner = ChunkOwnership.getChunkOwner(new ChunkPos(event.getPos()));
        // equals against a null owner is false, so an unowned chunk falls through to cancellation
        // just as another player's chunk does.
        if (player.getUUID().equals(owner)) return;

        event.setCanceled(true);
        // The true flag shows the text on the action bar. The wording depends on the case: an
        // unowned chunk gets a message that the block must stand in a bought chunk, and another
        // player's chunk gets one that the chunk belongs to someone else.
        player.displayClientMessage(owner == null
                ? Component.literal("[IV] Dieser Stadt-/Economy-Block muss in einem gekauften Chunk stehen.").withStyle(ChatFormatting.RED)
                : Component.literal("[IV] Dieser Chunk gehört einem anderen Spieler.").withStyle(ChatFormatting.RED), true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onProtectedBlockBreak(BlockEvent.BreakEvent event) {
        if (event.getLevel().isClientSide()) return;
        // Break events expose the acting player directly, and only server players are checked.
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;

        BlockState state = event.getState();
        if (!requiresOwnedChunk(state.getBlock())) return;

        UUID owner = ChunkOwnership.getChunkOwner(new ChunkPos(event.getPos()));
        // The same owner-only rule applies to breaking, so even blocks in an unowned chunk cannot
        // be broken by anyone.
        if (player.getUUID().equals(owner)) return;

        event.setCanceled(true);
        // The break messages say the block is not in one of the player's bought chunks, or that it
        // belongs to another player.
        player.displayClientMessage(owner == null
                ? Component.literal("[IV] Dieser Stadt-/Economy-Block gehört zu keinem deiner gekauften Chunks.").withStyle(ChatFormatting.RED)
                : Component.literal("[IV] Dieser Stadt-/Economy-Block gehört einem anderen Spieler.").withStyle(ChatFormatting.RED), true);
    }

    /**
     * Compares by identity against the registered block instances, resolving each holder on every
     * call. Any block not listed here, including other blocks from this mod, is not restricted by
     * these handlers.
     */
    private static boolean requiresOwnedChunk(Block block) {
        return block == ModBlocks.TOWN_HALL.get()
                || block == ModBlocks.VILLAGERS_HOME.get()
                || block == ModBlocks.BARRACKS.get()
                || block == ModBlocks.WAREHOUSE.get()
                || block == ModBlocks.BUILDERS_HUT.get()
                || block == ModBlocks.RANCHER.get()
                || block == ModBlocks.FARM.get()
                || block == ModBlocks.LUMBERJACK_HUT.get()
                || block == ModBlocks.MINE.get()
                || block == ModBlocks.WINDMILL.get()
                || block == ModBlocks.SAWMILL.get()
                || block == ModBlocks.TOWN_JOB_BOARD.get()
                || block == ModBlocks.ALLIANCE_JOB_BOARD.get()
                || block == ModBlocks.TAX_OFFICE.get()
                || block == ModBlocks.STOCK_EXCHANGE.get()
                || block == ModBlocks.MARKETPLACE.get()
                || block == ModBlocks.MARKETPLACE_COLLECTION_BOX.get()
                || block == ModBlocks.HERO_HALL.get()
                || block == ModBlocks.HERO_MANSION.get()
                || block == ModBlocks.CROSSWORLD_PORTAL_ANCHOR.get()
                || block == ModBlocks.DEFENSE_MINISTRY.get()
                || block == ModBlocks.SPY_CENTER.get()
                || block == ModBlocks.RESEARCH_CENTER.get()
                || block == ModBlocks.COURT.get()
                || block == ModBlocks.POLICE.get()
                || block == ModBlocks.ALLIANCE_COURT.get()
                || block == ModBlocks.FIRE_DEPARTMENT.get()
                || block == ModBlocks.HOSPITAL.get()
                || block == ModBlocks.PHARMACY.get()
                || block == ModBlocks.BANK.get()
                || block == ModBlocks.BANK_VAULT.get()
                || block == ModBlocks.PRISON_CONTROL.get()
                || block == ModBlocks.CITY_EXPANSION_TABLE.get()
                || block == ModBlocks.RESTAURANT.get()
                || block == ModBlocks.CINEMA.get()
                || block == ModBlocks.STOCK_MINER_BLOCK.get()
                || block == ModBlocks.AIRPORT_CONTROL_STATION.get()
                || block == ModBlocks.MILITARY_COMMAND_TERMINAL.get()
                || block == ModBlocks.WEAPONS_ARMORY.get()
                || block == ModBlocks.CROSSBOW_EMPLACEMENT.get()
                || block == ModBlocks.BALLISTA.get()
                || block == ModBlocks.BLAZE_CANNON.get()
                || block == ModBlocks.MORTAR.get()
                || block == ModBlocks.BREEZE_BATTERY.get();
    }
}
