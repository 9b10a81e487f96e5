/*
 * Enforces the survival lock on players and on the world while the online economy and the policy
 * are both enabled. The right-click and block-place handlers run at highest priority and cancel
 * use of forbidden or spawn-egg-like items and placement of forbidden blocks. The join handler
 * cancels forbidden entities, and dropped forbidden items, as they enter a server level. Each
 * player tick drives the periodic work: policy refresh, registry report, clean-registry warning,
 * forcing survival, a throttled inventory scan tracked per player in NEXT, and an audit flush.
 * Audit-only mode keeps every record but skips the cancellation or removal.
 */
package com.fenravan.iv.globalmarket.v35.security;

import com.fenravan.iv.globalmarket.OnlineModeManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "intelligentvillagers")
public final class OnlineSurvivalLockEventHandlerV35 {
    // player -> tick count at which the next inventory scan is due
    private static final Map<UUID, Integer> NEXT = new ConcurrentHashMap<>();

    private OnlineSurvivalLockEventHandlerV35() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem e) {
        // Client-side players and disabled worlds return here, before the policy is consulted.
        if (!(e.getEntity() instanceof ServerPlayer p) || !active(p)) return;
        ItemStack s = e.getItemStack();
        OnlineSurvivalLockPolicyV35 pol = OnlineSurvivalLockPolicyV35.current();
        // The spawn-egg check applies only when blockSpawnEggUse is set, while forbidden items are
        // blocked regardless of that flag.
        if ((pol.blockSpawnEggUse && pol.isSpawnEggLike(s)) || pol.isForbiddenItem(s)) {
            block(e, p, "FORBIDDEN_ITEM_USE_V35", s);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || !active(p)) return;
        ItemStack s = e.getItemStack();
        OnlineSurvivalLockPolicyV35 pol = OnlineSurvivalLockPolicyV35.current();
        if ((pol.blockSpawnEggUse && pol.isSpawnEggLike(s)) || pol.isForbiddenItem(s)) {
            block(e, p, "FORBIDDEN_BLOCK_USE_V35", s);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || !active(p)) return;
        OnlineSurvivalLockPolicyV35 pol = OnlineSurvivalLockPolicyV35.current();
        // A forbidden item in either hand blocks the placement, even when the placed block itself
        // is allowed.
        boolean forbiddenHeld = pol.isForbiddenItem(p.getMainHandItem()) || pol.isForbiddenItem(p.getOffhandItem());
        boolean forbiddenBlock = pol.isForbiddenBlock(e.getPlacedBlock().getBlock());
        if (forbiddenHeld || forbiddenBlock) {
            // The audit detail is the string form of the placed block state.
            SurvivalLockAuditQueueV35.record(p, "FORBIDDEN_BLOCK_PLACE_V35", String.valueOf(e.getPlacedBlock()), pol.auditOnly ? "AUDIT_ONLY" : "BLOCK");
            SurvivalLockAuditQueueV35.warn(p, "Dieser Block/Item ist im Online-Survival-Mode gesperrt.");
            if (!pol.auditOnly) e.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityJoin(EntityJoinLevelEvent e) {
        // Client levels are skipped, so entity checks run only on the server.
        if (!(e.getLevel() instanceof ServerLevel level)) return;
        if (!OnlineModeManager.isOnlineEconomyEnabled(level)) return;
        OnlineSurvivalLockPolicyV35 pol = OnlineSurvivalLockPolicyV35.current();
        if (!pol.enabled) return;
        Entity ent = e.getEntity();
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(ent.getType());
        // A dropped item is judged by the stack it carries. The early return means the item-entity
        // type itself is never tested against the entity rules.
        if (ent instanceof ItemEntity it) {
            ItemStack s = it.getItem();
            if (pol.isForbiddenItem(s)) {
                SurvivalLockAuditQueueV35.record(null, "FORBIDDEN_ITEM_ENTITY_V35", s.toString(), pol.auditOnly ? "AUDIT_ONLY" : "REMOVE");
                if (!pol.auditOnly) e.setCanceled(true);
            }
            return;
        }
        if (pol.isForbiddenEntity(id)) {
            SurvivalLockAuditQueueV35.record(null, "FORBIDDEN_ENTITY_SPAWN_V35", String.valueOf(id), pol.auditOnly ? "AUDIT_ONLY" : "REMOVE");
            if (!pol.auditOnly) e.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || !active(p)) return;
        // Both calls rate-limit themselves, at one and two minutes, so calling them on every
        // player tick mostly costs a time comparison.
        OnlineSurvivalLockPolicyClientV35.refreshIfDue();
        OnlineRegistryIntegrityV35.reportIfDue();
        OnlineSurvivalLockPolicyV35 pol = OnlineSurvivalLockPolicyV35.current();
        // The check uses the cached report, so while untrusted ids remain this records and warns
        // on every tick of every active player.
        if (pol.requireCleanRegistry && !OnlineRegistryIntegrityV35.isCleanForOnline()) {
            SurvivalLockAuditQueueV35.record(p, "UNCLEAN_REGISTRY_ONLINE_BLOCK_V35", "untrusted registry ids present", pol.auditOnly ? "AUDIT_ONLY" : "WARN");
            SurvivalLockAuditQueueV35.warn(p, "Online-Mode Registry ist nicht sauber. Fremde Mod-Items/Entities müssen erst erlaubt oder entfernt werden.");
        }
        // Any failure while reading or setting the game mode is swallowed, so the inventory scan
        // and flush below still run.
        try {
            GameType m = p.gameMode.getGameModeForPlayer();
            // Catches a player who is already in creative or spectator, a case the change-event
            // handler never sees.
            if ((m == GameType.CREATIVE || m == GameType.SPECTATOR) && (pol.forceSurvivalMode || pol.blockCreativeSpectator)) {
                SurvivalLockAuditQueueV35.record(p, "GAMEMODE_FORCED_SURVIVAL_V35", m.getName(), pol.auditOnly ? "AUDIT_ONLY" : "FORCE_SURVIVAL");
                if (!pol.auditOnly) p.setGameMode(GameType.SURVIVAL);
            }
        } catch (Throwable ignored) {
        }
        // Example with an interval of 100: t=250 and n=300 is not due, since n-t=50 ≤ 100. After a
        // respawn, t=10 and n=300 give n-t=290 > 100, so the scan runs now and n becomes 110.
        int t = p.tickCount;
        int n = NEXT.getOrDefault(p.getUUID(), 0);
        // tickCount restarts on respawn or relog, so a due tick far ahead is stale
        if (t >= n || n - t > pol.inventoryScanIntervalTicks) {
            NEXT.put(p.getUUID(), t + pol.inventoryScanIntervalTicks);
            scanPlayerInventories(p, pol);
        }
        // The flush comes last so records from this tick are included when a flush is due.
        SurvivalLockAuditQueueV35.flushIfDue(false);
    }

    /**
     * Both the online economy for the player's level and the policy's enabled flag must be true.
     */
    private static boolean active(ServerPlayer p) {
        return OnlineModeManager.isOnlineEconomyEnabled(p.serverLevel()) && OnlineSurvivalLockPolicyV35.current().enabled;
    }

    /**
     * The player inventory is always scanned, while the ender chest and an open foreign container
     * are scanned only when their policy flags are set. Each source has its own removal cap, so
     * one scan can remove up to three times maxForbiddenRemovalsPerScan.
     */
    private static void scanPlayerInventories(ServerPlayer p, OnlineSurvivalLockPolicyV35 pol) {
        int removed = 0;
        removed += scanContainer(p, pol, p.getInventory().getContainerSize(), i -> p.getInventory().getItem(i), (i, stack) -> p.getInventory().setItem(i, stack), "PLAYER_INVENTORY");
        if (pol.scanEnderChest) {
            removed += scanContainer(p, pol, p.getEnderChestInventory().getContainerSize(), i -> p.getEnderChestInventory().getItem(i), (i, stack) -> p.getEnderChestInventory().setItem(i, stack), "ENDER_CHEST");
        }
        // inventoryMenu is the player's own inventory, already covered above, so only a different
        // open menu is checked.
        if (pol.blockContainerInjection && p.containerMenu != null && p.containerMenu != p.inventoryMenu) {
            int localRemoved = 0;
            for (Slot slot : p.containerMenu.slots) {
                ItemStack s = slot.getItem();
                if (!s.isEmpty() && pol.isForbiddenItem(s)) {
                    SurvivalLockAuditQueueV35.record(p, "FORBIDDEN_CONTAINER_ITEM_V35", slot.index + ":" + s, pol.auditOnly ? "AUDIT_ONLY" : "REMOVE");
                    if (!pol.auditOnly) { slot.set(ItemStack.EMPTY); localRemoved++; }
                    // In audit-only mode localRemoved stays zero, so the cap stops the loop only
                    // when it is zero or less.
                    if (localRemoved >= pol.maxForbiddenRemovalsPerScan) break;
                }
            }
            if (localRemoved > 0) {
                // Sends the cleared slots to the client.
                p.containerMenu.broadcastChanges();
                removed += localRemoved;
            }
        }
        if (removed > 0) {
            // Both containers are marked changed whenever anything was removed, whichever source
            // it came from.
            p.getInventory().setChanged();
            p.getEnderChestInventory().setChanged();
            SurvivalLockAuditQueueV35.warn(p, removed + " gesperrte Items wurden im Online-Mode entfernt.");
        }
    }

    /**
     * Getter and Setter let scanContainer walk the player inventory and the ender chest alike by
     * slot index.
     */
    private interface Getter {
        ItemStack get(int index);
    }
    private interface Setter {
        void set(int index, ItemStack stack);
    }

    private static int scanContainer(ServerPlayer p, OnlineSurvivalLockPolicyV35 pol, int size, Getter get, Setter set, String source) {
        int removed = 0;
        for (int i = 0; i < size; i++) {
            ItemStack s = get.get(i);
            // Empty stacks are skipped before the policy is asked.
            if (s.isEmpty() || !pol.isForbiddenItem(s)) continue;
            SurvivalLockAuditQueueV35.record(p, "FORBIDDEN_" + source + "_ITEM_V35", i + ":" + s, pol.auditOnly ? "AUDIT_ONLY" : "REMOVE");
            if (!pol.auditOnly) {
                set.set(i, ItemStack.EMPTY);
                removed++;
            }
            // If maxForbiddenRemovalsPerScan is zero or less, the loop stops after the first
            // forbidden slot, even in audit-only mode; e.g. with a cap of 0, removed >= 0 holds at
            // once.
            if (removed >= pol.maxForbiddenRemovalsPerScan) break;
        }
        return removed;
    }

    /**
     * Only RightClickItem and RightClickBlock are cancelled here; any other event type is recorded
     * and warned about but not cancelled. The FAIL result tells the game the interaction did not
     * succeed.
     */
    private static void block(PlayerInteractEvent e, ServerPlayer p, String type, ItemStack s) {
        OnlineSurvivalLockPolicyV35 pol = OnlineSurvivalLockPolicyV35.current();
        SurvivalLockAuditQueueV35.record(p, type, s.toString(), pol.auditOnly ? "AUDIT_ONLY" : "BLOCK");
        SurvivalLockAuditQueueV35.warn(p, "Dieses Item ist im Online-Survival-Mode gesperrt.");
        if (!pol.auditOnly) {
            if (e instanceof PlayerInteractEvent.RightClickItem rci) {
                rci.setCancellationResult(InteractionResult.FAIL);
                rci.setCanceled(true);
            } else if (e instanceof PlayerInteractEvent.RightClickBlock rcb) {
                rcb.setCancellationResult(InteractionResult.FAIL);
                rcb.setCanceled(true);
            }
        }
    }
}
