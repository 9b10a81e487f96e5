/*
 * Checks players standing in or on the scanner block for items on a linked security terminal's
 * blacklist. serverTick looks every 10 ticks, skips players scanned within the last 100 ticks, and
 * passes the rest to scanPlayer. scanPlayer finds the terminal by its stored position, records a
 * ScanResult there and, on a match, has the terminal alert while the player is told in chat. The
 * link, name and active flag are saved to NBT, but the cooldown map and tick counter start empty
 * after a reload.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Security Scanner BlockEntity.
 * Scans players standing in the scanner for blacklisted items and reports to linked SecurityTerminal.
 */
public class SecurityScannerBlockEntity extends BlockEntity {

    private static final Logger LOGGER = LoggerFactory.getLogger(SecurityScannerBlockEntity.class);

    private BlockPos linkedTerminalPos = null;
    private final Map<UUID, Long> scanCooldowns = new HashMap<>();
    private static final long SCAN_COOLDOWN_TICKS = 100; // 5 seconds per player

    private String scannerName = "Scanner";
    private boolean active = true;
    private int tickCounter = 0;

    public SecurityScannerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SECURITY_SCANNER.get(), pos, state);
    }

    // ── Tick ────────────────────────────────────────────────────────

    public static void serverTick(Level level, BlockPos pos, BlockState state, SecurityScannerBlockEntity be) {
        // An inactive scanner also stops counting ticks, so the cooldown cleanup pauses with it.
        if (level.isClientSide || !be.active) return;

        be.tickCounter++;
        // Scans happen on counter values 10, 20, 30 and so on; with the 100-tick cooldown a player
        // who stays put is scanned once per 100 ticks.
        if (be.tickCounter % 10 != 0) return;

        // Scan area for players inside the scanner block
        AABB scanArea = new AABB(pos).inflate(0.2, 0.5, 0.2);
        // The searched box is the block cube grown by 0.2 on each horizontal side and 0.5 above
        // and below, so 1.4 by 2.0 by 1.4 blocks, reaching from half a block under the block to
        // one and a half above it.
        List<Player> playersInScanner = level.getEntitiesOfClass(Player.class, scanArea);

        long currentTick = level.getGameTime();

        for (Player player : playersInScanner) {
            UUID playerId = player.getUUID();

            // Check per-player cooldown
            Long lastScan = be.scanCooldowns.get(playerId);
            // No entry means this player was never scanned here. Example: scanned at game time
            // 1000, the checks at 1010 to 1090 are skipped and 1100 scans again. The cooldown is
            // stamped even when no terminal is linked and nothing gets recorded.
            if (lastScan != null && currentTick - lastScan < SCAN_COOLDOWN_TICKS) continue;

            // Update cooldown
            be.scanCooldowns.put(playerId, currentTick);

            // Scan player inventory
            be.scanPlayer(player);
        }

        // Cleanup stale cooldowns every 100 ticks
        if (be.tickCounter % 100 == 0) {
            // Reached only on scanning ticks, since 100 is a multiple of 10; entries older than
            // 200 game ticks are dropped so players who left do not pile up.
            be.scanCooldowns.entrySet().removeIf(e -> currentTick - e.getValue() > SCAN_COOLDOWN_TICKS * 2);
        }
    }

    // ── Scanning ────────────────────────────────────────────────────

    private void scanPlayer(Player player) {
        SecurityTerminalBlockEntity terminal = getLinkedTerminal();
        // With no reachable terminal, or with an empty blacklist below, no result is recorded and
        // no message is sent.
        if (terminal == null) return;

        List<ItemStack> blacklistedFound = new ArrayList<>();
        Set<String> blacklist = terminal.getBlacklistedItemIds();
        if (blacklist.isEmpty()) return;

        // Check player inventory
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.isEmpty()) continue;

            // Blacklist entries must equal this namespace:path registry key exactly.
            String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            if (blacklist.contains(itemId)) {
                // Copies keep the result fixed if the inventory changes later; each matching slot
                // adds its own entry, so two stacks of one item appear twice.
                blacklistedFound.add(stack.copy());
            }
        }

        // Record scan result
        SecurityTerminalBlockEntity.ScanResult result = new SecurityTerminalBlockEntity.ScanResult(
                player.getUUID(),
                player.getName().getString(),
                getBlockPos(),
                scannerName,
                System.currentTimeMillis(),
                blacklistedFound
        );
        terminal.addScanResult(result);

        // Alert if blacklisted items found
        if (!blacklistedFound.isEmpty()) {
            terminal.triggerAlert(result);

            // Send alert to the scanned player
            StringBuilder itemNames = new StringBuilder();
            for (int i = 0; i < blacklistedFound.size(); i++) {
                if (i > 0) itemNames.append(", ");
                itemNames.append(blacklistedFound.get(i).getHoverName().getString());
            }

            if (player instanceof ServerPlayer sp) {
                sp.sendSystemMessage(Component.literal(
                        "\u00a7c\u00a7l[SECURITY] \u00a7eVerbotene Gegenstaende erkannt: \u00a7f" + itemNames));
            }

            LOGGER.info("Security alert at {}: Player {} has blacklisted items: {}",
                    getBlockPos(), player.getName().getString(), itemNames);
        }
    }

    // ── Getters / Setters ───────────────────────────────────────────

    public SecurityTerminalBlockEntity getLinkedTerminal() {
        // Looked up on each call rather than cached, so this returns null when no link is set, the
        // entity has no level, or the block entity at that position is not a terminal.
        if (linkedTerminalPos == null || level == null) return null;
        BlockEntity be = level.getBlockEntity(linkedTerminalPos);
        return be instanceof SecurityTerminalBlockEntity ? (SecurityTerminalBlockEntity) be : null;
    }

    public BlockPos getLinkedTerminalPos() { return linkedTerminalPos; }

    /**
     * The terminal's linkScanner and unlinkScanner call this; setChanged makes sure the new link
     * is saved.
     */
    public void setLinkedTerminalPos(BlockPos pos) {
        this.linkedTerminalPos = pos;
        setChanged();
    }

    public String getScannerName() { return scannerName; }

    public void setScannerName(String name) {
        this.scannerName = name;
        setChanged();
    }

    public boolean isActive() { return active; }

    public void setActive(boolean active) {
        this.active = active;
        setChanged();
    }

    // ── NBT ─────────────────────────────────────────────────────────

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);

        if (linkedTerminalPos != null) {
            // asLong packs the position into one long, which loadAdditional unpacks with
            // BlockPos.of; with no link the key is left out.
            tag.putLong("linkedTerminal", linkedTerminalPos.asLong());
        }
        tag.putString("scannerName", scannerName);
        tag.putBoolean("active", active);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);

        if (tag.contains("linkedTerminal")) {
            linkedTerminalPos = BlockPos.of(tag.getLong("linkedTerminal"));
        }
        if (tag.contains("scannerName")) {
            scannerName = tag.getString("scannerName");
        }
        // A tag without the active key loads as active, matching the field default.
        active = !tag.contains("active") || tag.getBoolean("active");
    }
}
