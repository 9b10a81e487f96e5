/*
 * Keeps the server-side state of one prison block: its tier, facility kind and alliance, guards,
 * warden, links to a court and town hall, and a map of prisoners keyed by UUID. Cell layout and
 * capacity come from PrisonFacilityService surveys and the PrisonCellManager registry, not from
 * fields here. Admission is queued through CustodyTransferService. At runtime a prisoner record is
 * written only by recordIntake, once the registry holds a matching cell reservation for this
 * facility. serverTick periodically resurveys and, every 20 ticks, releases prisoners whose
 * sentences have ended; saved records carrying only an integer entity id are held apart and expire
 * unadmitted.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.crime.CrimeManager;
import com.fenravan.iv.event.PlayerPrisonHandler;
import com.fenravan.iv.prison.CustodyTransferService;
import com.fenravan.iv.prison.MobArrestManager;
import com.fenravan.iv.prison.PrisonCellManager;
import com.fenravan.iv.prison.PrisonFacilityService;
import com.fenravan.iv.prison.PrisonGeometry;
import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.inventory.PrisonMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public class PrisonBlockEntity extends AbstractHousingBlockEntity {
    /**
     * Kept within 1-5 by setPrisonLevel, upgrade and loadAdditional, so the display-name and
     * upgrade-cost switches only ever see those values.
     */
    private int prisonLevel = 1; // clamped to 1-5
    private String facilityKind = "prison";
    private UUID facilityAlliance;
    private int architectureVersion;
    public String getFacilityKind() { return facilityKind; }
    public UUID getFacilityAlliance() { return facilityAlliance; }
    public int getArchitectureVersion() { return architectureVersion; }
    public void configureFacility(String kind, UUID alliance, int version) {
        // Any other kind, including null, is ignored without changing state; a negative version is
        // stored as 0.
        if (kind == null || !Set.of("prison","city_prison","alliance_prison").contains(kind)) return;
        this.facilityKind = kind; this.facilityAlliance = alliance;
        this.architectureVersion = Math.max(0, version); setChanged();
        // On the server the reconfigured entity is passed straight to
        // PrisonFacilityService.ensure, so the facility record reflects the new kind and alliance.
        if (this.level instanceof ServerLevel sl) PrisonFacilityService.ensure(sl, this);
    }
    private final Map<UUID, PrisonerData> prisoners = new HashMap<>();
    /**
     * Keyed by integer entity id; filled only when loading saved entries that lack a UUID, and
     * these entries are saved again and purged by age but never become prisoners.
     */
    private final Map<Integer, PrisonerData> quarantinedLegacyPrisoners = new HashMap<>();
    private final Set<UUID> guards = new HashSet<>();
    private java.util.UUID wardenId = null;
    private BlockPos linkedCourtPos = null;
    private BlockPos linkedTownHallPos = null;
    private java.util.UUID ownerUUID = null;
    private int totalPrisonersServed = 0;
    private int escapees = 0;

    public PrisonBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.PRISON.get(), pos, state);
    }

    @Override
    protected java.util.Map<String, java.util.Set<java.util.UUID>> getOccupantSets() {
        // The live guards set is handed out, not a copy, so changes made through this map change
        // this entity's guards.
        java.util.Map<String, java.util.Set<java.util.UUID>> m = new java.util.HashMap<>();
        m.put("guards", guards);
        return m;
    }
    @Override
    protected int getCapacity() {
        // Each call runs a fresh survey and counts its valid cells; on the client there is no
        // ServerLevel and the capacity is 0.
        return this.level instanceof ServerLevel sl
                ? PrisonFacilityService.validCount(PrisonFacilityService.survey(sl, this, false)) : 0;
    }

    @Override
    public Component getDisplayName() {
        String levelName = switch(prisonLevel) {
            case 1 -> "Small Jail";
            case 2 -> "Medium Prison";
            case 3 -> "Large Prison";
            case 4 -> "Maximum Security Prison";
            case 5 -> "Mega Prison";
            default -> "Prison";
        };
        return Component.literal(levelName + " (Cells: " + getPrisonerCount() + "/" + getCapacity() + ")");
    }

    /**
     * Read-only sync data for PrisonMenu: set ignores writes, and indices 4, 5, 6 and 9 query the
     * facility service on every read.
     */
    private final ContainerData prisonData = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> getPrisonerCount();
                case 1 -> getGuardCount();
                case 2 -> prisonLevel;
                case 3 -> wardenId != null ? 1 : 0;
                case 4 -> getCapacity();
                case 5 -> getReservedCellCount();
                case 6 -> getInvalidCellCount();
                // Encodes the facility kind as 2 for alliance_prison, 1 for city_prison and 0 for
                // plain prison.
                case 7 -> "alliance_prison".equals(facilityKind) ? 2 : "city_prison".equals(facilityKind) ? 1 : 0;
                case 8 -> architectureVersion;
                // Yields 2 while under construction, otherwise 1 once the ensured record reports
                // surveyComplete, else 0; always 0 off the server.
                case 9 -> level instanceof ServerLevel sl ? PrisonFacilityService.isUnderConstruction(sl, worldPosition)
                    ? 2 : PrisonFacilityService.ensure(sl, PrisonBlockEntity.this).surveyComplete ? 1 : 0 : 0;
                default -> 0;
            };
        }
        @Override public void set(int index, int value) {}
        @Override public int getCount() { return 10; }
    };

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory playerInventory, Player player) {
        return new PrisonMenu(id, playerInventory, worldPosition, prisonData);
    }

    public int getPrisonLevel() {
        return prisonLevel;
    }

    public void setPrisonLevel(int level) {
        this.prisonLevel = Math.max(1, Math.min(5, level));
        setChanged();
    }

    public void upgrade() {
        if (prisonLevel < 5) {
            prisonLevel++;
            setChanged();
        }
    }

    public int getUpgradeCost() {
        return switch(prisonLevel) {
            // The cost doubles per tier; at tier 5 it is 0, matching upgrade, which does nothing
            // there.
            case 1 -> 8000;
            case 2 -> 16000;
            case 3 -> 32000;
            case 4 -> 64000;
            default -> 0;
        };
    }

    public java.util.UUID getOwnerUUID() {
        return ownerUUID;
    }

    public void setOwnerUUID(java.util.UUID uuid) {
        this.ownerUUID = uuid;
        setChanged();
    }

    public int getPrisonerCount() {
        return prisoners.size();
    }

    public boolean hasSpace() {
        if (!(level instanceof ServerLevel sl)) return false;
        PrisonCellManager.PrisonData p = PrisonFacilityService.survey(sl, this, false);
        // Space means the registry can find a free cell for the surveyed prison's id, which is not
        // the same as prisoners.size() being below getCapacity().
        return PrisonCellManager.get(sl).findFreeCell(p.prisonId) != null;
    }

    public int getReservedCellCount() {
        if (!(level instanceof ServerLevel sl)) return 0;
        PrisonCellManager.PrisonData p = PrisonFacilityService.ensure(sl, this);
        return (int) p.cells.values().stream().filter(c -> c.reserved).count();
    }
    public int getInvalidCellCount() {
        return level instanceof ServerLevel sl
                ? (int) PrisonFacilityService.ensure(sl, this).cells.values().stream()
                        .filter(c -> !c.structurallyValid).count() : 0;
    }
    /**
     * Accepts an intake only if PrisonCellManager already reserves exactly this cell for the
     * prisoner in the facility at this block's position.
     */
    public boolean recordIntake(java.util.UUID id, int legacyEntityId, java.util.UUID caseId, long until, int cell, String crime) {
        if (!(level instanceof ServerLevel sl) || id == null) return false;
        var reservation = PrisonCellManager.get(sl).getCellForPrisoner(id);
        var facility = PrisonCellManager.get(sl).getPrisonForPrisoner(id);
        if (reservation == null || facility == null || reservation.cellNumber != cell
                || !facility.prisonPos.equals(worldPosition)) return false;
        PrisonerData existing = prisoners.get(id);
        // A repeat intake for an already-celled prisoner changes nothing and succeeds only when it
        // carries the same case id.
        if (existing != null && existing.cellNumber >= 0) return Objects.equals(existing.caseId, caseId);
        PrisonerData d = existing != null ? existing : new PrisonerData();
        d.entityUUID = id; d.entityId = legacyEntityId; d.caseId = caseId; d.cellNumber = cell;
        // The sentence becomes the ticks left until the deadline, clamped to 1..Integer.MAX_VALUE;
        // for example, until = now + 2400 gives 2400, and a deadline already passed gives 1.
        d.sentenceStartTime = sl.getGameTime(); d.sentenceTicks = (int) Math.min(Integer.MAX_VALUE, Math.max(1L, until - sl.getGameTime()));
        // The served counter rises only for a prisoner not already in the map, so reusing an
        // uncelled record does not count twice.
        d.crimeType = crime; d.released = false; prisoners.put(id, d); if (existing == null) totalPrisonersServed++; setChanged(); return true;
    }
    public void forgetIntake(java.util.UUID id) { if (prisoners.remove(id) != null) setChanged(); }

    public boolean admitPrisoner(Entity entity, int sentenceTicks, String crimeType) {
        if (entity == null) return false;
        return admitPrisoner(entity.getUUID(), entity.getId(), sentenceTicks, crimeType);
    }

    public boolean admitPrisoner(java.util.UUID entityUUID, int lastKnownEntityId, int sentenceTicks, String crimeType) {
        // Requires a positive sentence and an outstanding arrest warrant, checked through both
        // CrimeManager lookups.
        if (entityUUID == null || sentenceTicks <= 0 || !(level instanceof ServerLevel sl)) return false;
        CrimeManager crimes = CrimeManager.get(sl);
        if (!crimes.hasArrestWarrant(entityUUID) && !crimes.hasArrestWarrantByUUID(entityUUID)) return false;
        Entity e = sl.getEntity(entityUUID);
        boolean player = sl.getServer().getPlayerList().getPlayer(entityUUID) != null;
        if (player) return false; // online players are not admitted through this intake
        // A custody transfer already pending, or an existing prisoner record, counts as success
        // without starting a new case.
        if (CustodyTransferService.pending(sl, entityUUID) || isPrisoner(entityUUID)) return true;
        java.util.UUID caseId = java.util.UUID.randomUUID();
        // This method never writes to prisoners itself; it opens a fresh case id and queues the
        // transfer, and player is always false here because online players returned earlier. An
        // unloaded entity is named by its UUID string.
        return CustodyTransferService.enqueue(sl, caseId, entityUUID, player,
            e != null ? e.getName().getString() : entityUUID.toString(), worldPosition,
            worldPosition, ownerUUID, facilityAlliance, sentenceTicks, crimeType, 0);
    }

    /** Resolves a runtime entity id to the loaded entity and admits it by UUID. */
    @Deprecated
    public boolean admitPrisoner(int entityId, int sentenceTicks, String crimeType) {
        // Works only while the entity is loaded, since the runtime id is resolved through the
        // level; otherwise it returns false.
        if (!(level instanceof ServerLevel sl)) return false;
        Entity e = sl.getEntity(entityId);
        return e != null && admitPrisoner(e, sentenceTicks, crimeType);
    }
    
    /**
     * Admit a resident into the prison cells with their own configured sentence.
     * Issues an arrest warrant if none exists and clears it again when admission fails.
     */
    public boolean admitResidentByOwner(int entityId, java.util.UUID playerUUID,
                                       int sentenceTicks, String crimeType) {
        // The free-cell check comes before any warrant is issued, so a full prison leaves the
        // warrant state untouched.
        if (playerUUID == null || !hasSpace()) return false;
        if (!(level instanceof ServerLevel sl)) return false;

        CrimeManager cm = CrimeManager.get(sl);
        boolean hadWarrant = cm.hasArrestWarrantByUUID(playerUUID);
        if (!hadWarrant) cm.issueArrestWarrantByUUID(playerUUID, playerUUID.toString(), crimeType, ownerUUID);
        boolean admitted = admitPrisoner(playerUUID, entityId, sentenceTicks, crimeType);
        // The temporary warrant is removed only if this call created it; a warrant that existed
        // beforehand stays after a failed admission.
        if (!admitted && !hadWarrant) cm.clearWarrantByUUID(playerUUID);
        return admitted;
    }

    /** Prisoner membership keyed by UUID. */
    public boolean isPrisoner(java.util.UUID entityUUID) {
        return entityUUID != null && prisoners.containsKey(entityUUID);
    }
    
    public PrisonerData getPrisonerData(java.util.UUID entityUUID) {
        return entityUUID != null ? prisoners.get(entityUUID) : null;
    }

    @Deprecated public boolean isPrisoner(int entityId) { return findPrisonerData(entityId) != null; }
    @Deprecated public PrisonerData getPrisonerData(int entityId) { return findPrisonerData(entityId); }

    /**
     * Resolves through the loaded entity's UUID, so an unloaded entity yields null even when it
     * has a record.
     */
    private PrisonerData findPrisonerData(int entityId) {
        if (!(level instanceof ServerLevel sl)) return null;
        Entity e = sl.getEntity(entityId);
        return e != null ? prisoners.get(e.getUUID()) : null;
    }
    
    public boolean releasePrisoner(java.util.UUID entityUUID) {
        if (entityUUID == null || !(level instanceof ServerLevel sl)) return false;
        PrisonerData data = prisoners.get(entityUUID);
        if (data == null) return false;
        var player = PlayerPrisonHandler.getPrisonData(entityUUID);
        // Players are released through PlayerPrisonHandler and dropped from this map without any
        // teleport or registry release here.
        if (player != null) {
            PlayerPrisonHandler.releasePlayer(entityUUID); forgetIntake(entityUUID);
            return true;
        }
        // If the entity is not loaded, the record stays and false is returned, so the next 20-tick
        // check tries again.
        Entity e = sl.getEntity(entityUUID); if (e == null) return false;
        PrisonCellManager registry = PrisonCellManager.get(sl);
        PrisonCellManager.PrisonData p = PrisonFacilityService.survey(sl, this, false);
        // Prefer the release point, fall back to the intake point; only teleport to a safe position.
        BlockPos exit = PrisonGeometry.safe(sl, p.releasePos) ? p.releasePos : p.intakePos;
        // Riding stops first so the teleport moves the entity alone; the +0.5 offsets centre it on
        // the block.
        if (exit != null && PrisonGeometry.safe(sl, exit)) { e.stopRiding(); e.teleportTo(exit.getX()+0.5, exit.getY(), exit.getZ()+0.5); }
        // The registry release, record removal and persistent-flag removal happen even when no
        // safe exit was found and the entity stayed put.
        registry.releasePrisoner(entityUUID, sl); forgetIntake(entityUUID); e.getPersistentData().remove("iv_in_prison");
        MobArrestManager.get(sl).release(entityUUID);
        // The announced position is the chosen exit whenever one exists, even if the entity was
        // not moved there, and otherwise its current block.
        CustodyTransferService.announceRelease(sl, entityUUID, false, e.getName().getString(), exit != null ? exit : e.blockPosition());
        return true;
    }
    
    @Deprecated
    public boolean releasePrisoner(int entityId) {
        if (!(level instanceof ServerLevel sl)) return false;
        Entity e = sl.getEntity(entityId);
        return e != null && releasePrisoner(e.getUUID());
    }


    public List<java.util.UUID> checkAndReleasePrisoners() {
        List<java.util.UUID> released = new ArrayList<>();
        if (!(level instanceof ServerLevel sl)) return released;
        long now = sl.getGameTime();
        // Iterates a copy, because releasePrisoner removes entries from prisoners through
        // forgetIntake.
        for (var entry : new ArrayList<>(prisoners.entrySet())) {
            var playerData = PlayerPrisonHandler.getPrisonData(entry.getKey());
            // Players use PlayerPrisonHandler's own end time; other prisoners use start plus
            // sentence ticks.
            long end = playerData != null ? playerData.sentenceEndTime
                    : entry.getValue().sentenceStartTime + entry.getValue().sentenceTicks;
            if (now >= end && releasePrisoner(entry.getKey())) released.add(entry.getKey());
        }
        // Quarantined entries expire by age, with at least one tick; for example start 100 and
        // sentenceTicks 0 is removed once now reaches 101.
        if (quarantinedLegacyPrisoners.entrySet().removeIf(e -> now - e.getValue().sentenceStartTime >= Math.max(1, e.getValue().sentenceTicks))) setChanged();
        return released;
    }
    
    public java.util.Map<java.util.UUID, PrisonerData> getPrisoners() {
        return Collections.unmodifiableMap(prisoners);
    }
    
    /**
     * Example: sentenceTicks 2400, started at 1000, now 1600 gives 2400 - 600 = 1800; unknown
     * prisoners or a missing level give 0.
     */
    public long getRemainingSentence(java.util.UUID entityUUID) {
        PrisonerData data = getPrisonerData(entityUUID);
        if (data == null || level == null) return 0;
        long elapsed = level.getGameTime() - data.sentenceStartTime;
        return Math.max(0, data.sentenceTicks - elapsed);
    }
    @Deprecated
    public long getRemainingsentence(int entityId) {
        PrisonerData data = findPrisonerData(entityId);
        if (data == null || level == null) return 0;
        return Math.max(0, data.sentenceTicks - (level.getGameTime() - data.sentenceStartTime));
    }
    
    public java.util.Set<java.util.UUID> getGuardIds() {
        return Collections.unmodifiableSet(guards);
    }
    
    public int getGuardCount() {
        return guards.size();
    }
    
    public int getMaxGuards() {
        // Tier 1 allows 2 guards and tier 5 allows 6.
        return 1 + prisonLevel;
    }
    
    public boolean addGuard(java.util.UUID guardId) {
        // The cap is checked first, so at the cap even an id already present returns false.
        if (guards.size() >= getMaxGuards()) return false;
        if (guards.add(guardId)) {
            setChanged();
            return true;
        }
        return false;
    }
    
    public boolean removeGuard(java.util.UUID guardId) {
        if (guards.remove(guardId)) {
            setChanged();
            return true;
        }
        return false;
    }
    
    public java.util.UUID getWardenId() {
        return wardenId;
    }
    
    public void setWardenId(java.util.UUID id) {
        this.wardenId = id;
        setChanged();
    }
    
    public BlockPos getLinkedCourtPos() {
        return linkedCourtPos;
    }
    
    public void setLinkedCourtPos(BlockPos pos) {
        this.linkedCourtPos = pos;
        setChanged();
    }
    
    public BlockPos getLinkedTownHallPos() {
        return linkedTownHallPos;
    }
    
    public void setLinkedTownHallPos(BlockPos pos) {
        this.linkedTownHallPos = pos;
        setChanged();
    }
    
    @Override
    public void onLoad() {
        super.onLoad();
        if (level instanceof ServerLevel sl) {
            PrisonFacilityService.ensure(sl, this);
        }
        // Links only when no town hall is stored, so a saved link survives reloads unchanged.
        if (level != null && !level.isClientSide && this.linkedTownHallPos == null) {
            autoLinkToTownHall();
        }
    }
    
    private void autoLinkToTownHall() {
        if (!(level instanceof ServerLevel sl)) return;
        // Searches with a radius argument of 8; on a hit, the link is stored here and the prison
        // is registered with that town hall.
        TownHallBlockEntity th = TownHallBlockEntity.findNearestTownHall(sl, worldPosition, 8);
        if (th != null) {
            this.linkedTownHallPos = th.getBlockPos().immutable();
            th.registerPrison(worldPosition);
            setChanged();
        }
    }

    /**
     * Locate the nearest prison within the radius by scanning only chunks that are already loaded;
     * no chunk is loaded by this search.
     */
    public static PrisonBlockEntity findNearestLoaded(ServerLevel level, BlockPos center, int radiusBlocks) {
        PrisonBlockEntity nearest = null;
        // Starts from the radius squared, so prisons beyond the radius never qualify; with <=, a
        // later prison at an equal distance replaces an earlier one.
        double bestDistance = (double) radiusBlocks * radiusBlocks;
        // Rounds the block radius up to whole chunks; radius 8 gives (8 + 15) >> 4 = 1, so a 3 by
        // 3 chunk square is scanned.
        int radiusChunks = Math.max(0, (radiusBlocks + 15) >> 4);
        int centerChunkX = center.getX() >> 4, centerChunkZ = center.getZ() >> 4;
        for (int dx = -radiusChunks; dx <= radiusChunks; dx++) {
            for (int dz = -radiusChunks; dz <= radiusChunks; dz++) {
                // getChunkNow returns null for chunks that are not loaded, which are skipped
                // instead of being loaded.
                LevelChunk chunk = level.getChunkSource().getChunkNow(centerChunkX + dx, centerChunkZ + dz);
                if (chunk == null) continue;
                for (BlockEntity be : chunk.getBlockEntities().values()) {
                    if (!(be instanceof PrisonBlockEntity prison)) continue;
                    double dist = center.distSqr(prison.getBlockPos());
                    if (dist <= bestDistance) { bestDistance = dist; nearest = prison; }
                }
            }
        }
        return nearest;
    }
    
    public int getTotalPrisonersServed() {
        return totalPrisonersServed;
    }
    
    public int getEscapees() {
        return escapees;
    }
    
    public void recordEscape() {
        this.escapees++;
        setChanged();
    }
    
    /** Resurveys the facility once every 1200 ticks (staggered by position) and checks
     * sentences once every 20 ticks. */
    public static void serverTick(ServerLevel level, BlockPos pos, BlockState state,
                                  PrisonBlockEntity be) {
        // Adding the packed position spreads resurveys of different prisons across the 1200-tick
        // cycle; floorMod keeps the result non-negative when asLong is negative.
        if (Math.floorMod(level.getGameTime() + pos.asLong(), 1200) == 0)
            PrisonFacilityService.survey(level, be, false);
        if (level.getGameTime() % 20 == 0) {
            List<java.util.UUID> released = be.checkAndReleasePrisoners();
            for (java.util.UUID entityUUID : released) {
                IntelligentVillagers.LOGGER.info("Prisoner {} released from prison at {}",
                        entityUUID, pos);
            }
        }
    }
    
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("prisonLevel", prisonLevel);
        // The kind is saved as is; the alliance is written only when set, and loading maps a
        // missing key back to null.
        tag.putString("FacilityKind", facilityKind); tag.putInt("ArchitectureVersion", architectureVersion);
        if (facilityAlliance != null) tag.putUUID("FacilityAlliance", facilityAlliance);
        tag.putInt("totalPrisonersServed", totalPrisonersServed);
        tag.putInt("escapees", escapees);
        if (ownerUUID != null) tag.putUUID("ownerUUID", ownerUUID);
        if (wardenId != null) tag.putUUID("wardenId", wardenId);
        if (linkedCourtPos != null) tag.putLong("linkedCourtPos", linkedCourtPos.asLong());
        if (linkedTownHallPos != null) tag.putLong("linkedTownHallPos", linkedTownHallPos.asLong());

        ListTag guardsTag = new ListTag();
        for (java.util.UUID g : guards) {
            CompoundTag gTag = new CompoundTag();
            gTag.putUUID("id", g);
            guardsTag.add(gTag);
        }
        tag.put("guards", guardsTag);

        // Each prisoner's UUID is written again from the map key, so the saved entry matches the
        // key it is loaded under.
        ListTag prisonersTag = new ListTag();
        for (var entry : prisoners.entrySet()) {
            CompoundTag pTag = entry.getValue().toNBT();
            pTag.putUUID("entityUUID", entry.getKey());
            prisonersTag.add(pTag);
        }
        tag.put("prisoners", prisonersTag);
        ListTag oldTag = new ListTag();
        for (var entry : quarantinedLegacyPrisoners.entrySet()) {
            // Legacy entries drop any UUID and keep their integer id, so on reload they fall back
            // into quarantine rather than the prisoner map.
            CompoundTag pTag = entry.getValue().toNBT(); pTag.remove("entityUUID");
            pTag.putInt("entityId", entry.getKey()); oldTag.add(pTag);
        }
        tag.put("legacyPrisoners", oldTag);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing key reads as 0, which the clamp turns into tier 1.
        prisonLevel = Math.max(1, Math.min(5, tag.getInt("prisonLevel")));
        facilityKind = tag.contains("FacilityKind") ? tag.getString("FacilityKind") : "prison";
        facilityAlliance = tag.hasUUID("FacilityAlliance") ? tag.getUUID("FacilityAlliance") : null;
        architectureVersion = tag.getInt("ArchitectureVersion");
        totalPrisonersServed = tag.getInt("totalPrisonersServed");
        escapees = tag.getInt("escapees");
        if (tag.contains("ownerUUID")) {
            this.ownerUUID = tag.getUUID("ownerUUID");
        }
        if (tag.contains("wardenId")) wardenId = tag.getUUID("wardenId");
        if (tag.contains("linkedCourtPos"))
            linkedCourtPos = BlockPos.of(tag.getLong("linkedCourtPos"));
        if (tag.contains("linkedTownHallPos"))
            linkedTownHallPos = BlockPos.of(tag.getLong("linkedTownHallPos"));

        guards.clear();
        // NBT type 9 is a list and 10 is a compound, so a guards tag of any other type leaves the
        // set empty.
        if (tag.contains("guards", 9)) {
            ListTag guardsTag = tag.getList("guards", 10);
            for (int i = 0; i < guardsTag.size(); i++) {
                guards.add(guardsTag.getCompound(i).getUUID("id"));
            }
        }

        // Both maps are cleared first so a reload replaces, rather than merges with, the in-memory
        // state.
        prisoners.clear();
        quarantinedLegacyPrisoners.clear();
        if (tag.contains("prisoners", 9)) {
            ListTag prisonersTag = tag.getList("prisoners", 10);
            for (int i = 0; i < prisonersTag.size(); i++) {
                CompoundTag pTag = prisonersTag.getCompound(i);
                PrisonerData data = PrisonerData.fromNBT(pTag);
                // Entries carrying neither a UUID nor an integer entityId (type 3) are dropped.
                if (data.entityUUID != null) prisoners.put(data.entityUUID, data);
                // entries with only an int id are kept aside and never admitted
                else if (pTag.contains("entityId", 3)) quarantinedLegacyPrisoners.put(pTag.getInt("entityId"), data);
            }
        }
        if (tag.contains("legacyPrisoners", 9)) {
            ListTag oldTag = tag.getList("legacyPrisoners", 10);
            for (int i = 0; i < oldTag.size(); i++) {
                CompoundTag pTag = oldTag.getCompound(i);
                if (pTag.contains("entityId", 3))
                    quarantinedLegacyPrisoners.putIfAbsent(pTag.getInt("entityId"), PrisonerData.fromNBT(pTag));
            }
        }
    }
    
    /**
     * One prisoner record; cellNumber -1 means no cell has been recorded yet, and recordIntake
     * treats any value of 0 or more as already admitted.
     */
    public static class PrisonerData {
        public int entityId;
        public java.util.UUID entityUUID;  // Stable UUID for proper cross-chunk tracking
        public java.util.UUID caseId;
        public long sentenceStartTime;
        public int sentenceTicks;
        public String crimeType;
        public boolean released;
        public int cellNumber = -1; // Cell number this prisoner is assigned to
        
        public CompoundTag toNBT() {
            CompoundTag tag = new CompoundTag();
            tag.putInt("entityId", entityId);
            if (entityUUID != null) tag.putUUID("entityUUID", entityUUID);
            if (caseId != null) tag.putUUID("caseId", caseId);
            tag.putLong("sentenceStartTime", sentenceStartTime);
            tag.putInt("sentenceTicks", sentenceTicks);
            // A null crime type is saved as an empty string, so it loads back as "" rather than
            // null.
            tag.putString("crimeType", crimeType != null ? crimeType : "");
            tag.putBoolean("released", released);
            tag.putInt("cellNumber", cellNumber);
            return tag;
        }
        
        public static PrisonerData fromNBT(CompoundTag tag) {
            PrisonerData data = new PrisonerData();
            data.entityId = tag.getInt("entityId");
            data.caseId = tag.hasUUID("caseId") ? tag.getUUID("caseId") : null;
            if (tag.hasUUID("entityUUID")) data.entityUUID = tag.getUUID("entityUUID");
            data.sentenceStartTime = tag.getLong("sentenceStartTime");
            data.sentenceTicks = tag.getInt("sentenceTicks");
            data.crimeType = tag.getString("crimeType");
            data.released = tag.getBoolean("released");
            // Older tags without cellNumber load as -1, the same as the field default, while a
            // missing caseId or entityUUID stays null.
            data.cellNumber = tag.contains("cellNumber") ? tag.getInt("cellNumber") : -1;
            return data;
        }
    }
}
