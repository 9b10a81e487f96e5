/*
 * Keeps a persisted, per-level registry of construction sites. Each site is a deduplicated list of
 * target block positions and states, indexed by chunk, and checked against the live world every
 * tick under a shared budget. Results flow to a bound blueprint or project through callbacks, to a
 * sign block the manager places beside the site, and to nearby players as paged packets.
 * attachRental and attachBuilder create or reuse a site and install its binding. queueWorldChange
 * and the bound observer queue changed cells for tick to audit. finish and cancel end a site,
 * which then lingers until its sign is gone.
 */
package com.fenravan.iv.citizen.construction;

import com.fenravan.iv.admin.AdminSafeZoneManager;
import com.fenravan.iv.citizen.blueprint.BlueprintStateMatcher;
import com.fenravan.iv.citizen.blueprint.BuildBlockEntry;
import com.fenravan.iv.citizen.blueprint.BuildBlueprint;
import com.fenravan.iv.citizen.blueprint.BuildProject;
import com.fenravan.iv.economy.ChunkLeaseManager;
import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.net.s2c.ConstructionSiteS2C;
import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.level.block.ConstructionSiteSignBlock;
import com.fenravan.iv.world.level.block.entity.BuildersHutBlockEntity;
import com.fenravan.iv.world.level.block.entity.ConstructionSiteSignBlockEntity;

import java.util.ArrayDeque;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ConstructionSiteManager extends SavedData {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConstructionSiteManager.class);
    private static final String DATA_NAME = "iv_construction_sites";
    /**
     * Maximum number of cell observations per tick, shared by all sites.
     */
    private static final int WORLD_BUDGET = 256;
    /**
     * Maximum observations for one site during its single turn in a tick.
     */
    private static final int SITE_BUDGET = 32;
    /**
     * Cap on queued changed cells per site; once reached, further queued positions are dropped.
     */
    private static final int DIRTY_LIMIT = 1024;
    /**
     * Maximum site packets sent to one player per page round.
     */
    private static final int PAGES_PER_PLAYER = 4;
    /**
     * Blocks added on every side of a site's bounds to decide which players are subscribed.
     */
    private static final double VIEW_DISTANCE = 128.0;

    /**
     * Site id to site, in insertion order; the id is the rental id or the project id.
     */
    private final Map<UUID, Site> sites = new LinkedHashMap<>();
    /**
     * Chunk key to the ids of every site with at least one target in that chunk; used by
     * queueWorldChange and the sign overlap check.
     */
    private final Map<Long, Set<UUID>> byChunk = new HashMap<>();
    /**
     * Round-robin audit rotation; tick takes ids from the front and puts live ones back at the
     * end.
     */
    private final ArrayDeque<UUID> auditOrder = new ArrayDeque<>();
    /**
     * Per-player subscriptions, held only in memory and never saved.
     */
    private final Map<UUID, PlayerViews> players = new HashMap<>();

    /**
     * Loads the level's saved instance, or creates an empty one, under DATA_NAME.
     */
    public static ConstructionSiteManager get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(new Factory<>(ConstructionSiteManager::new, ConstructionSiteManager::load), DATA_NAME);
    }

    /**
     * Reuses previousId when given so a re-rented job keeps its site, sign and progress. Returns
     * the id so the caller can pass it back next time. The binding never reports cancellation, so
     * a rental ends only through finish or cancel.
     */
    public UUID attachRental(ServerLevel level, UUID previousId, UUID workerId, UUID owner, String name, BuildBlueprint blueprint, Predicate<BlockPos> mayPlaceSign, Runnable invalidateMaterials) {
        UUID siteId = previousId != null ? previousId : UUID.randomUUID();
        Site site = attach(siteId, owner, blueprint.getAnchor(), name, blueprint.getAllBlocks());
        // The old binding's detach clears the blueprint observer, so it must run before the new
        // observer is installed a few lines below, or the new observer would be wiped.
        detachBinding(site);
        site.signPermission = mayPlaceSign;
        site.binding = new Binding(blueprint,
                (pos, observed) -> {
                    // Captured before the blueprint is changed. Example: a cell was marked done
                    // and the world now shows it missing, so it is reopened; true differs from
                    // false and the material cache is invalidated.
                    boolean before = blueprint.isBlockCompleted(pos);
                    if (Boolean.TRUE.equals(observed)) {
                        blueprint.markBlockCompleted(pos);
                    } else {
                        blueprint.reopenBlock(pos);
                    }
                    if (before != Boolean.TRUE.equals(observed)) {
                        invalidateMaterials.run();
                    }
                },
                () -> false,
                () -> blueprint.setConstructionObserver(null));
        blueprint.setConstructionObserver(site::queue);
        // Reopens a site that was finished or sealed. The audit restarts over all cells, and the
        // version bump makes every view resend its header.
        site.jobFinished = false;
        site.sealed = false;
        site.progress.restartAudit();
        site.metadataVersion++;
        // Tries the sign straight away instead of waiting for the next once-a-second pass.
        updateSign(level, site);
        return siteId;
    }

    public void attachBuilder(ServerLevel level, BuildProject project, BuildersHutBlockEntity hut) {
        // A cancelled project never gets a binding; its site, if one exists, is marked cancelled
        // instead.
        if (project.getStatus() == BuildProject.ProjectStatus.CANCELLED) {
            cancel(project.getProjectId());
            return;
        }
        Site existing = sites.get(project.getProjectId());
        // Compared by reference, so repeated calls for the same project object return before the
        // audit is restarted.
        if (existing != null && existing.binding != null && existing.binding.identity == project) {
            return;
        }
        Site site = attach(project.getProjectId(), project.getOwnerUUID(), project.getBuildLocation(),
                project.getBlueprintName(), project.getConstructionBlocks());
        detachBinding(site);
        site.binding = new Binding(project,
                (pos, observed) -> {
                    // The hut is marked for saving only when the project reports that the cell's
                    // state really changed.
                    if (project.syncConstructionCell(pos, Boolean.TRUE.equals(observed))) {
                        hut.setChanged();
                    }
                },
                () -> project.getStatus() == BuildProject.ProjectStatus.CANCELLED,
                () -> project.setConstructionObserver(null));
        project.setConstructionObserver(site::queue);
        site.jobFinished = false;
        site.sealed = false;
        site.progress.restartAudit();
        site.metadataVersion++;
        updateSign(level, site);
    }

    /**
     * Builds or reuses the site for an id. Duplicate positions collapse, with the last state
     * winning at the first position's place. Example: entries A(stone), B, A(oak) become [A oak,
     * B].
     */
    private Site attach(UUID id, UUID owner, BlockPos origin, String name, java.util.List<BuildBlockEntry> source) {
        Map<BlockPos, BlockState> unique = new LinkedHashMap<>();
        for (BuildBlockEntry entry : source) {
            unique.put(entry.getPosition().immutable(), entry.getBlockState());
        }
        java.util.List<Target> targets = unique.entrySet().stream()
                .map(entry -> new Target(entry.getKey(), entry.getValue()))
                .toList();
        Site old = sites.get(id);
        // An unchanged, live site is returned as is so its progress survives. The name is not
        // compared, so a rename alone does not rebuild the site.
        if (old != null && !old.cancelled && old.targets.equals(targets)
                && Objects.equals(old.owner, owner) && old.origin.equals(origin)) {
            return old;
        }
        // A rebuilt site starts with empty saved progress. It keeps the old sign and hidden
        // players.
        Site site = new Site(id, owner, origin, name, targets, new long[0]);
        if (old != null) {
            detachBinding(old);
            site.sign = old.sign;
            site.hidden.addAll(old.hidden);
            unindex(old);
            // Dropping the views forces the next refreshInterest to create fresh ones, which start
            // with a full snapshot.
            for (PlayerViews views : players.values()) {
                views.views.remove(id);
            }
        }
        sites.put(id, site);
        index(site);
        setDirty();
        return site;
    }

    /**
     * Unbinds the site but keeps it registered and audited. Sign placement falls back to only the
     * world and ownership checks in mayPlaceSign.
     */
    public void detach(UUID id) {
        Site site = sites.get(id);
        if (site != null) {
            detachBinding(site);
            site.signPermission = pos -> true;
        }
    }

    /**
     * Finished or cancelled sites stay registered so the sign can show the final state. They are
     * only removed when their sign is removed, or when they have no sign.
     */
    public void finish(UUID id) {
        Site site = sites.get(id);
        if (site == null || site.cancelled) {
            return;
        }
        detach(id);
        // Lets tick seal the site once the ledger reports that every cell is complete.
        site.jobFinished = true;
        site.metadataVersion++;
        setDirty();
    }

    public void cancel(UUID id) {
        Site site = sites.get(id);
        if (site == null || site.cancelled) {
            return;
        }
        detach(id);
        // A cancelled site is skipped by the audit, shown as not visible to clients, and dropped
        // from interest at the next refresh.
        site.cancelled = true;
        site.metadataVersion++;
        setDirty();
    }

    private static void detachBinding(Site site) {
        if (site.binding != null) {
            site.binding.detach.run();
        }
        site.binding = null;
    }

    /**
     * Has no effect on sealed sites, whose progress is frozen, or on cancelled ones.
     */
    public void requestAudit(UUID id) {
        Site site = sites.get(id);
        if (site != null && !site.cancelled && !site.sealed) {
            site.progress.restartAudit();
            site.metadataVersion++;
        }
    }

    public void queueWorldChange(BlockPos pos) {
        // The arithmetic shift floors, so x = -1 maps to chunk -1, not chunk 0. Site.queue ignores
        // positions that are not targets.
        Set<UUID> affected = byChunk.get(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
        if (affected == null) {
            return;
        }
        for (UUID id : affected) {
            Site site = sites.get(id);
            if (site != null && !site.cancelled && !site.sealed) {
                site.queue(pos);
            }
        }
    }

    public void tick(ServerLevel level) {
        long gameTime = level.getGameTime();
        int work = WORLD_BUDGET;
        // Each id is taken at most once per tick, even when budget remains. Example: ten sites
        // wanting 32 cells each use 256 across the first eight; the other two are first in line
        // next tick.
        int attempts = auditOrder.size();
        while (work > 0 && attempts-- > 0 && !auditOrder.isEmpty()) {
            UUID id = auditOrder.removeFirst();
            Site site = sites.get(id);
            // An id whose site was removed is dropped from the rotation by not being re-added.
            if (site == null) {
                continue;
            }
            // Re-added before the checks, so cancelled and sealed sites stay in the rotation; they
            // cost an attempt but no work.
            auditOrder.addLast(id);
            if (site.binding != null && site.binding.cancelled.getAsBoolean()) {
                cancel(id);
            }
            if (site.cancelled || site.sealed) {
                continue;
            }
            int allowed = Math.min(SITE_BUDGET, work);
            int observed = 0;
            // Also bounded by the target count, so a small site is not observed more times per
            // turn than it has cells.
            while (observed < allowed && observed < site.targets.size()) {
                int index;
                // Even slots drain queued world changes and odd slots advance the audit, so
                // neither starves the other. Example: with 5 queued, slots 0, 2, 4, 6 and 8 take
                // them and the rest go to the audit. With nothing queued, every slot audits.
                if ((observed & 1) == 0 && !site.dirtyWorld.isEmpty()) {
                    Iterator<Integer> it = site.dirtyWorld.iterator();
                    index = it.next();
                    it.remove();
                } else {
                    index = site.progress.nextAuditIndex();
                }
                // A negative audit index ends this site's turn, even if queued changes remain for
                // a later tick.
                if (index < 0) {
                    break;
                }
                observe(level, site, index);
                observed++;
                work--;
            }
            // Sealing stops further auditing and pins the shown percent at 100.
            if (site.jobFinished && site.progress.isComplete()) {
                site.sealed = true;
                site.metadataVersion++;
                setDirty();
            }
        }
        if (gameTime % 20L == 0L) {
            // Iterates over a copy because updateSign can remove sites from the map.
            for (Site site : java.util.List.copyOf(sites.values())) {
                updateSign(level, site);
            }
            refreshInterest(level);
        }
        // Page sends run every fifth tick; sign and interest refreshes run every twentieth.
        if (gameTime % 5L == 0L) {
            sendPages(level);
        }
    }

    private void observe(ServerLevel level, Site site, int index) {
        Target target = site.targets.get(index);
        // Unloaded chunks are not read or loaded. The index is still used up: a queued one is not
        // re-queued.
        if (!loaded(level, target.pos)) {
            return;
        }
        boolean completed = BlueprintStateMatcher.matches(target.state, level.getBlockState(target.pos));
        int before = site.percent();
        // The ledger reports whether the cell's shown done flag flipped. Only then are viewer
        // dirty bits set and the data saved, because done flags are persisted.
        boolean displayChanged = site.progress.observe(index, completed);
        if (site.binding != null) {
            // The binding sees every observation, not only changes; its callback decides whether
            // anything moved.
            site.binding.observe.accept(target.pos, completed);
        }
        if (displayChanged) {
            for (View view : site.viewers.values()) {
                view.dirty.set(index);
            }
            site.metadataVersion++;
            setDirty();
        } else if (before != site.percent()) {
            site.metadataVersion++;
        }
    }

    public void toggle(ServerLevel level, ServerPlayer player, BlockPos signPos, UUID id) {
        Site site = sites.get(id);
        // The player must be in this level and within 8 blocks of the sign centre (64 is 8
        // squared), and the sign must be this site's current sign.
        if (site == null || site.cancelled || !signPos.equals(site.sign) || player.serverLevel() != level
                || player.distanceToSqr(signPos.getX() + 0.5, signPos.getY() + 0.5, signPos.getZ() + 0.5) > 64.0) {
            return;
        }
        long now = level.getGameTime();
        // Allows one toggle per player per game tick, so a repeated interaction in the same tick
        // does not flip the state twice.
        if (site.lastToggle.getOrDefault(player.getUUID(), Long.MIN_VALUE) == now) {
            return;
        }
        site.lastToggle.put(player.getUUID(), now);
        // remove returns true when the player was hidden, meaning the preview is now being turned
        // on.
        boolean enable = site.hidden.remove(player.getUUID());
        if (!enable) {
            site.hidden.add(player.getUUID());
        }
        // Subscribes even outside view range. The reset view is sent at once as a full snapshot
        // starting at cell 0; when hiding, that packet carries no cells and a not-visible header.
        View view = subscribe(player.getUUID(), site);
        view.reset = true;
        view.cursor = 0;
        view.dirty.clear();
        sendPage(level, player, view);
        player.displayClientMessage(Component.translatable(enable
                ? "construction.intelligentvillagers.preview_on"
                : "construction.intelligentvillagers.preview_off"), true);
        // Hidden players are saved with the site.
        setDirty();
    }

    /**
     * Forgets the player's views and toggle times without sending any packet.
     */
    public void resetPlayerSession(UUID playerId) {
        PlayerViews removed = players.remove(playerId);
        if (removed == null) {
            return;
        }
        for (View view : removed.views.values()) {
            view.site.viewers.remove(playerId);
            view.site.lastToggle.remove(playerId);
        }
    }

    private void refreshInterest(ServerLevel level) {
        // Holds only players in this level. Players elsewhere, including other dimensions, lose
        // their views below without a removal packet.
        Set<UUID> online = new HashSet<>();
        for (ServerPlayer player : level.players()) {
            UUID id = player.getUUID();
            online.add(id);
            PlayerViews views = players.computeIfAbsent(id, ignored -> new PlayerViews());
            Set<UUID> inRange = new HashSet<>();
            for (Site site : sites.values()) {
                // Cancelled sites never count as in range, so their viewers get a removal packet
                // here.
                if (!site.cancelled && site.bounds.inflate(VIEW_DISTANCE).contains(player.position())) {
                    inRange.add(site.id);
                    subscribe(id, site);
                }
            }
            Iterator<Map.Entry<UUID, View>> it = views.views.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, View> entry = it.next();
                if (!inRange.contains(entry.getKey())) {
                    // operation 2: remove the site from the client
                    PacketDistributor.sendToPlayer(player, packet(level, entry.getValue().site, id, 2, java.util.List.of()));
                    entry.getValue().site.viewers.remove(id);
                    it.remove();
                }
            }
        }
        Iterator<Map.Entry<UUID, PlayerViews>> offline = players.entrySet().iterator();
        while (offline.hasNext()) {
            Map.Entry<UUID, PlayerViews> entry = offline.next();
            if (!online.contains(entry.getKey())) {
                for (View view : entry.getValue().views.values()) {
                    view.site.viewers.remove(entry.getKey());
                    view.site.lastToggle.remove(entry.getKey());
                }
                offline.remove();
            }
        }
    }

    /**
     * Idempotent. A newly created view starts with reset set, so its first page is a full
     * snapshot.
     */
    private View subscribe(UUID player, Site site) {
        PlayerViews views = players.computeIfAbsent(player, ignored -> new PlayerViews());
        View view = views.views.computeIfAbsent(site.id, ignored -> new View(site));
        site.viewers.put(player, view);
        return view;
    }

    private void sendPages(ServerLevel level) {
        for (ServerPlayer player : level.players()) {
            PlayerViews views = players.get(player.getUUID());
            if (views == null || views.views.isEmpty()) {
                continue;
            }
            java.util.List<View> active = new java.util.ArrayList<>(views.views.values());
            int remaining = PAGES_PER_PLAYER;
            // Looks at each view about once per round. Example: with 2 views the scan runs 4
            // times, so each view may send two pages.
            int scanned = Math.max(active.size(), PAGES_PER_PLAYER);
            while (remaining > 0 && scanned-- > 0) {
                // The turn counter persists across rounds so views take turns fairly; floorMod
                // keeps the index valid if the counter overflows to negative.
                View view = active.get(Math.floorMod(views.turn++, active.size()));
                if (sendPage(level, player, view)) {
                    remaining--;
                }
            }
        }
    }

    /**
     * Sends at most one packet for a view and returns whether one was sent. A full sweep goes out
     * in chunks of up to 512 cells from the cursor. After the sweep, or between sweep chunks when
     * cells changed, dirty cells go out as deltas.
     */
    private boolean sendPage(ServerLevel level, ServerPlayer player, View view) {
        Site site = view.site;
        boolean visible = !site.hidden.contains(player.getUUID()) && !site.cancelled;
        // operation 0: full snapshot, 1: incremental update
        int operation = view.reset ? 0 : 1;
        boolean metadata = view.reset || view.metadata != site.metadataVersion;
        java.util.List<ConstructionSiteS2C.Cell> cells = new java.util.ArrayList<>();
        if (visible) {
            // The && binds tighter than the ||. Deltas are sent when the last page was a sweep
            // chunk and cells changed, or when the sweep has already finished.
            if (view.preferDelta && !view.dirty.isEmpty() || view.cursor >= site.targets.size()) {
                for (int index = view.dirty.nextSetBit(0); index >= 0 && cells.size() < 512; index = view.dirty.nextSetBit(index + 1)) {
                    Target target = site.targets.get(index);
                    cells.add(new ConstructionSiteS2C.Cell(target.pos,
                            site.progress.isDone(index) || target.state.isAir() ? null : target.state));
                    view.dirty.clear(index);
                }
                view.preferDelta = false;
            } else {
                // Example: 1300 targets take sweep pages at cursor 0, 512 and 1024, with delta
                // pages able to slip in between.
                int end = Math.min(site.targets.size(), view.cursor + 512);
                while (view.cursor < end) {
                    int index = view.cursor++;
                    Target target = site.targets.get(index);
                    // Done and air cells are left out of the sweep, so the client shows only what
                    // is still missing.
                    if (!site.progress.isDone(index) && !target.state.isAir()) {
                        cells.add(new ConstructionSiteS2C.Cell(target.pos, target.state));
                    }
                    // Dirty bits for swept cells are cleared because the sweep already sent their
                    // current state.
                    view.dirty.clear(index);
                }
                view.preferDelta = true;
            }
        }
        // Returns false so sendPages does not count a page that sent nothing.
        if (!metadata && cells.isEmpty()) {
            return false;
        }
        PacketDistributor.sendToPlayer(player, packet(level, site, player.getUUID(), operation, cells));
        view.reset = false;
        view.metadata = site.metadataVersion;
        return true;
    }

    private static ConstructionSiteS2C packet(ServerLevel level, Site site, UUID player, int operation, java.util.List<ConstructionSiteS2C.Cell> cells) {
        return new ConstructionSiteS2C(
                level.dimension().location(), site.id, operation,
                site.sign != null ? site.sign : site.origin,
                site.name,
                !site.hidden.contains(player) && !site.cancelled,
                site.progress.completed(), site.progress.total(), site.percent(), site.status(),
                java.util.List.copyOf(cells));
    }

    /**
     * Updates or places the site's sign and removes ended sites that have no sign.
     */
    private void updateSign(ServerLevel level, Site site) {
        // A loaded sign whose block entity carries this site's id is simply refreshed with current
        // progress.
        if (site.sign != null && loaded(level, site.sign)
                && level.getBlockEntity(site.sign) instanceof ConstructionSiteSignBlockEntity sign
                && site.id.equals(sign.getSiteId())) {
            sign.update(site.id, site.name, site.progress.completed(), site.progress.total(), site.percent(), site.status());
            return;
        }
        // An ended site with no sign has nothing left to show, so it is dropped for good.
        if ((site.cancelled || site.sealed) && site.sign == null) {
            sites.remove(site.id);
            unindex(site);
            setDirty();
            return;
        }
        if (site.cancelled || site.sealed || level.getGameTime() < site.nextSignAttempt) {
            return;
        }
        if (site.sign != null && !loaded(level, site.sign)) {
            return;
        }
        // Placement is retried at most every 200 ticks.
        site.nextSignAttempt = level.getGameTime() + 200L;
        int minX = (int) site.bounds.minX;
        // Bounds maxima are exclusive, so subtracting 1 gives the last occupied block coordinate.
        int maxX = (int) site.bounds.maxX - 1;
        int minZ = (int) site.bounds.minZ;
        int maxZ = (int) site.bounds.maxZ - 1;
        java.util.List<BlockPos> candidates = new java.util.ArrayList<>();
        // Makes 32 candidate columns, 8 along each side and two blocks outside the bounds. North
        // and west start at the min corner, south and east at the max corner. They are sorted by
        // distance from the origin, and every candidate shares the origin's y.
        for (int i = 0; i < 8; i++) {
            candidates.add(new BlockPos(minX + i, site.origin.getY(), minZ - 2));
            candidates.add(new BlockPos(minX - 2, site.origin.getY(), minZ + i));
            candidates.add(new BlockPos(maxX - i, site.origin.getY(), maxZ + 2));
            candidates.add(new BlockPos(maxX + 2, site.origin.getY(), maxZ - i));
        }
        candidates.sort(java.util.Comparator.comparingDouble(pos -> pos.distSqr(site.origin)));
        for (BlockPos column : candidates) {
            if (!loaded(level, column)) {
                continue;
            }
            // The heightmap gives the first y above the top motion-blocking, non-leaf block, so
            // the sign stands on the surface.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.getX(), column.getZ());
            BlockPos pos = new BlockPos(column.getX(), y, column.getZ());
            // The spot must be loaded, inside the world and border, not a target cell, permitted,
            // empty air with no fluid, and above a block with a sturdy top face.
            if (!loaded(level, pos) || !loaded(level, pos.below()) || !level.isInWorldBounds(pos) || !level.getWorldBorder().isWithinBounds(pos)
                    || site.indices.containsKey(pos) || !mayPlaceSign(level, site, pos)
                    || !level.getBlockState(pos).isAir() || !level.getFluidState(pos).isEmpty()
                    || !level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)) {
                continue;
            }
            boolean overlapsOtherSite = false;
            // Only sites indexed in the sign's own chunk are checked, with their bounds grown by
            // one block.
            Set<UUID> nearbySites = byChunk.get(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
            if (nearbySites != null) {
                for (UUID nearbyId : nearbySites) {
                    Site nearby = sites.get(nearbyId);
                    if (nearby != null && nearby.bounds.inflate(1.0).contains(pos.getX() + 0.5, y + 0.5, pos.getZ() + 0.5)) {
                        overlapsOtherSite = true;
                        break;
                    }
                }
            }
            if (overlapsOtherSite) {
                continue;
            }
            // The sign faces the nearest horizontal direction of the vector from the origin to the
            // sign.
            Direction facing = Direction.getNearest(pos.getX() - site.origin.getX(), 0.0f, pos.getZ() - site.origin.getZ());
            // If placement fails, or leaves no matching block entity, the next candidate is tried.
            if (!level.setBlock(pos, ModBlocks.CONSTRUCTION_SITE_SIGN.get().defaultBlockState()
                    .setValue(ConstructionSiteSignBlock.FACING, facing), Block.UPDATE_ALL)
                    || !(level.getBlockEntity(pos) instanceof ConstructionSiteSignBlockEntity sign)) {
                continue;
            }
            site.sign = pos.immutable();
            site.metadataVersion++;
            sign.update(site.id, site.name, site.progress.completed(), site.progress.total(), site.percent(), site.status());
            setDirty();
            return;
        }
    }

    private static boolean mayPlaceSign(ServerLevel level, Site site, BlockPos pos) {
        // With mobGriefing off, signs are never placed automatically.
        if (!level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) {
            return false;
        }
        ChunkPos chunk = new ChunkPos(pos);
        if (AdminSafeZoneManager.isAdminSafeZone(chunk)) {
            return false;
        }
        UUID owner = ChunkOwnership.getChunkOwner(chunk);
        // A chunk owned by another player is off limits; unowned chunks pass this check.
        if (owner != null && !owner.equals(site.owner)) {
            return false;
        }
        if (site.owner != null && !ChunkLeaseManager.canModifyBlocks(chunk.toLong(), site.owner)) {
            return false;
        }
        // The rental's own predicate when bound to a rental; otherwise the allow-all default.
        return site.signPermission.test(pos);
    }

    /**
     * Ignores removals of any block other than the site's current sign. Resetting the cooldown
     * lets an active site place a replacement at the next once-a-second pass, while an ended site
     * is dropped.
     */
    public void signRemoved(UUID id, BlockPos pos) {
        Site site = sites.get(id);
        if (site == null || !pos.equals(site.sign)) {
            return;
        }
        site.sign = null;
        site.nextSignAttempt = 0L;
        site.metadataVersion++;
        if (site.cancelled || site.sealed) {
            sites.remove(id);
            unindex(site);
        }
        setDirty();
    }

    private static boolean loaded(ServerLevel level, BlockPos pos) {
        // getChunkNow returns null for chunks that are not loaded and never loads one.
        return level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null;
    }

    private void index(Site site) {
        for (long chunk : site.chunks) {
            byChunk.computeIfAbsent(chunk, ignored -> new HashSet<>()).add(site.id);
        }
        // New sites join the end of the audit rotation.
        auditOrder.addLast(site.id);
    }

    private void unindex(Site site) {
        for (long chunk : site.chunks) {
            Set<UUID> ids = byChunk.get(chunk);
            if (ids != null) {
                ids.remove(site.id);
                if (ids.isEmpty()) {
                    byChunk.remove(chunk);
                }
            }
        }
        // Linear scan of the rotation; only the first occurrence is removed.
        auditOrder.remove(site.id);
    }

    private static String cleanName(String name) {
        // Null or blank names become "Blueprint", control characters become spaces, and the result
        // is cut to 160 characters.
        String clean = name == null || name.isBlank() ? "Blueprint" : name.replaceAll("[\\p{Cntrl}]", " ");
        return clean.substring(0, Math.min(160, clean.length()));
    }

    /**
     * Saves identity, sign, flags, done bits, hidden players and targets. Bindings, views, queued
     * changes, sign cooldowns and metadata versions are not saved, so sites load unbound until an
     * attach call binds them again.
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("Version", 1);
        ListTag list = new ListTag();
        for (Site site : sites.values()) {
            CompoundTag data = new CompoundTag();
            data.putUUID("Id", site.id);
            if (site.owner != null) {
                data.putUUID("Owner", site.owner);
            }
            data.putLong("Origin", site.origin.asLong());
            if (site.sign != null) {
                data.putLong("Sign", site.sign.asLong());
            }
            data.putString("Name", site.name);
            data.putBoolean("JobFinished", site.jobFinished);
            data.putBoolean("Cancelled", site.cancelled);
            data.putBoolean("Sealed", site.sealed);
            data.putLongArray("Done", site.progress.saveDone());
            ListTag hidden = new ListTag();
            for (UUID player : site.hidden) {
                CompoundTag item = new CompoundTag();
                item.putUUID("Player", player);
                hidden.add(item);
            }
            data.put("Hidden", hidden);
            ListTag blocks = new ListTag();
            for (Target target : site.targets) {
                CompoundTag item = new CompoundTag();
                item.putLong("Pos", target.pos.asLong());
                item.put("State", NbtUtils.writeBlockState(target.state));
                blocks.add(item);
            }
            data.put("Targets", blocks);
            list.add(data);
        }
        tag.put("Sites", list);
        return tag;
    }

    public static ConstructionSiteManager load(CompoundTag tag, HolderLookup.Provider registries) {
        ConstructionSiteManager manager = new ConstructionSiteManager();
        // 10 is the NBT compound tag type id.
        ListTag list = tag.getList("Sites", 10);
        for (int i = 0; i < list.size(); i++) {
            // Any runtime failure skips only that site, which is logged with its list index.
            try {
                CompoundTag data = list.getCompound(i);
                ListTag blocks = data.getList("Targets", 10);
                java.util.List<Target> targets = new java.util.ArrayList<>(blocks.size());
                Set<BlockPos> unique = new HashSet<>();
                for (int j = 0; j < blocks.size(); j++) {
                    CompoundTag block = blocks.getCompound(j);
                    BlockPos pos = BlockPos.of(block.getLong("Pos"));
                    // A duplicate position rejects the whole site, matching the deduplication done
                    // in attach.
                    if (!unique.add(pos)) {
                        throw new IllegalArgumentException("Duplicate saved target");
                    }
                    targets.add(new Target(pos, NbtUtils.readBlockState(
                            registries.lookupOrThrow(Registries.BLOCK), block.getCompound("State"))));
                }
                Site site = new Site(data.getUUID("Id"), data.hasUUID("Owner") ? data.getUUID("Owner") : null,
                        BlockPos.of(data.getLong("Origin")), data.getString("Name"), targets, data.getLongArray("Done"));
                site.sign = data.contains("Sign") ? BlockPos.of(data.getLong("Sign")) : null;
                site.jobFinished = data.getBoolean("JobFinished");
                site.cancelled = data.getBoolean("Cancelled");
                site.sealed = data.getBoolean("Sealed");
                ListTag hidden = data.getList("Hidden", 10);
                for (int j = 0; j < hidden.size(); j++) {
                    CompoundTag item = hidden.getCompound(j);
                    if (item.hasUUID("Player")) {
                        site.hidden.add(item.getUUID("Player"));
                    }
                }
                manager.sites.put(site.id, site);
                manager.index(site);
            } catch (RuntimeException exception) {
                LOGGER.warn("Skipping invalid saved construction site {}", i, exception);
            }
        }
        return manager;
    }

    /**
     * One expected block: where it goes and the state it must match.
     */
    private record Target(BlockPos pos, BlockState state) {
    }

    /**
     * One player's sync state for one site.
     */
    private static final class View {
        final Site site;
        /**
         * Indexes of cells whose shown state changed since they were last sent.
         */
        final BitSet dirty = new BitSet();
        /**
         * Next cell index of the full sweep; at or past the target count, the sweep is done.
         */
        int cursor;
        /**
         * Makes the next packet a full snapshot, operation 0.
         */
        boolean reset = true;
        /**
         * Set after a sweep chunk so the next page prefers pending deltas.
         */
        boolean preferDelta;
        /**
         * Last metadata version sent; -1 never matches, so the first page always carries a header.
         */
        long metadata = -1;

        View(Site site) {
            this.site = site;
        }
    }

    private static final class PlayerViews {
        final Map<UUID, View> views = new LinkedHashMap<>();
        /**
         * Round-robin counter for picking the next view to page.
         */
        int turn;
    }

    private static final class Site {
        final UUID id;
        final UUID owner;
        final BlockPos origin;
        final String name;
        final java.util.List<Target> targets;
        /**
         * Position to target index, used by queue and by the sign check for target cells.
         */
        final Map<BlockPos, Integer> indices = new HashMap<>();
        final Set<Long> chunks = new HashSet<>();
        final Set<UUID> hidden = new HashSet<>();
        final Map<UUID, Long> lastToggle = new HashMap<>();
        final Map<UUID, View> viewers = new HashMap<>();
        /**
         * Deduplicated queue of changed target indexes, taken in insertion order.
         */
        final LinkedHashSet<Integer> dirtyWorld = new LinkedHashSet<>();
        final ConstructionProgressLedger progress;
        final AABB bounds;
        BlockPos sign;
        Binding binding;
        Predicate<BlockPos> signPermission = pos -> true;
        long metadataVersion;
        /**
         * Game time before which sign placement is not retried.
         */
        long nextSignAttempt;
        boolean jobFinished;
        boolean cancelled;
        boolean sealed;

        Site(UUID id, UUID owner, BlockPos origin, String name, java.util.List<Target> source, long[] saved) {
            this.id = id;
            this.owner = owner;
            this.origin = origin.immutable();
            this.name = cleanName(name);
            this.targets = java.util.List.copyOf(source);
            // Only non-air targets are marked here for the ledger.
            BitSet counted = new BitSet(source.size());
            // Bounds start at the origin, so they always contain it even if it is not a target.
            // Example: targets at x 0 to 4 with origin x 2 give minX 0 and maxX 5, exclusive.
            int minX = origin.getX(), maxX = minX, minY = origin.getY(), maxY = minY,
                    minZ = origin.getZ(), maxZ = minZ;
            for (int i = 0; i < source.size(); i++) {
                Target target = source.get(i);
                indices.put(target.pos, i);
                chunks.add(ChunkPos.asLong(target.pos.getX() >> 4, target.pos.getZ() >> 4));
                if (!target.state.isAir()) {
                    counted.set(i);
                }
                minX = Math.min(minX, target.pos.getX());
                maxX = Math.max(maxX, target.pos.getX());
                minY = Math.min(minY, target.pos.getY());
                maxY = Math.max(maxY, target.pos.getY());
                minZ = Math.min(minZ, target.pos.getZ());
                maxZ = Math.max(maxZ, target.pos.getZ());
            }
            this.bounds = new AABB(minX, minY, minZ, maxX + 1, maxY + 1, maxZ + 1);
            this.progress = new ConstructionProgressLedger(source.size(), counted, saved);
        }

        // 0 = in progress, 1 = complete, 2 = cancelled, 3 = job finished with blocks still missing
        int status() {
            return cancelled ? 2
                    : sealed || progress.isComplete() ? 1
                    : jobFinished ? 3
                    : 0;
        }

        int percent() {
            // A sealed site always reports 100 regardless of the ledger.
            return sealed ? 100 : progress.percent();
        }

        void queue(BlockPos pos) {
            Integer index = indices.get(pos);
            // Positions that are not targets are ignored. When the queue is full, new indexes are
            // dropped, and repeats collapse into one entry.
            if (index != null && dirtyWorld.size() < DIRTY_LIMIT) {
                dirtyWorld.add(index);
            }
        }
    }

    /**
     * Callbacks tying a site to the object that drives it: observe passes each observed cell on,
     * cancelled is polled by tick, and detach unhooks the observer.
     */
    private static final class Binding {
        /**
         * Compared by reference in attachBuilder to spot a repeated attach of the same project.
         */
        final Object identity;
        final BiConsumer<BlockPos, Boolean> observe;
        final BooleanSupplier cancelled;
        final Runnable detach;

        Binding(Object identity, BiConsumer<BlockPos, Boolean> observe, BooleanSupplier cancelled, Runnable detach) {
            this.identity = identity;
            this.observe = observe;
            this.cancelled = cancelled;
            this.detach = detach;
        }
    }
}
