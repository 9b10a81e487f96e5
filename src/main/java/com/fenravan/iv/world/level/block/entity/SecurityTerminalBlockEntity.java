/*
 * Holds the state that security scanners consult: a blacklist of item ID strings, linked scanner
 * positions, a newest-first scan history, guard UUIDs, an owner, a name and an active flag. A
 * scanner reads getBlacklistedItemIds, then calls addScanResult and, when items matched,
 * triggerAlert, which messages the owner and guards. linkScanner, unlinkScanner and setActive also
 * write into scanner block entities so both sides agree, and serverTick drops vanished scanners
 * every 100 ticks. All state round-trips through NBT, with ScanResult supplying its own tag form.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.inventory.SecurityTerminalMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Security Terminal BlockEntity.
 * Manages scan results, blacklisted items, linked scanners, and security guards.
 * Alerts the owner via chat when blacklisted items are detected.
 */
public class SecurityTerminalBlockEntity extends BlockEntity implements MenuProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(SecurityTerminalBlockEntity.class);
    /**
     * In-memory cap on scanHistory; saveAdditional writes at most the newest 50 of these.
     */
    private static final int MAX_SCAN_HISTORY = 100;

    // Blacklisted item ids
    private final Set<String> blacklistedItemIds = new LinkedHashSet<>();

    // Linked scanner positions
    private final List<BlockPos> linkedScannerPositions = new ArrayList<>();

    // Scan history
    private final List<ScanResult> scanHistory = new ArrayList<>();

    // Security guards assigned to this terminal
    private final Set<UUID> securityGuardIds = new LinkedHashSet<>();

    // Terminal owner UUID
    private UUID ownerUUID = null;
    /**
     * The same text is the fallback loadAdditional uses when the tag has no name.
     */
    private String terminalName = "Security Terminal";
    /**
     * setActive pushes this flag to each linked scanner, whose own flag is what gates scanning.
     */
    private boolean active = true;

    private int tickCounter = 0;

    public SecurityTerminalBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SECURITY_TERMINAL.get(), pos, state);
    }

    // ── MenuProvider ────────────────────────────────────────────────

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.intelligentvillagers.security_terminal");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        // The menu receives the window id, the opening player's inventory and this block's
        // position.
        return new SecurityTerminalMenu(id, inv, worldPosition);
    }

    // ── Tick ────────────────────────────────────────────────────────

    public static void serverTick(Level level, BlockPos pos, BlockState state, SecurityTerminalBlockEntity be) {
        if (level.isClientSide) return;

        be.tickCounter++;

        // Periodically validate linked scanners
        if (be.tickCounter % 100 == 0) {
            // Runs every 100 ticks; setChanged is called each time whether or not any position was
            // removed.
            be.validateLinkedScanners();
            be.setChanged();
        }

        // Trim scan history
        if (be.scanHistory.size() > MAX_SCAN_HISTORY) {
            // Newest entries sit at the front, so clearing the tail from index 100 keeps the 100
            // most recent.
            be.scanHistory.subList(MAX_SCAN_HISTORY, be.scanHistory.size()).clear();
        }
    }

    // ── Scanner Management ──────────────────────────────────────────

    public void linkScanner(BlockPos scannerPos) {
        // BlockPos compares by coordinates, so linking the same spot twice does nothing, not even
        // a re-sync of the scanner's back-link.
        if (!linkedScannerPositions.contains(scannerPos)) {
            linkedScannerPositions.add(scannerPos);
            if (level != null) {
                BlockEntity be = level.getBlockEntity(scannerPos);
                // The scanner's back-link is set only if its block entity is present now;
                // otherwise only this side records the link.
                if (be instanceof SecurityScannerBlockEntity scanner) {
                    scanner.setLinkedTerminalPos(getBlockPos());
                }
            }
            setChanged();
        }
    }

    public void unlinkScanner(BlockPos scannerPos) {
        // The scanner side is cleared even when the position was not in the list.
        linkedScannerPositions.remove(scannerPos);
        if (level != null) {
            BlockEntity be = level.getBlockEntity(scannerPos);
            if (be instanceof SecurityScannerBlockEntity scanner) {
                scanner.setLinkedTerminalPos(null);
            }
        }
        setChanged();
    }

    private void validateLinkedScanners() {
        if (level == null) return;
        // Any position whose block entity is missing or of another type is dropped; no scanner is
        // updated because none is there.
        linkedScannerPositions.removeIf(pos -> {
            BlockEntity be = level.getBlockEntity(pos);
            return !(be instanceof SecurityScannerBlockEntity);
        });
    }

    // ── Blacklist Management ────────────────────────────────────────

    public Set<String> getBlacklistedItemIds() {
        // Read-only view over the live set, so a scanner sees later additions and removals without
        // fetching again.
        return Collections.unmodifiableSet(blacklistedItemIds);
    }

    public void addBlacklistedItem(String itemId) {
        // IDs must use the namespace:path form scanners build from the item registry, or they will
        // never match.
        blacklistedItemIds.add(itemId);
        setChanged();
    }

    public void removeBlacklistedItem(String itemId) {
        blacklistedItemIds.remove(itemId);
        setChanged();
    }

    /**
     * The same exact-string test scanners apply, made against the live set.
     */
    public boolean isBlacklisted(String itemId) {
        return blacklistedItemIds.contains(itemId);
    }

    // ── Scan Results ────────────────────────────────────────────────

    public void addScanResult(ScanResult result) {
        // Inserting at index 0 shifts the list; once it reaches 101 entries the oldest, at the
        // end, is removed. Example: 100 stored, one added, size 101, index 100 removed, back to
        // 100.
        scanHistory.add(0, result); // newest first
        if (scanHistory.size() > MAX_SCAN_HISTORY) {
            scanHistory.remove(scanHistory.size() - 1);
        }
        setChanged();
    }

    public List<ScanResult> getScanHistory() {
        return Collections.unmodifiableList(scanHistory);
    }

    public void triggerAlert(ScanResult result) {
        // Alerts go out only on the server side, where the cast below relies on the level being a
        // ServerLevel.
        if (level == null || level.isClientSide) return;

        ServerLevel serverLevel = (ServerLevel) level;
        String alertMsg = "\u00a7c\u00a7l[SECURITY ALERT] \u00a7e" + result.playerName
                + " \u00a7fhat verbotene Gegenstaende bei \u00a7b" + result.scannerName + "\u00a7f! Items: \u00a7c"
                + result.getBlacklistedItemNames();

        // Send to owner
        if (ownerUUID != null) {
            // The owner is found through the server-wide player list, so they are alerted in any
            // dimension while online, and not at all while offline.
            ServerPlayer owner = serverLevel.getServer().getPlayerList().getPlayer(ownerUUID);
            if (owner != null) {
                owner.sendSystemMessage(Component.literal(alertMsg));
            }
        }

        // Alert security guards present in this level
        for (ServerPlayer player : serverLevel.players()) {
            // Guards are messaged only if they are players currently in this terminal's level.
            if (securityGuardIds.contains(player.getUUID())) {
                player.sendSystemMessage(Component.literal(alertMsg));
            }
        }

        LOGGER.info("Security alert at terminal {}: {}", getBlockPos(), alertMsg);
    }

    // ── Security Guard Management ───────────────────────────────────

    public void addSecurityGuard(UUID guardId) {
        securityGuardIds.add(guardId);
        setChanged();
    }

    public void removeSecurityGuard(UUID guardId) {
        securityGuardIds.remove(guardId);
        setChanged();
    }

    public Set<UUID> getSecurityGuardIds() {
        return Collections.unmodifiableSet(securityGuardIds);
    }

    // ── Getters / Setters ───────────────────────────────────────────

    public List<BlockPos> getLinkedScannerPositions() {
        return Collections.unmodifiableList(linkedScannerPositions);
    }

    public UUID getOwnerUUID() { return ownerUUID; }

    /**
     * Setting null stops owner alerts; guards are still messaged.
     */
    public void setOwnerUUID(UUID uuid) {
        this.ownerUUID = uuid;
        setChanged();
    }

    public String getTerminalName() { return terminalName; }

    public void setTerminalName(String name) {
        this.terminalName = name;
        setChanged();
    }

    public boolean isActive() { return active; }

    public void setActive(boolean active) {
        this.active = active;
        // Propagate to linked scanners
        if (level != null) {
            // Scanners whose block entity is not present are skipped and keep their old flag.
            for (BlockPos scannerPos : linkedScannerPositions) {
                BlockEntity be = level.getBlockEntity(scannerPos);
                if (be instanceof SecurityScannerBlockEntity scanner) {
                    scanner.setActive(active);
                }
            }
        }
        setChanged();
    }

    // ── NBT ─────────────────────────────────────────────────────────

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);

        // Blacklist
        ListTag blacklistTag = new ListTag();
        for (String id : blacklistedItemIds) {
            blacklistTag.add(StringTag.valueOf(id));
        }
        tag.put("blacklist", blacklistTag);

        // Linked scanners
        ListTag scannersTag = new ListTag();
        for (BlockPos pos : linkedScannerPositions) {
            CompoundTag posTag = new CompoundTag();
            // Each position is wrapped in a compound under pos, packed with asLong.
            posTag.putLong("pos", pos.asLong());
            scannersTag.add(posTag);
        }
        tag.put("linkedScanners", scannersTag);

        // Security guards
        ListTag guardsTag = new ListTag();
        for (UUID id : securityGuardIds) {
            CompoundTag guardTag = new CompoundTag();
            // One UUID per compound under id; loadAdditional skips entries that lack it.
            guardTag.putUUID("id", id);
            guardsTag.add(guardTag);
        }
        tag.put("guards", guardsTag);

        // Owner
        if (ownerUUID != null) {
            tag.putUUID("owner", ownerUUID);
        }

        tag.putString("terminalName", terminalName);
        tag.putBoolean("active", active);

        // Scan history (only the newest 50 entries)
        ListTag historyTag = new ListTag();
        // Index 0 is the newest, so only the 50 most recent results are written, and any older
        // ones held in memory are not restored after a reload.
        int count = Math.min(scanHistory.size(), 50);
        for (int i = 0; i < count; i++) {
            historyTag.add(scanHistory.get(i).toTag());
        }
        tag.put("scanHistory", historyTag);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);

        // Each collection is cleared before reading so loading replaces the current state instead
        // of merging into it.
        blacklistedItemIds.clear();
        if (tag.contains("blacklist")) {
            ListTag blacklistTag = tag.getList("blacklist", Tag.TAG_STRING);
            for (int i = 0; i < blacklistTag.size(); i++) {
                blacklistedItemIds.add(blacklistTag.getString(i));
            }
        }

        linkedScannerPositions.clear();
        if (tag.contains("linkedScanners")) {
            ListTag scannersTag = tag.getList("linkedScanners", Tag.TAG_COMPOUND);
            for (int i = 0; i < scannersTag.size(); i++) {
                CompoundTag posTag = scannersTag.getCompound(i);
                // Positions are restored without checking that scanners still exist there; the
                // next 100-tick validation prunes any that are gone.
                linkedScannerPositions.add(BlockPos.of(posTag.getLong("pos")));
            }
        }

        securityGuardIds.clear();
        if (tag.contains("guards")) {
            ListTag guardsTag = tag.getList("guards", Tag.TAG_COMPOUND);
            for (int i = 0; i < guardsTag.size(); i++) {
                CompoundTag guardTag = guardsTag.getCompound(i);
                if (guardTag.hasUUID("id")) {
                    securityGuardIds.add(guardTag.getUUID("id"));
                }
            }
        }

        // An absent owner key leaves ownerUUID as it was rather than resetting it.
        if (tag.hasUUID("owner")) {
            ownerUUID = tag.getUUID("owner");
        }

        terminalName = tag.contains("terminalName") ? tag.getString("terminalName") : "Security Terminal";
        // A missing active key loads as active.
        active = !tag.contains("active") || tag.getBoolean("active");

        scanHistory.clear();
        if (tag.contains("scanHistory")) {
            ListTag historyTag = tag.getList("scanHistory", Tag.TAG_COMPOUND);
            for (int i = 0; i < historyTag.size(); i++) {
                // Entries are read back in stored order, so the history stays newest first.
                scanHistory.add(ScanResult.fromTag(historyTag.getCompound(i)));
            }
        }
    }

    // ── Inner Class: ScanResult ─────────────────────────────────────

    public static class ScanResult {
        /**
         * One scan outcome with final fields; toTag and fromTag convert it for the terminal's NBT.
         */
        public final UUID playerUUID;
        public final String playerName;
        public final BlockPos scannerPos;
        public final String scannerName;
        public final long timestamp;
        public final List<ItemStack> blacklistedItems;

        public ScanResult(UUID playerUUID, String playerName, BlockPos scannerPos,
                          String scannerName, long timestamp, List<ItemStack> blacklistedItems) {
            this.playerUUID = playerUUID;
            this.playerName = playerName;
            this.scannerPos = scannerPos;
            this.scannerName = scannerName;
            this.timestamp = timestamp;
            // A null item list becomes empty, so isAlert and getBlacklistedItemNames always have a
            // list to read.
            this.blacklistedItems = blacklistedItems != null ? blacklistedItems : new ArrayList<>();
        }

        public boolean isAlert() {
            return !blacklistedItems.isEmpty();
        }

        public String getBlacklistedItemNames() {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < blacklistedItems.size(); i++) {
                if (i > 0) sb.append(", ");
                // Names come from each stack's hover name, joined with a comma and space.
                sb.append(blacklistedItems.get(i).getHoverName().getString());
            }
            return sb.toString();
        }

        public CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("player", playerUUID);
            tag.putString("playerName", playerName);
            tag.putLong("scannerPos", scannerPos.asLong());
            tag.putString("scannerName", scannerName);
            tag.putLong("timestamp", timestamp);
            // isAlert and each item's name are written into the tag, but fromTag rebuilds from id
            // and count only.
            tag.putBoolean("isAlert", isAlert());

            ListTag itemsTag = new ListTag();
            for (ItemStack stack : blacklistedItems) {
                CompoundTag itemTag = new CompoundTag();
                itemTag.putString("name", stack.getHoverName().getString());
                itemTag.putString("id", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
                itemTag.putInt("count", stack.getCount());
                itemsTag.add(itemTag);
            }
            tag.put("items", itemsTag);
            return tag;
        }

        /**
         * Counterpart of toTag, called by loadAdditional for each stored history entry.
         */
        public static ScanResult fromTag(CompoundTag tag) {
            UUID playerUUID = tag.hasUUID("player") ? tag.getUUID("player") : new UUID(0, 0);
            String playerName = tag.getString("playerName");
            BlockPos scannerPos = BlockPos.of(tag.getLong("scannerPos"));
            String scannerName = tag.getString("scannerName");
            long timestamp = tag.getLong("timestamp");

            List<ItemStack> items = new ArrayList<>();
            if (tag.contains("items")) {
                ListTag itemsTag = tag.getList("items", Tag.TAG_COMPOUND);
                for (int i = 0; i < itemsTag.size(); i++) {
                    CompoundTag itemTag = itemsTag.getCompound(i);
                    String itemId = itemTag.getString("id");
                    int count = itemTag.getInt("count");
                    // Items whose ID no longer resolves in the registry are dropped, so a reloaded
                    // result can list fewer items, or none, and isAlert then returns false.
                    Optional<Item> itemOpt = BuiltInRegistries.ITEM.getOptional(ResourceLocation.tryParse(itemId));
                    if (itemOpt.isPresent()) {
                        // Restored stacks carry only item and count, so their hover names are the
                        // item defaults, not the stored name.
                        items.add(new ItemStack(itemOpt.get(), count));
                    }
                }
            }

            return new ScanResult(playerUUID, playerName, scannerPos, scannerName, timestamp, items);
        }
    }
}
