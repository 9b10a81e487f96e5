/*
 * Guards block edits by server players in claimed land, checking in a fixed order: admin safe zone
 * (operators pass), occupied chunk, for placements the rule that mod building blocks need a chunk
 * the placer owns, then ownership and war status. Each denial cancels the event and shows a
 * translated action-bar message. Explosions are filtered block by block through the war block
 * policy. Both block handlers read the occupation saved data through one static cache tied to the
 * current server.
 */
package com.fenravan.iv.event;

import com.fenravan.iv.admin.AdminSafeZoneManager;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.diplomacy.OccupationSystem;
import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.damage.WarBlockPolicy;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

@EventBusSubscriber(modid = "intelligentvillagers")
public class ChunkProtectionHandler {
    /**
     * Shared by the break and place handlers; a null value forces a lookup.
     */
    private static OccupationSystem cachedOccupation = null;
    /**
     * Server tick count at the last lookup; -1 before any lookup.
     */
    private static int lastOccupationRefreshTick = -1;
    /**
     * A weak reference stops the cache from holding a stopped server, and a different server
     * instance forces a reload.
     */
    private static java.lang.ref.WeakReference<net.minecraft.server.MinecraftServer> cachedOccupationServer =
        new java.lang.ref.WeakReference<>(null);
    private static final int OCCUPATION_CACHE_TICKS = 200;

    private static OccupationSystem getOccupation(ServerLevel serverLevel) {
        // Example: last refresh at tick 1000; at tick 1200 the gap is 200, which is not above 200,
        // so the cache is kept; at tick 1201 it reloads.
        int tick = serverLevel.getServer().getTickCount();
        // Refreshed once more than 200 server ticks have passed since the last lookup, or when the server changes.
        if (cachedOccupation == null || cachedOccupationServer.get() != serverLevel.getServer()
            || tick - lastOccupationRefreshTick > OCCUPATION_CACHE_TICKS) {
            // Always read from overworld storage, so every dimension shares one occupation record.
            DimensionDataStorage storage = serverLevel.getServer().overworld().getDataStorage();
            // computeIfAbsent creates and registers a fresh OccupationSystem when none is saved
            // under this name.
            cachedOccupation = storage.computeIfAbsent(
                new SavedData.Factory<>(OccupationSystem::new, OccupationSystem::load),
                "iv_occupation_system"
            );
            lastOccupationRefreshTick = tick;
            cachedOccupationServer = new java.lang.ref.WeakReference<>(serverLevel.getServer());
        }
        return cachedOccupation;
    }

    /**
     * Mod building blocks that may be placed only on a chunk the placer owns; a block missing from
     * this list follows only the general ownership rules.
     */
    private static boolean requiresOwnedChunkForPlacement(BlockState state) {
        net.minecraft.world.level.block.Block block = state.getBlock();
        return block == ModBlocks.TOWN_HALL.get() ||
               block == ModBlocks.BARRACKS.get() ||
               block == ModBlocks.VILLAGERS_HOME.get() ||
               block == ModBlocks.WAREHOUSE.get() ||
               block == ModBlocks.BUILDERS_HUT.get() ||
               block == ModBlocks.FARM.get() ||
               block == ModBlocks.LUMBERJACK_HUT.get() ||
               block == ModBlocks.MINE.get() ||
               block == ModBlocks.RANCHER.get() ||
               block == ModBlocks.WINDMILL.get() ||
               block == ModBlocks.SAWMILL.get() ||
               block == ModBlocks.GRINDING_STONE.get() ||
               block == ModBlocks.MIXER.get() ||
               block == ModBlocks.SOLAR_PANEL.get() ||
               block == ModBlocks.SOLAR_ARRAY.get() ||
               block == ModBlocks.TAX_OFFICE.get() ||
               block == ModBlocks.STOCK_EXCHANGE.get() ||
               block == ModBlocks.MARKETPLACE.get() ||
               block == ModBlocks.MARKETPLACE_COLLECTION_BOX.get() ||
               block == ModBlocks.HERO_HALL.get() ||
               block == ModBlocks.HERO_MANSION.get() ||
               block == ModBlocks.TOWN_JOB_BOARD.get() ||
               block == ModBlocks.ALLIANCE_JOB_BOARD.get() ||
               block == ModBlocks.DEFENSE_MINISTRY.get() ||
               block == ModBlocks.SPY_CENTER.get() ||
               block == ModBlocks.RESEARCH_CENTER.get() ||
               block == ModBlocks.STOCK_MINER_BLOCK.get() ||
               block == ModBlocks.COURT.get() ||
               block == ModBlocks.POLICE.get() ||
               block == ModBlocks.ALLIANCE_COURT.get() ||
               block == ModBlocks.FIRE_DEPARTMENT.get() ||
               block == ModBlocks.HOSPITAL.get() ||
               block == ModBlocks.PHARMACY.get() ||
               block == ModBlocks.BANK.get() ||
               block == ModBlocks.BANK_VAULT.get() ||
               block == ModBlocks.VAULT_DOOR.get() ||
               block == ModBlocks.HEX_VAULT_DOOR.get() ||
               block == ModBlocks.PRISON_CONTROL.get() ||
               block == ModBlocks.RESTAURANT.get() ||
               block == ModBlocks.CONTROL_TOWER.get() ||
               block == ModBlocks.AIRPORT_CONTROL_STATION.get() ||
               block == ModBlocks.CINEMA.get() ||
               block == ModBlocks.COLOSSEUM.get() ||
               block == ModBlocks.SECURITY_SCANNER.get() ||
               block == ModBlocks.SECURITY_TERMINAL.get() ||
               block == ModBlocks.CROSSWORLD_PORTAL_ANCHOR.get();
    }
    
    /**
     * A break is allowed on unclaimed chunks, by the chunk owner, or by a player at war with the
     * owner, once the safe zone and occupation checks have passed.
     */
    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        // Only check on server side
        if (event.getLevel().isClientSide()) {
            return;
        }
        
        // Breaks without a server player, such as those by other entities, are not restricted
        // here.
        if (!(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }
        
        BlockPos pos = event.getPos();
        // A chunk covers 16 blocks on x and z: block x=37, z=-5 falls in chunk (2, -1).
        ChunkPos chunkPos = new ChunkPos(pos);
        
        // Check admin safe zone first - deny all except OPs (permission level 2+)
        if (AdminSafeZoneManager.isAdminSafeZone(chunkPos) && !player.hasPermissions(2)) {
            // Cancel the event for non-OPs
            event.setCanceled(true);
            
            // Send message to player
            player.displayClientMessage(
                net.minecraft.network.chat.Component.translatable("chunk.protection.admin_safe_zone"),
                true
            );
            // Operators skip only the safe-zone rule and still face the occupation and ownership
            // checks below.
            return;
        }
        
        // Check chunk occupation - no modifications in occupied chunks
        if (event.getLevel() instanceof ServerLevel serverLevel) {
            // An occupied chunk blocks every player, the owner included, before ownership is even
            // looked up.
            OccupationSystem occupationSystem = getOccupation(serverLevel);
            if (occupationSystem != null && occupationSystem.isChunkUnderOccupation(chunkPos)) {
                event.setCanceled(true);
                player.displayClientMessage(
                    net.minecraft.network.chat.Component.translatable("chunk.protection.under_occupation"),
                    true
                );
                return;
            }
        }
        
        // Check if chunk is owned
        UUID chunkOwner = ChunkOwnership.getChunkOwner(chunkPos);
        // Unclaimed chunks allow any break that got past the checks above.
        if (chunkOwner == null) {
            // Chunk not owned, allow break
            return;
        }
        
        // Check if player is the owner
        if (chunkOwner.equals(player.getUUID())) {
            // Owner, allow break
            return;
        }
        
        // Check if player is at war with the owner
        if (DiplomacyManager.isAtWar(player.getUUID(), chunkOwner)) {
            // At war, allow destruction
            return;
        }
        
        // Not owner and not at war - deny
        event.setCanceled(true);
        // Reached only when the breaker neither owns the chunk nor is at war with its owner.
        player.displayClientMessage(
            net.minecraft.network.chat.Component.translatable("chunk.protection.no_war_declared"),
            true
        );
    }
    
    /**
     * Same check order as breaking, with the owned-chunk rule for mod building blocks inserted
     * before the ownership check.
     */
    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        // Only check on server side
        if (event.getLevel().isClientSide()) {
            return;
        }
        
        // Placements by non-player entities are not restricted here.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        
        BlockPos pos = event.getPos();
        ChunkPos chunkPos = new ChunkPos(pos);
        
        // Check admin safe zone first - deny all except OPs (permission level 2+)
        if (AdminSafeZoneManager.isAdminSafeZone(chunkPos) && !player.hasPermissions(2)) {
            // Cancel the event for non-OPs
            event.setCanceled(true);
            
            // Send message to player
            player.displayClientMessage(
                net.minecraft.network.chat.Component.translatable("chunk.protection.admin_safe_zone"),
                true
            );
            return;
        }
        
        // Check chunk occupation - no modifications in occupied chunks
        if (event.getLevel() instanceof ServerLevel serverLevel) {
            // Occupation again blocks placement by anyone, owner included.
            OccupationSystem occupationSystem = getOccupation(serverLevel);
            if (occupationSystem != null && occupationSystem.isChunkUnderOccupation(chunkPos)) {
                event.setCanceled(true);
                player.displayClientMessage(
                    net.minecraft.network.chat.Component.translatable("chunk.protection.under_occupation"),
                    true
                );
                return;
            }
        }

        // This runs before the unclaimed-chunk shortcut, so a building block is refused on
        // unclaimed land and on an enemy's chunk even during war.
        if (requiresOwnedChunkForPlacement(event.getPlacedBlock())
            && !ChunkOwnership.isChunkOwnedBy(chunkPos, player.getUUID())) {
            event.setCanceled(true);
            player.displayClientMessage(
                net.minecraft.network.chat.Component.translatable("msg.iv.placer.not_on_owned_chunk"),
                true
            );
            return;
        }
        
        // Check if chunk is owned
        UUID chunkOwner = ChunkOwnership.getChunkOwner(chunkPos);
        // Ordinary blocks may go anywhere unclaimed.
        if (chunkOwner == null) {
            // Chunk not owned, allow placement
            return;
        }
        
        // Check if player is the owner
        if (chunkOwner.equals(player.getUUID())) {
            // Owner, allow placement
            return;
        }
        
        // Check if player is at war with the owner
        if (DiplomacyManager.isAtWar(player.getUUID(), chunkOwner)) {
            // At war, allow placement
            return;
        }
        
        // Not owner and not at war - deny
        event.setCanceled(true);
        // Reached only when the placer neither owns the chunk nor is at war with its owner.
        player.displayClientMessage(
            net.minecraft.network.chat.Component.translatable("chunk.protection.no_war_declared"),
            true
        );
    }

    @SubscribeEvent
    public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        // Only server-level explosions are filtered.
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) return;
        // The attacker is resolved once from the explosion's direct source entity and reused for
        // every block.
        UUID attackerUUID = com.fenravan.iv.world.damage.WarBlockPolicy.resolveAttacker(event.getExplosion().getDirectSourceEntity());
        // Only blocks are removed from the affected list; the explosion itself still happens, and
        // each block the policy rejects survives.
        event.getAffectedBlocks().removeIf(pos -> !com.fenravan.iv.world.damage.WarBlockPolicy.canDamage(attackerUUID, pos, serverLevel));
    }
}
