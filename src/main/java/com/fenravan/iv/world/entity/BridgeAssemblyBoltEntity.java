/*
 * A bolt that flies to one chosen support block, anchors there, and drives a bridge build, syncing
 * start, span, progress and phase to clients for rendering. Worker bolts come from launch, which
 * checks range, loaded chunks and line of sight up front and marks the bolt initialized. Crossbow
 * shots from players are checked on their first server tick by initializePlayerBuild, which plans
 * the build and records a per-level player-to-bolt claim in PLAYER_SHOTS. After onHitBlock anchors
 * the bolt, tick advances the builder until it finishes. Every removal path runs releaseAssembly,
 * which calls the builder's rollback and frees the claim.
 */
package com.fenravan.iv.world.entity;

import com.fenravan.iv.pathfinding.terrain.TerrainBridgeBuilder;
import com.fenravan.iv.pathfinding.terrain.TerrainGapAnalyzer;
import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.registry.ModItems;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/** A bridge-assembly bolt: its flight, the synced assembly render state, and the shooter's single active-shot claim. */
public final class BridgeAssemblyBoltEntity extends AbstractArrow {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Assembly start block. It begins as the owner's block position, is passed to the gap
     * analysis, and is then replaced by the gap's edge feet for player builds.
     */
    private static final EntityDataAccessor<BlockPos> START = SynchedEntityData.defineId(BridgeAssemblyBoltEntity.class,
        EntityDataSerializers.BLOCK_POS);
    /**
     * Span is clamped to 1..24 whenever it is set; the default 0 means no visual is configured, so
     * getAssemblyStart returns null.
     */
    private static final EntityDataAccessor<Integer> SPAN = SynchedEntityData.defineId(BridgeAssemblyBoltEntity.class,
        EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> PROGRESS = SynchedEntityData.defineId(BridgeAssemblyBoltEntity.class,
        EntityDataSerializers.FLOAT);
    /**
     * Phase codes: 0 in flight, 1 anchored, 2 complete, 3 aborted. Clients run arrow physics only
     * in phase 0.
     */
    private static final EntityDataAccessor<Byte> PHASE = SynchedEntityData.defineId(BridgeAssemblyBoltEntity.class,
        EntityDataSerializers.BYTE);
    /**
     * Per level, maps a player UUID to the UUID of that player's one active bolt. The weak keys
     * let a dropped level's map be collected, and every access in this class runs on the server
     * thread.
     */
    private static final Map<ServerLevel, Map<UUID, UUID>> PLAYER_SHOTS = new WeakHashMap<>();

    /**
     * Hitting any other block aborts the bolt.
     */
    private BlockPos expectedSupport;
    /** Planned on the first server tick of a player shot, from the analysed gap. */
    private TerrainBridgeBuilder playerBuild;
    /**
     * True only for a ServerPlayer owner firing from a crossbow. Without it, a bolt that launch
     * did not initialize aborts on its first server tick.
     */
    private boolean playerShot;
    private boolean initialized;
    private boolean anchored;
    /**
     * Both removal hooks call releaseAssembly; this flag makes the second call a no-op.
     */
    private boolean releasing;
    /**
     * Set only once the claim is stored, so releaseAssembly removes only a mapping this bolt
     * created.
     */
    private UUID claimedPlayer;
    /**
     * Server ticks lived: over 80 aborts a bolt still in flight, and over 1000 aborts any bolt.
     */
    private int age;
    private int completedTicks;
    /**
     * Rotation captured at impact and reapplied after the arrow tick in which the bolt anchors.
     */
    private float impactYaw;
    private float impactPitch;

    /**
     * Type-level constructor, also used by launch. A bolt built only through it, such as one
     * loaded from a save, has playerShot and initialized false and so aborts on its first server
     * tick.
     */
    public BridgeAssemblyBoltEntity(EntityType<? extends BridgeAssemblyBoltEntity> type, Level level) {
        super(type, level);
        this.setBaseDamage(0.0);
        this.setNoGravity(true);
        this.pickup = Pickup.DISALLOWED;
    }

    public BridgeAssemblyBoltEntity(Level level, LivingEntity owner, ItemStack ammo, @Nullable ItemStack weapon) {
        super(ModEntities.BRIDGE_ASSEMBLY_BOLT.get(), owner, level, ammo.copyWithCount(1), weapon);
        this.setBaseDamage(0.0);
        this.setNoGravity(true);
        this.pickup = Pickup.DISALLOWED;
        // The shooter's block position becomes the start point that analyzeShot receives.
        this.entityData.set(START, owner.blockPosition());
        this.playerShot = owner instanceof ServerPlayer && weapon != null
            && weapon.is(Items.CROSSBOW);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(START, BlockPos.ZERO); builder.define(SPAN, 0); builder.define(PROGRESS, 0.0F); builder.define(PHASE, (byte) 0);
    }

    /**
     * Returns null when off the server thread, when the worker is dead or in another level, when
     * the target is over 32 blocks away, when the flight box is not loaded, or when the first
     * block hit is not exactly landingSupport.
     */
    @Nullable public static BridgeAssemblyBoltEntity launch(ServerLevel level, LivingEntity worker, BlockPos landingSupport) {
        if (!level.getServer().isSameThread() || worker.level() != level || !worker.isAlive()) return null;
        Vec3 from = new Vec3(worker.getX(), worker.getEyeY() - 0.1D, worker.getZ());
        Vec3 aim = Vec3.atCenterOf(landingSupport);
        // The squared distance is compared with 1024, which is 32 blocks.
        if (from.distanceToSqr(aim) > 32.0D * 32.0D || !loadedFlight(level, new AABB(from, aim).inflate(0.3D))) return null;
        // The line of sight must reach exactly the landing support block.
        var hit = level.clip(new ClipContext(from, aim, ClipContext.Block.COLLIDER,
            ClipContext.Fluid.ANY, worker));
        if (hit.getType() != HitResult.Type.BLOCK || !hit.getBlockPos().equals(landingSupport)) return null;
        BridgeAssemblyBoltEntity bolt = new BridgeAssemblyBoltEntity(ModEntities.BRIDGE_ASSEMBLY_BOLT.get(), level);
        bolt.setOwner(worker); bolt.setPos(from); bolt.expectedSupport = landingSupport.immutable(); bolt.initialized = true;
        bolt.entityData.set(START, worker.blockPosition());
        // Example: a worker at (0,64,0) and a support at (10,63,0) are 11 apart by Manhattan
        // distance, so the span is 10; any result is clamped to 1..24.
        bolt.entityData.set(SPAN, Math.min(24, Math.max(1, worker.blockPosition().distManhattan(landingSupport) - 1)));
        // Fires along the exact delta at speed 1.6 with zero inaccuracy.
        Vec3 delta = aim.subtract(from); bolt.shoot(delta.x, delta.y, delta.z, 1.6F, 0.0F);
        return level.addFreshEntity(bolt) ? bolt : null;
    }

    /**
     * For each level, a claim whose bolt still exists is aborted, and that bolt's releaseAssembly
     * clears the entry. A claim whose bolt is gone is removed directly, and the two-argument
     * remove drops it only if it still names that bolt.
     */
    public static void abortPlayerShots(ServerPlayer player) {
        var server = player.getServer();
        if (server == null || !server.isSameThread()) return;
        for (ServerLevel level : server.getAllLevels()) {
            Map<UUID, UUID> active = PLAYER_SHOTS.get(level);
            UUID boltId = active == null ? null : active.get(player.getUUID());
            if (boltId == null) continue;
            if (level.getEntity(boltId) instanceof BridgeAssemblyBoltEntity bolt && player.getUUID().equals(bolt.claimedPlayer)) bolt.abort();
            else {
                active.remove(player.getUUID(), boltId);
                if (active.isEmpty()) PLAYER_SHOTS.remove(level);
            }
        }
    }

    public static void abortServerShots(MinecraftServer server) {
        if (server == null || !server.isSameThread()) return;
        for (ServerLevel level : server.getAllLevels()) {
            Map<UUID, UUID> active = PLAYER_SHOTS.get(level);
            if (active == null) continue;
            // Iterates over a copy because each abort discards a bolt, and its releaseAssembly
            // edits this same map.
            for (UUID boltId : List.copyOf(active.values())) {
                if (level.getEntity(boltId) instanceof BridgeAssemblyBoltEntity bolt) bolt.abort();
            }
            // Drops the whole level map, including claims whose bolt entity was not found.
            PLAYER_SHOTS.remove(level);
        }
    }

    @Override public void tick() {
        // Clients run arrow physics only while in flight, so an anchored or finished bolt stays
        // still on screen.
        if (this.level().isClientSide) { if (this.getAssemblyPhase() == 0) super.tick(); return; }
        if (!(this.level() instanceof ServerLevel level) || !level.getServer().isSameThread()) return;
        // A dead or removed owner ends the bolt even in the middle of a build, and the removal
        // rolls the build back.
        if (++this.age > 1000 || this.getOwner() == null || !this.getOwner().isAlive() || this.getOwner().isRemoved()) {
            abort(); return;
        }
        // Runs once. Launched worker bolts skip this because launch sets initialized.
        if (!this.initialized) {
            this.initialized = true;
            if (!this.playerShot || !(this.getOwner() instanceof ServerPlayer player) || !initializePlayerBuild(level, player)) { abort(); return; }
        }
        if (this.anchored) {
            int phase = this.getAssemblyPhase();
            // A completed bolt lingers 10 ticks before it is discarded.
            if (phase == 2) { if (++this.completedTicks >= 10) discard(); return; }
            // An anchored worker bolt has no builder, so it stays until the age limit, the owner's
            // death or an outside removal.
            if (this.playerBuild != null) {
                boolean done = this.playerBuild.tickBuild(level);
                // The visual shows complete only when the build finished without failing.
                updateAssemblyVisual(this.playerBuild.getAssemblyProgress(), done && !this.playerBuild.failed());
                if (done) {
                    this.feedback(this.playerBuild.failed() ? "iv.bridge.failed" : "iv.bridge.completed");
                    discard();
                }
            }
            return;
        }
        // Flight is only simulated while the swept box stays loaded and within bounds.
        if (this.age > 80 || !loadedFlight(level, this.getBoundingBox().minmax(this.getBoundingBox().move(this.getDeltaMovement())))) {
            abort();
        } else {
            super.tick();
            if (this.anchored) { this.setYRot(impactYaw); this.setXRot(impactPitch); }
        }
    }

    /**
     * Checks run in order, and each failure logs a reason and usually shows the player a message.
     * Only a shot that passes every check stores the claim and returns true.
     */
    private boolean initializePlayerBuild(ServerLevel level, ServerPlayer player) {
        Map<UUID, UUID> active = PLAYER_SHOTS.computeIfAbsent(level, ignored -> new HashMap<>());
        UUID previous = active.get(player.getUUID());
        // An earlier claim blocks this shot only while its bolt entity still exists; a stale entry
        // is overwritten at the end of this method.
        if (previous != null && level.getEntity(previous) != null) { logRejected(player, "active_shot", null, null); feedback("iv.bridge.failed"); return false; }
        // A squared speed under 0.01 means under 0.1 blocks per tick.
        Vec3 velocity = this.getDeltaMovement(); if (velocity.lengthSqr() < 0.01D) { logRejected(player, "zero_velocity", null, null); return false; }
        // Traces 32 blocks ahead along the current velocity.
        Vec3 end = this.position().add(velocity.normalize().scale(32.0D));
        if (!loadedFlight(level, new AABB(this.position(), end).inflate(0.3D))) { logRejected(player, "unloaded_or_out_of_bounds_flight", null, null); feedback("iv.bridge.invalid_shot"); return false; }
        HitResult result = level.clip(new ClipContext(this.position(), end,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, this));
        if (!(result instanceof BlockHitResult impact) || result.getType() != HitResult.Type.BLOCK) { logRejected(player, "no_block_hit", null, null); feedback("iv.bridge.invalid_shot"); return false; }
        var hitPosition = result.getLocation();
        var gapResult = TerrainGapAnalyzer.analyzeShot(level, this.entityData.get(START), this.getX(), this.getY(), this.getZ(),
            hitPosition.x, hitPosition.y, hitPosition.z, impact.getBlockPos(), impact.getDirection());
        TerrainGapAnalyzer.GapAnalysis gap = gapResult.gap();
        if (!gapResult.successful()) { logRejected(player, gapResult.failure().name().toLowerCase(Locale.ROOT), impact, gap); feedback("iv.bridge.invalid_shot"); return false; }
        // Gaps of 4 blocks or fewer are rejected.
        if (gap.length() <= 4) { logRejected(player, "span_too_short", impact, gap); feedback("iv.bridge.invalid_shot"); return false; }
        // The block struck must be the support that the gap analysis picked.
        if (!gap.assemblySupport().equals(impact.getBlockPos())) { logRejected(player, "impact_support_mismatch", impact, gap); feedback("iv.bridge.invalid_shot"); return false; }
        // Adds up kit counts over every inventory slot.
        int kits = 0; for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot); if (stack.is(ModItems.HANGING_BRIDGE_KIT.get())) kits += stack.getCount();
        }
        // One kit per 8 blocks of span, rounded up. For example, a length of 12 gives (12+7)/8 = 2
        // kits, and a length of 5 gives 1.
        if (kits < (gap.length() + 7) / 8) { logRejected(player, "materials_missing", impact, gap); feedback("iv.bridge.materials_missing"); return false; }
        this.playerBuild = TerrainBridgeBuilder.planPlayer(level, player, gap);
        if (this.playerBuild == null) { logRejected(player, "builder_site_or_permission_rejected", impact, gap); feedback("iv.bridge.invalid_shot"); return false; }
        if (!this.playerBuild.reserveAssemblyKits(level)) { logRejected(player, "kit_escrow_failed", impact, gap); feedback("iv.bridge.materials_missing"); return false; }
        this.expectedSupport = gap.assemblySupport();
        configureAssemblyVisual(gap.edgeFeet(), gap.length());
        active.put(player.getUUID(), this.getUUID()); this.claimedPlayer = player.getUUID();
        LOGGER.info("Bridge bolt accepted: player={} start={} edge={} support={} landing={} span={} deckCells={} railCells={} endpoint=({},{},{})",
            player.getScoreboardName(), this.entityData.get(START), gap.edgeFeet(), expectedSupport, gap.landingFeet(), gap.length(),
            gap.deckFeet().size(), gap.railFeet().size(), gap.renderEndX(), gap.renderEndY(), gap.renderEndZ());
        return true;
    }

    /**
     * Hit and gap are null for rejections made before they exist; the span is then logged as 0.
     */
    private void logRejected(ServerPlayer player, String reason, @Nullable BlockHitResult hit, @Nullable TerrainGapAnalyzer.GapAnalysis gap) {
        LOGGER.info("Bridge bolt rejected: player={} reason={} start={} projectile={} hit={} face={} hitLocation={} landing={} assemblySupport={} span={} velocity={}",
            player.getScoreboardName(), reason, this.entityData.get(START), this.position(), hit == null ? null : hit.getBlockPos(),
            hit == null ? null : hit.getDirection(), hit == null ? null : hit.getLocation(), gap == null ? null : gap.landingFeet(),
            gap == null ? null : gap.assemblySupport(), gap == null ? 0 : gap.length(), this.getDeltaMovement());
    }

    /**
     * Any entity hit ends the bolt.
     */
    @Override protected void onHitEntity(EntityHitResult hit) { this.abort(); }
    /**
     * Anchors only on the server, only once, only on the expected support while its chunk is
     * loaded, and, for player builds, only if the builder accepts the hit. Any other block hit
     * aborts the bolt.
     */
    @Override protected void onHitBlock(BlockHitResult hit) {
        if (this.level().isClientSide || this.anchored || this.isRemoved()) return;
        if (this.level() instanceof ServerLevel level && this.expectedSupport != null && this.expectedSupport.equals(hit.getBlockPos())
            && loadedFlight(level, new AABB(this.expectedSupport)) && (this.playerBuild == null || this.playerBuild.acceptAssemblyHit(level, this.expectedSupport))) {
            this.impactYaw = this.getYRot();
            this.impactPitch = this.getXRot();
            // Snaps to the hit point and clears motion. No physics plus inGround keeps later arrow
            // ticks from moving the bolt.
            this.setPos(hit.getLocation());
            this.setDeltaMovement(Vec3.ZERO);
            this.setNoPhysics(true);
            this.inGround = true;
            this.anchored = true;
            this.entityData.set(PHASE, (byte) 1);
            if (this.playerBuild != null) this.feedback("iv.bridge.assembling");
        } else {
            this.abort();
        }
    }

    public boolean isAnchoredAt(BlockPos support) { return this.anchored && !this.isRemoved() && support.equals(this.expectedSupport); }
    /**
     * Bottom center of the start block, or null while the span is unset.
     */
    @Nullable public Vec3 getAssemblyStart() { return this.entityData.get(SPAN) > 0 ? Vec3.atBottomCenterOf(this.entityData.get(START)) : null; }
    public int getPlannedLength() { return this.entityData.get(SPAN); }
    public float getAssemblyProgress() { return this.entityData.get(PROGRESS); }
    public int getAssemblyPhase() { return this.entityData.get(PHASE); }
    /**
     * Server-side only. The span is clamped to 1..24, so a span of 30 is sent as 24.
     */
    public void configureAssemblyVisual(BlockPos edgeFeet, int span) { if (!this.level().isClientSide) { this.entityData.set(START, edgeFeet.immutable()); this.entityData.set(SPAN, Math.max(1, Math.min(24, span))); } }
    /**
     * Progress is clamped to 0..1, so 1.3 becomes 1.0. The phase becomes 2 on completion,
     * otherwise 1 if anchored and 0 if not.
     */
    public void updateAssemblyVisual(float progress, boolean complete) { if (!this.level().isClientSide) { this.entityData.set(PROGRESS, Math.max(0.0F, Math.min(1.0F, progress))); this.entityData.set(PHASE, (byte) (complete ? 2 : this.anchored ? 1 : 0)); } }

    /**
     * Rejects boxes with non-finite coordinates, any side over 35 blocks, any part outside build
     * height, or any part outside the world border. Then it requires every chunk under the box,
     * widened by one block in x and z, to be loaded right now.
     */
    private static boolean loadedFlight(ServerLevel level, AABB box) {
        if (!Double.isFinite(box.minX) || !Double.isFinite(box.minY) || !Double.isFinite(box.minZ)
            || !Double.isFinite(box.maxX) || !Double.isFinite(box.maxY) || !Double.isFinite(box.maxZ)
            || box.getXsize() > 35.0D || box.getYsize() > 35.0D || box.getZsize() > 35.0D
            || box.minY < level.getMinBuildHeight() || box.maxY >= level.getMaxBuildHeight() || !level.getWorldBorder().isWithinBounds(box)) return false;
        // Example: minX 15.5 gives floor 15 minus 1, which is chunk 0, and maxX 16.2 gives 16 plus
        // 1, which is chunk 1, so chunks 0 and 1 are checked.
        for (int x = Math.floorDiv((int) Math.floor(box.minX) - 1, 16); x <= Math.floorDiv((int) Math.floor(box.maxX) + 1, 16); x++) {
            for (int z = Math.floorDiv((int) Math.floor(box.minZ) - 1, 16); z <= Math.floorDiv((int) Math.floor(box.maxZ) + 1, 16); z++) {
                if (level.getChunkSource().getChunkNow(x, z) == null) return false;
            }
        }
        return true;
    }

    /**
     * Shows the translated key in the owner's action bar when the owner is a player.
     */
    private void feedback(String key) { if (this.getOwner() instanceof ServerPlayer player) player.displayClientMessage(Component.translatable(key), true); }
    /**
     * Phase 3 is set before the discard.
     */
    private void abort() { this.entityData.set(PHASE, (byte) 3); discard(); }

    @Override public void remove(RemovalReason reason) { releaseAssembly(); super.remove(reason); }
    @Override public void onRemovedFromLevel() { releaseAssembly(); super.onRemovedFromLevel(); }

    /**
     * Calls the builder's abortAndRollback whenever a builder exists. It then removes the claim
     * only if it still maps to this bolt, and drops the level map once it is empty.
     */
    private void releaseAssembly() {
        if (this.releasing || !(this.level() instanceof ServerLevel level)) return;
        this.releasing = true;
        if (this.playerBuild != null) this.playerBuild.abortAndRollback(level);
        Map<UUID, UUID> active = PLAYER_SHOTS.get(level);
        if (active != null && this.claimedPlayer != null) {
            active.remove(this.claimedPlayer, this.getUUID());
            if (active.isEmpty()) PLAYER_SHOTS.remove(level);
        }
    }

    @Override protected ItemStack getDefaultPickupItem() { return new ItemStack(ModItems.BRIDGE_BOLT.get()); }
}
