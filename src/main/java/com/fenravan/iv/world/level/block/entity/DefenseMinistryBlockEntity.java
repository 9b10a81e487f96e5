/*
 * Keeps a roster of weapons near this block, plus the defence targeting settings, refreshed every
 * SCAN_INTERVAL server ticks. serverTick drives scanWeapons, which rebuilds weaponEntries from
 * block entities in loaded chunks and from registered military entities, then sorts the result.
 * The menu and other callers read the roster and its totals through getters. Targeting flags,
 * player black and white lists and per-weapon overrides change through setters that mark the block
 * dirty. A UUID-to-name cache is filled by the two-argument adders, by saved NBT and by
 * refreshPlayerNameCache. Saving keeps the settings and lists but not the roster, which the next
 * scan rebuilds.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.MilitaryEntityRegistry;
import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.entity.BatteringRamEntity;
import com.fenravan.iv.world.entity.CatapultEntity;
import com.fenravan.iv.world.inventory.DefenseMinistryMenu;
import com.fenravan.iv.world.level.block.entity.bunker.BunkerBlockEntity;
import com.fenravan.iv.world.level.block.entity.military.BallistaBlockEntity;
import com.fenravan.iv.world.level.block.entity.military.BlazeCannonBlockEntity;
import com.fenravan.iv.world.level.block.entity.military.BreezeBatteryBlockEntity;
import com.fenravan.iv.world.level.block.entity.military.CrossbowEmplacementBlockEntity;
import com.fenravan.iv.world.level.block.entity.military.MortarBlockEntity;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class DefenseMinistryBlockEntity extends BlockEntity implements MenuProvider {

    /**
     * Distance cutoff in blocks, used only in the entity pass, where it is squared (128 * 128 =
     * 16384) and compared with squared distances.
     */
    private static final int SCAN_RADIUS = 128;
    /**
     * Ticks between scans; at the standard 20 ticks per second, 100 ticks is five seconds.
     */
    private static final int SCAN_INTERVAL = 100;
    /**
     * Not saved, so after a load the count starts again from zero.
     */
    private int scanTimer = 0;

    /**
     * The scan sorts by this declaration order, so stationary defences come first; the scan never
     * assigns VEHICLE_UNIT.
     */
    public enum WeaponCategory { STATIONARY_DEFENSE, SIEGE_WEAPON, MISSILE_SYSTEM, VEHICLE_UNIT }

    /**
     * entityId is a running counter for block weapons but the game entity id for catapults and
     * rams; position is the block position in both cases.
     */
    public record WeaponEntry(
            int entityId, WeaponCategory category, String name,
            int hp, int maxHp, int ammo, int maxAmmo,
            int operators, int maxOperators, BlockPos position) {}

    /**
     * Cleared and rebuilt on every scan; nothing here writes it to NBT.
     */
    private final List<WeaponEntry> weaponEntries = new ArrayList<>();
    private boolean targetMonsters = true;
    private boolean targetEnemyPlayers = true;
    private final java.util.Set<UUID> blacklistedPlayers = new java.util.HashSet<>();
    private final java.util.Set<UUID> whitelistedPlayers = new java.util.HashSet<>();
    /**
     * Removing a UUID from a list leaves its cached name, so the name reappears if the UUID is
     * added again.
     */
    private final Map<UUID, String> playerNameCache = new HashMap<>();

    private final List<String> blacklistNames = new ArrayList<>();
    private final List<String> whitelistNames = new ArrayList<>();
    /**
     * Keyed by the same int as WeaponEntry.entityId; a missing key means no override for that
     * weapon.
     */
    private final Map<Integer, TargetingOverride> weaponOverrides = new HashMap<>();
    public record TargetingOverride(boolean targetMonsters, boolean targetEnemyPlayers) {}

    public DefenseMinistryBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.DEFENSE_MINISTRY.get(), pos, state);
    }

    @Override public Component getDisplayName() { return Component.translatable("block.intelligentvillagers.defense_ministry"); }
    /**
     * The menu gets only the block position, from which it can find this block entity.
     */
    @Nullable @Override public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new DefenseMinistryMenu(id, inv, worldPosition);
    }

    /**
     * Runs only on the server. The timer counts 1..100 and scans when it reaches 100, so the first
     * scan comes 100 ticks after load and later scans come every 100 ticks.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, DefenseMinistryBlockEntity be) {
        if (level.isClientSide) return;
        be.scanTimer++;
        if (be.scanTimer >= SCAN_INTERVAL) {
            be.scanTimer = 0;
            be.scanWeapons((ServerLevel) level);
        }
    }

    /**
     * Two passes fill the roster: block weapons from the nearby chunks, then catapults and rams
     * from MilitaryEntityRegistry. The result is then sorted by category and name.
     */
    private void scanWeapons(ServerLevel level) {
        weaponEntries.clear();
        int idCounter = 0;
        // Eight chunks each way gives a 17 x 17 grid of 289 chunks, about 136 blocks across, fixed
        // by this value rather than by SCAN_RADIUS.
        int chunkRadius = 8;
        // Shifting by 4 turns a block coordinate into a chunk coordinate and floors negatives, so
        // x = -1 lands in chunk -1, not 0.
        int cx = worldPosition.getX() >> 4;
        int cz = worldPosition.getZ() >> 4;
        for (int dcx = -chunkRadius; dcx <= chunkRadius; dcx++)
            for (int dcz = -chunkRadius; dcz <= chunkRadius; dcz++) {
                var chunkPos = new ChunkPos(cx + dcx, cz + dcz);
                // Skipping chunks that are not loaded keeps the scan from loading or generating
                // terrain.
                if (!level.hasChunk(chunkPos.x, chunkPos.z)) continue;
                var chunk = level.getChunk(chunkPos.x, chunkPos.z);
                for (var entry : chunk.getBlockEntities().entrySet()) {
                    var mpos = entry.getKey();
                    var be = entry.getValue();
                    // Only block entities within 32 blocks above or below this block are counted.
                    if (be == null || Math.abs(mpos.getY() - worldPosition.getY()) > 32) continue;

                    if (be instanceof BlazeCannonBlockEntity blazeCannon) {
                        // Any gun state other than IDLE counts as one operator out of one.
                        boolean manned = blazeCannon.getGunState() != BlazeCannonBlockEntity.GunState.IDLE;
                        // Block weapons report a fixed 100/100 health; each type has its own
                        // constant ammo capacity, here 20 shells.
                        weaponEntries.add(new WeaponEntry(idCounter++, WeaponCategory.STATIONARY_DEFENSE,
                            "Blaze Cannon", 100, 100, blazeCannon.countATShells(), 20,
                            manned ? 1 : 0, 1, mpos.immutable()));
                    } else if (be instanceof CrossbowEmplacementBlockEntity crossbowEmplacement) {
                        weaponEntries.add(new WeaponEntry(idCounter++, WeaponCategory.STATIONARY_DEFENSE,
                            "Crossbow Nest", 100, 100, crossbowEmplacement.getAmmo(), 200,
                            0, 1, mpos.immutable()));
                    } else if (be instanceof BunkerBlockEntity bunker) {
                        // Bunkers carry no ammo (0 of 0) and list room for 4 operators, with 0
                        // reported as present.
                        weaponEntries.add(new WeaponEntry(idCounter++, WeaponCategory.STATIONARY_DEFENSE,
                            "Bunker", 100, 100, 0, 0, 0, 4, mpos.immutable()));
                    } else if (be instanceof BreezeBatteryBlockEntity breeze_battery) {
                        // Breeze batteries list zero operator slots, so they add nothing to
                        // getTotalMaxOperators.
                        weaponEntries.add(new WeaponEntry(idCounter++, WeaponCategory.MISSILE_SYSTEM,
                            "Breeze Battery", 100, 100, breeze_battery.getAmmo(), 100,
                            0, 0, mpos.immutable()));
                    } else if (be instanceof BallistaBlockEntity ballista) {
                        weaponEntries.add(new WeaponEntry(idCounter++, WeaponCategory.SIEGE_WEAPON,
                            "Ballista", 100, 100, ballista.getAmmo(), 50,
                            0, 1, mpos.immutable()));
                    } else if (be instanceof MortarBlockEntity mortar) {
                        // Mortar ammo is always reported as 0 of 10.
                        weaponEntries.add(new WeaponEntry(idCounter++, WeaponCategory.SIEGE_WEAPON,
                            "Mortar", 100, 100, 0, 10,
                            0, 1, mpos.immutable()));
                    }
                }
            }

        int siegeChunkRadius = 8;
        var centerChunk = new ChunkPos(worldPosition);
        double scanRadiusSq = SCAN_RADIUS * SCAN_RADIUS;
        // The registry lookup works in whole chunks, so the exact distance check below trims the
        // result to the 128-block sphere.
        for (Entity entity : MilitaryEntityRegistry.getInstance().getEntitiesInChunkRadius(level, centerChunk, siegeChunkRadius)) {
            // The centre is the middle of the block in x and z but its bottom face in y; squared
            // distances avoid a square root.
            if (entity.position().distanceToSqr(worldPosition.getX() + 0.5, worldPosition.getY(), worldPosition.getZ() + 0.5) > scanRadiusSq) continue;
            if (entity instanceof CatapultEntity e) {
                // Health is cast to int, so 12.7 shows as 12; the operator count is the current
                // size of the entity's operator list.
                weaponEntries.add(new WeaponEntry(e.getId(), WeaponCategory.SIEGE_WEAPON,
                    "Catapult", (int)e.getHealth(), (int)e.getMaxHealth(), 0, 0,
                    e.getOperators().size(), 2, e.blockPosition()));
            } else if (entity instanceof BatteringRamEntity e) {
                weaponEntries.add(new WeaponEntry(e.getId(), WeaponCategory.SIEGE_WEAPON,
                    "Battering Ram", (int)e.getHealth(), (int)e.getMaxHealth(), 0, 0,
                    e.getOperators().size(), 4, e.blockPosition()));
            }
        }

        // Enum comparison follows declaration order, then names sort alphabetically; List.sort is
        // stable, so duplicates keep their scan order.
        weaponEntries.sort(java.util.Comparator.comparing((WeaponEntry w) -> w.category).thenComparing(w -> w.name));
        setChanged();
    }

    /**
     * A read-only view, not a copy, so it shows the contents of later scans.
     */
    public List<WeaponEntry> getWeaponEntries() { return Collections.unmodifiableList(weaponEntries); }
    public int getWeaponCount() { return weaponEntries.size(); }
    public int getCountByCategory(WeaponCategory cat) { return (int) weaponEntries.stream().filter(w -> w.category == cat).count(); }
    /**
     * Sums over the current roster only; bunkers, mortars, catapults and rams add 0 ammo.
     */
    public int getTotalAmmo() { return weaponEntries.stream().mapToInt(WeaponEntry::ammo).sum(); }
    public int getTotalManned() { return weaponEntries.stream().mapToInt(WeaponEntry::operators).sum(); }
    public int getTotalMaxOperators() { return weaponEntries.stream().mapToInt(WeaponEntry::maxOperators).sum(); }

    public boolean isTargetMonsters() { return targetMonsters; }
    public void setTargetMonsters(boolean val) { this.targetMonsters = val; setChanged(); }
    public boolean isTargetEnemyPlayers() { return targetEnemyPlayers; }
    public void setTargetEnemyPlayers(boolean val) { this.targetEnemyPlayers = val; setChanged(); }

    public java.util.Set<UUID> getBlacklistedPlayers() { return Collections.unmodifiableSet(blacklistedPlayers); }
    public void addBlacklistedPlayer(UUID uuid) { blacklistedPlayers.add(uuid); setChanged(); }
    /**
     * Seeding the cache here lets the list show the name at once, without a server lookup.
     */
    public void addBlacklistedPlayer(UUID uuid, String name) { blacklistedPlayers.add(uuid); playerNameCache.put(uuid, name); setChanged(); }
    public void removeBlacklistedPlayer(UUID uuid) { blacklistedPlayers.remove(uuid); setChanged(); }
    public java.util.Set<UUID> getWhitelistedPlayers() { return Collections.unmodifiableSet(whitelistedPlayers); }
    public void addWhitelistedPlayer(UUID uuid) { whitelistedPlayers.add(uuid); setChanged(); }
    public void addWhitelistedPlayer(UUID uuid, String name) { whitelistedPlayers.add(uuid); playerNameCache.put(uuid, name); setChanged(); }
    public void removeWhitelistedPlayer(UUID uuid) { whitelistedPlayers.remove(uuid); setChanged(); }

    /**
     * Order follows HashSet iteration, which is unspecified. A UUID with no cached name shows as
     * the first eight characters of its text form.
     */
    public List<String> getBlacklistNames() {
        List<String> names = new ArrayList<>();
        for (UUID uuid : blacklistedPlayers) { String name = playerNameCache.get(uuid); names.add(name != null ? name : uuid.toString().substring(0, 8)); }
        return names;
    }
    public List<String> getWhitelistNames() {
        List<String> names = new ArrayList<>();
        for (UUID uuid : whitelistedPlayers) { String name = playerNameCache.get(uuid); names.add(name != null ? name : uuid.toString().substring(0, 8)); }
        return names;
    }

    /**
     * Server only. For each listed UUID without a cached name it tries the online player list,
     * then the server profile cache. UUIDs found in neither stay uncached and keep showing the
     * short form.
     */
    public void refreshPlayerNameCache() {
        if (level == null || level.isClientSide) return;
        MinecraftServer server = ((ServerLevel) level).getServer(); if (server == null) return;
        java.util.Set<UUID> allUUIDs = new java.util.HashSet<>();
        allUUIDs.addAll(blacklistedPlayers); allUUIDs.addAll(whitelistedPlayers);
        for (UUID uuid : allUUIDs) {
            if (playerNameCache.containsKey(uuid)) continue;
            net.minecraft.server.level.ServerPlayer online = server.getPlayerList().getPlayer(uuid);
            if (online != null) { playerNameCache.put(uuid, online.getGameProfile().getName()); continue; }
            GameProfileCache profileCache = server.getProfileCache();
            if (profileCache != null) {
                Optional<GameProfile> opt = profileCache.get(uuid);
                opt.ifPresent(p -> playerNameCache.put(uuid, p.getName()));
            }
        }
    }

    // --- Per-weapon targeting management ---
    public TargetingOverride getWeaponOverride(int entityId) { return weaponOverrides.get(entityId); }
    /**
     * Passing null removes the override, after which getWeaponOverride returns null for that id.
     */
    public void setWeaponOverride(int entityId, TargetingOverride override) {
        if (override == null) weaponOverrides.remove(entityId); else weaponOverrides.put(entityId, override);
        setChanged();
    }


    /**
     * Each list entry stores the UUID and, when known, the cached name, so names survive a reload
     * without a lookup; overrides store the id and both flags.
     */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putBoolean("TargetMonsters", targetMonsters);
        tag.putBoolean("TargetEnemyPlayers", targetEnemyPlayers);
        ListTag blacklist = new ListTag();
        for (UUID uuid : blacklistedPlayers) { CompoundTag entry = new CompoundTag(); entry.putUUID("UUID", uuid); String name = playerNameCache.get(uuid); if (name != null) entry.putString("Name", name); blacklist.add(entry); }
        tag.put("Blacklist", blacklist);
        ListTag whitelist = new ListTag();
        for (UUID uuid : whitelistedPlayers) { CompoundTag entry = new CompoundTag(); entry.putUUID("UUID", uuid); String name = playerNameCache.get(uuid); if (name != null) entry.putString("Name", name); whitelist.add(entry); }
        tag.put("Whitelist", whitelist);
        ListTag overrides = new ListTag();
        for (var e : weaponOverrides.entrySet()) { CompoundTag ov = new CompoundTag(); ov.putInt("EntityId", e.getKey()); ov.putBoolean("Monsters", e.getValue().targetMonsters); ov.putBoolean("EnemyPlayers", e.getValue().targetEnemyPlayers); overrides.add(ov); }
        tag.put("WeaponOverrides", overrides);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing flag falls back to true, the same default as the field initialisers.
        targetMonsters = tag.contains("TargetMonsters") ? tag.getBoolean("TargetMonsters") : true;
        targetEnemyPlayers = tag.contains("TargetEnemyPlayers") ? tag.getBoolean("TargetEnemyPlayers") : true;
        // The name cache is not cleared here, so names learned before the load stay available.
        blacklistedPlayers.clear();
        ListTag blacklist = tag.getList("Blacklist", Tag.TAG_COMPOUND);
        for (int i = 0; i < blacklist.size(); i++) { CompoundTag entry = blacklist.getCompound(i); UUID uuid = entry.getUUID("UUID"); blacklistedPlayers.add(uuid); if (entry.contains("Name")) playerNameCache.put(uuid, entry.getString("Name")); }
        whitelistedPlayers.clear();
        ListTag whitelist = tag.getList("Whitelist", Tag.TAG_COMPOUND);
        for (int i = 0; i < whitelist.size(); i++) { CompoundTag entry = whitelist.getCompound(i); UUID uuid = entry.getUUID("UUID"); whitelistedPlayers.add(uuid); if (entry.contains("Name")) playerNameCache.put(uuid, entry.getString("Name")); }
        weaponOverrides.clear();
        ListTag overrides = tag.getList("WeaponOverrides", Tag.TAG_COMPOUND);
        for (int i = 0; i < overrides.size(); i++) {
            CompoundTag ov = overrides.getCompound(i);
            // A missing Monsters or EnemyPlayers key reads as false through getBoolean.
            weaponOverrides.put(ov.getInt("EntityId"), new TargetingOverride(ov.getBoolean("Monsters"), ov.getBoolean("EnemyPlayers")));
        }
    }
}
