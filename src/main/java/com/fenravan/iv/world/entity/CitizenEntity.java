package com.fenravan.iv.world.entity;

import com.fenravan.iv.citizen.ChatSessionManager;
import com.fenravan.iv.citizen.CitizenNameRegistry;
import com.fenravan.iv.citizen.action.CitizenActionExecutor;
import com.fenravan.iv.citizen.needs.BreakfastGoal;
import com.fenravan.iv.citizen.needs.FoodBreakGoal;
import com.fenravan.iv.citizen.needs.MorningHygieneGoal;
import com.fenravan.iv.citizen.needs.ToiletBreakGoal;
import com.fenravan.iv.logic.CitizenReservationManager;
import com.fenravan.iv.net.s2c.music.CitizenDanceS2C;
import com.fenravan.iv.raid.RefugeeMovementGoal;
import com.fenravan.iv.world.entity.goal.AIActionGoal;
import com.fenravan.iv.world.entity.goal.AssaultCitizenGoal;
import com.fenravan.iv.world.entity.goal.DanceGoal;
import com.fenravan.iv.world.entity.goal.FleeToHomeGoal;
import com.fenravan.iv.world.entity.goal.ReturnToWorkGoal;
import com.fenravan.iv.world.entity.goal.StealFromChestGoal;
import com.fenravan.iv.world.entity.goal.TicketSellerGoal;
import com.fenravan.iv.world.entity.goal.TownHallPatrolGoal;
import com.fenravan.iv.world.entity.goal.VandalismGoal;
import com.fenravan.iv.world.entity.goal.VisitPharmacyGoal;
import com.fenravan.iv.world.entity.goal.WalkToWorkplaceGoal;
import com.fenravan.iv.world.entity.goal.WorkReturnHomeGoal;
import com.fenravan.iv.world.inventory.CitizenMenu;
import com.fenravan.iv.world.level.block.entity.TownHallBlockEntity;
import com.fenravan.iv.world.level.block.entity.VillagersHomeBlockEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Haupt-Entity für Citizens.
 * 
 * - Nutzt CitizenActionExecutor für Aktionsausführung
 * - Nachrichten an Spieler in der Nähe über sendMessage()
 */
public class CitizenEntity extends BaseWorkerEntity implements MenuProvider {

    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(CitizenEntity.class);

    // Synced entity data
    private static final EntityDataAccessor<String> CITIZEN_NAME = SynchedEntityData.defineId(CitizenEntity.class,
            EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> CITIZEN_JOB = SynchedEntityData.defineId(CitizenEntity.class,
            EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Boolean> IS_FOLLOWING = SynchedEntityData.defineId(CitizenEntity.class,
            EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_RESERVED = SynchedEntityData.defineId(CitizenEntity.class,
            EntityDataSerializers.BOOLEAN);

    // Synced data for dance state (client visualization)
    private static final EntityDataAccessor<Boolean> DATA_DANCING = SynchedEntityData.defineId(CitizenEntity.class,
            EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_DANCE_ID = SynchedEntityData.defineId(CitizenEntity.class,
            EntityDataSerializers.INT);

    // AI System
    private CitizenActionExecutor actionExecutor;

    // Owner tracking (wer hat diesen Citizen gespawnt)
    private UUID ownerUUID;

    // Alliance ID (null if not set)
    private UUID allianceId;

    // Build management
    private com.fenravan.iv.citizen.blueprint.BuildPlanner buildPlanner;
    private boolean isInBuildPhase = false;

    // Needs debuff tracking for speed buffs/debuffs
    private int lastDebuffLevel = -1;

    // Workplace position (where the citizen actually works, e.g., Farm position)
    private BlockPos jobBlockPosition = null;

    // Workplace type (e.g., "GENERAL")
    private String workplaceType = "GENERAL";

    // TownHall registration tracking - tick() retries registration while pending
    private BlockPos registeredTownHallPos = null;
    private boolean townHallRegistrationPending = true;
    private long nextTownHallRegistrationTick = 0L;

    // Dance state (client visualization)
    private BlockPos danceRadioPos = null;

    public CitizenEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(CITIZEN_NAME, "");
        builder.define(CITIZEN_JOB, "Citizen");
        builder.define(IS_FOLLOWING, false);
        builder.define(DATA_RESERVED, false);
        builder.define(DATA_DANCING, false);
        builder.define(DATA_DANCE_ID, 0);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers win; goals sharing a number and flags run in insertion order, so FoodBreak
        // (6) is ahead of StealFromChest (12) and Vandalism (13) comes last.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        // Dance behavior
        this.goalSelector.addGoal(1, new DanceGoal(this));
        // Open doors and close them again
        this.goalSelector.addGoal(1, new net.minecraft.world.entity.ai.goal.OpenDoorGoal(this, true));

        // Flee to home goal
        this.goalSelector.addGoal(2, new FleeToHomeGoal(this));

        // Refugees walk to the settlement they flee to
        this.goalSelector.addGoal(2, new RefugeeMovementGoal(this));

        // Actions ordered in chat; registerGoals runs inside the super constructor, so the executor is made here
        this.goalSelector.addGoal(2, new AIActionGoal(this, getActionExecutor()));

        // Follow owner behavior
        this.goalSelector.addGoal(3, new FollowOwnerGoal(this, 1.0, 10.0F, 2.0F));

        // Return home goal
        this.goalSelector.addGoal(3, new WorkReturnHomeGoal(this));

        // Morning hygiene goal
        this.goalSelector.addGoal(4, new MorningHygieneGoal(this));

        // Breakfast goal
        this.goalSelector.addGoal(5, new BreakfastGoal(this));

        // Food break goal, ahead of stealing
        this.goalSelector.addGoal(6, new FoodBreakGoal(this));

        // Toilet break goal
        this.goalSelector.addGoal(7, new ToiletBreakGoal(this));

        // Visit pharmacy goal
        this.goalSelector.addGoal(5, new VisitPharmacyGoal(this));

        // Workplace return goal
        this.goalSelector.addGoal(8, new ReturnToWorkGoal(this));

        // Ticket seller behavior
        this.goalSelector.addGoal(9, new TicketSellerGoal(this));

        // Walk to workplace goal
        this.goalSelector.addGoal(10, new WalkToWorkplaceGoal(this));

        // Town Hall patrol behavior
        this.goalSelector.addGoal(11, new TownHallPatrolGoal(this));

        // Assault goal - below job goals, but above StealFromChest
        this.goalSelector.addGoal(11, new AssaultCitizenGoal(this));

        // Steal goal
        this.goalSelector.addGoal(12, new StealFromChestGoal(this));

        // Vandalism goal - lowest priority
        this.goalSelector.addGoal(13, new VandalismGoal(this));
    }

    @Override
    public void tick() {
        super.tick();

        // Critical needs handling - death by starvation (server-side only)
        if (!level().isClientSide) {
            // Update day tracking for day-based needs decay
            citizenNeeds.updateDayTracking(level().getDayTime());

            // Apply speed debuff based on need levels whenever the debuff level changes
            int currentDebuffLevel = citizenNeeds.getDebuffLevel();
            // lastDebuffLevel starts at -1, so the first server tick always sets the speed; after
            // that the attribute is only rewritten when the level changes.
            if (currentDebuffLevel != lastDebuffLevel) {
                lastDebuffLevel = currentDebuffLevel;
                float movementMult = citizenNeeds.getMovementMultiplier();
                // Apply speed debuff by modifying the movement speed attribute
                this.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED)
                        .setBaseValue(0.28 * movementMult);
                if (currentDebuffLevel > 0) {
                    LOGGER.info("Citizen {} debuff level changed to {}: speed multiplier = {}",
                            getId(), currentDebuffLevel, movementMult);
                }
            }

            if (citizenNeeds.isCritical()) {
                // Deal damage while needs are critical
                float healthLoss = citizenNeeds.getCriticalHealthLoss();
                if (healthLoss > 0) {
                    this.hurt(this.damageSources().starve(), healthLoss);
                }
            }
            // Dealing damage equal to current health kills the citizen in one hit, independent of
            // the gradual critical damage above.
            if (citizenNeeds.isDead()) {
                // Fully depleted needs are lethal
                this.hurt(this.damageSources().starve(), this.getHealth());
            }

            // TownHall registration tracking - must happen for ALL citizens
            // Retry registration each tick window so the marker isn't permanently lost due
            // to a temporary capacity miss.
            if (townHallRegistrationPending && level().getGameTime() >= nextTownHallRegistrationTick) {
                tryRegisterAtTownHall();
            }

            // Restore workplace reservation after chunk reload / server restart from the
            // persistent data, re-registering it in CitizenReservationManager.
            if (this.tickCount == 1 && this.getPersistentData().contains("iv_workplace_pos") && !this.isReserved()) {
                BlockPos wp = BlockPos.of(this.getPersistentData().getLong("iv_workplace_pos"));
                String jt = this.getPersistentData().getString("iv_job_type");
                // An empty job type means no reservation is restored, even when a workplace
                // position was saved.
                if (jt != null && !jt.isEmpty()) {
                    boolean ok = CitizenReservationManager.reserve(this.getUUID(), wp, jt);
                    if (ok) {
                        this.setReserved(true);
                        LOGGER.info("Reservierung wiederhergestellt nach Restart: {} -> {} at {}",
                                this.getCitizenName(), jt, wp);
                    }
                }
            }
        }

        // Name registration - checked on first tick, after NBT has been loaded
        if (!level().isClientSide && this.tickCount == 1 && this.getCitizenName().isEmpty()) {
            var registry = CitizenNameRegistry.getInstance();
            // The random seed comes from the UUID, so the same citizen gets the same candidate
            // name sequence each time this runs.
            var name = registry.generateUniqueName(new java.util.Random(this.getUUID().getMostSignificantBits()), 10);
            // If the registry refuses the name the citizen keeps an empty name and this block runs
            // again only on a tick 1, that is after the next load.
            if (registry.registerCitizen(this.getId(), name)) {
                this.setCitizenName(name);
                this.setWorkerName(name);
                // Set job in registry for proper display
                registry.setJob(this.getId(), this.getCitizenJob());
                // Restore alliance ID in registry if it exists
                if (allianceId != null) {
                    registry.setAlliance(this.getId(), allianceId);
                }
                LOGGER.info("Citizen {} spawned with registered name: '{}' (Job: {} | Alliance: {})",
                        this.getId(), name, this.getCitizenJob(), allianceId != null ? allianceId : "none");
            } else {
                LOGGER.error("Failed to register name '{}' for citizen {}", name, this.getId());
            }
        }

        // Build planner tick (server-side)
        if (!level().isClientSide && level() instanceof ServerLevel serverLevel) {
            // Initialize build planner lazily
            if (buildPlanner == null) {
                buildPlanner = new com.fenravan.iv.citizen.blueprint.BuildPlanner(this, serverLevel);
            }
            buildPlanner.tick();
        }

        // Check for build task assignments (server-side) - for multi-citizen
        // coordination
        if (!level().isClientSide) {
            var handler = com.fenravan.iv.citizen.BuildCommandHandler.getInstance();
            if (handler != null) {
                var assignment = handler.getAssignment(this.getId());
                if (assignment != null) {
                    // Tick the assignment; drop it once it reports completion
                    boolean removed = assignment.tick();
                    if (removed) {
                        handler.removeAssignment(this.getId());
                    }
                }
            }
        }
    }

    /**
     * Attempt to register this citizen with the nearest TownHall.
     * Called from tick().
     * Sets a 5-second retry cooldown to avoid spamming BlockEntity lookups.
     */
    private void tryRegisterAtTownHall() {
        if (level().isClientSide)
            return;
        if (!(level() instanceof ServerLevel serverLevel))
            return;

        // Set 5-second cooldown for next retry attempt
        nextTownHallRegistrationTick = serverLevel.getGameTime() + 100L;

        // Check if there is already a registered TownHall (e.g. restored from NBT)
        if (registeredTownHallPos != null) {
            // Check if target chunk is loaded before trying to get BE
            if (!serverLevel.hasChunkAt(registeredTownHallPos)) {
                return; // Not loaded, wait for next tick check
            }

            BlockEntity be = serverLevel.getBlockEntity(registeredTownHallPos);
            if (be instanceof TownHallBlockEntity townHall) {
                // Already registered here
                if (townHall.hasCitizen(this.getUUID())) {
                    townHallRegistrationPending = false;
                    return;
                }
                // If not registered there anymore, try registering again
                if (townHall.registerCitizen(this.getUUID())) {
                    townHallRegistrationPending = false;
                    LOGGER.debug("Citizen {} re-registered at TownHall {}", this.getId(), registeredTownHallPos);
                    return;
                }
            }
            // Registered TownHall is gone or invalid - find new one
            registeredTownHallPos = null;
        }

        TownHallBlockEntity townHall = TownHallBlockEntity.findNearestTownHall(serverLevel, this.blockPosition());
        if (townHall != null) {
            if (townHall.registerCitizen(this.getUUID())) {
                registeredTownHallPos = townHall.getBlockPos();
                townHallRegistrationPending = false;
                LOGGER.debug("Citizen {} registered at TownHall {}", this.getId(), registeredTownHallPos);
            } else {
                // Full, keep retrying on a cooldown
                if (this.tickCount % 100 == 0) {
                    LOGGER.debug("Citizen {} could not register - TownHall {} is full", this.getId(),
                            townHall.getBlockPos());
                }
            }
        } else {
            // No TownHall found, keep retrying on a cooldown
            if (this.tickCount % 200 == 0) {
                LOGGER.debug("Citizen {} found no TownHall nearby", this.getId());
            }
        }
    }

    /**
     * Returns the registered TownHall position this citizen belongs to.
     */
    public BlockPos getRegisteredTownHallPos() {
        return registeredTownHallPos;
    }

    /**
     * Sets the TownHall assignment for this citizen.
     * A null position marks the registration as pending again.
     */
    public void setRegisteredTownHallPos(BlockPos pos) {
        this.registeredTownHallPos = pos;
        // If we have a position now, we are no longer pending
        this.townHallRegistrationPending = (pos == null);
    }

    /**
     * Called when the entity is removed from the world.
     * Unregisters the citizen from the TownHall and releases workplace reservation.
     */
    @Override
    public void remove(RemovalReason reason) {
        // Only cleanup on actual removal (death or discard), not chunk unload
        if (!this.level().isClientSide && reason.shouldDestroy()) {
            // Release workplace reservation
            this.releaseReservation();
            // Clear persistent workplace data to prevent stale reservation
            this.getPersistentData().remove("iv_workplace_pos");
            this.getPersistentData().remove("iv_job_type");

            // Only remove from TownHall if we have a valid registration
            if (registeredTownHallPos != null && this.level() instanceof ServerLevel serverLevel) {
                // Check if chunk is loaded before attempting to access block entity
                if (serverLevel.hasChunkAt(registeredTownHallPos)) {
                    BlockEntity be = serverLevel.getBlockEntity(registeredTownHallPos);
                    if (be instanceof TownHallBlockEntity townHall) {
                        townHall.unregisterCitizen(this.getUUID());
                        LOGGER.debug("Citizen {} unregistered from TownHall {}", this.getId(), registeredTownHallPos);
                    }
                }
            }
        }
        super.remove(reason);
    }

    // Citizen name accessors (stored in synched data for client UI)
    public String getCitizenName() {
        return this.entityData.get(CITIZEN_NAME);
    }

    public void setCitizenName(String name) {
        this.entityData.set(CITIZEN_NAME, name);
        this.setWorkerName(name);
    }

    // Job type accessors (stored in synched data for client UI)
    public String getCitizenJob() {
        return this.entityData.get(CITIZEN_JOB);
    }

    public void setCitizenJob(String job) {
        // Ensure job is never empty - use "Citizen" as default/generic
        if (job != null && !job.isBlank()) {
            this.entityData.set(CITIZEN_JOB, job);
        } else {
            this.entityData.set(CITIZEN_JOB, "Citizen");
        }

        // Update registry
        var registry = CitizenNameRegistry.getInstance();
        if (registry != null) {
            registry.setJob(this.getId(), this.getCitizenJob());
        }
    }

    // Alliance ID accessors
    public void setAllianceId(UUID allianceId) {
        this.allianceId = allianceId;

        // Update registry
        var registry = CitizenNameRegistry.getInstance();
        if (registry != null) {
            registry.setAlliance(this.getId(), allianceId);
        }
    }

    public java.util.UUID getAllianceId() {
        return this.allianceId;
    }

    // Follow state accessors
    public void setFollowing(boolean following) {
        this.entityData.set(IS_FOLLOWING, following);
    }

    public boolean isFollowing() {
        return this.entityData.get(IS_FOLLOWING);
    }

    public boolean isReserved() {
        // On the server a set flag is checked against CitizenReservationManager and cleared if the
        // manager no longer holds this UUID; the client only sees the synced flag.
        boolean localFlag = this.entityData.get(DATA_RESERVED);
        if (localFlag && !this.level().isClientSide) {
            // Verify against global registry
            if (!CitizenReservationManager.isReserved(this.getUUID())) {
                this.entityData.set(DATA_RESERVED, false);
                return false;
            }
            return true;
        }
        return localFlag;
    }

    public void setReserved(boolean reserved) {
        this.entityData.set(DATA_RESERVED, reserved);
    }

    /**
     * Reserviert den Citizen f\u00fcr einen Workplace mit exklusiver Registrierung.
     * 
     * <p>
     * Diese Methode erstellt eine Reservation im CitizenReservationManager und
     * setzt das Reserved-Flag.
     * </p>
     * 
     * @param workplace Die Position des Workplace
     * @param jobType   Der Job-Type
     * @return true wenn Reservierung erfolgreich, false wenn bereits reserviert
     */
    public boolean reserveForWorkplace(BlockPos workplace, String jobType) {
        // Also fails while an existing reservation is still live in the manager; release it first
        // to move to another workplace.
        if (this.isReserved()) {
            return false;
        }

        boolean success = CitizenReservationManager.reserve(this.getUUID(), workplace, jobType);
        if (success) {
            this.setReserved(true);
            LOGGER.info("Citizen {} reserviert f\u00fcr {} an {}", this.getCitizenName(), jobType, workplace);
        }
        return success;
    }

    /**
     * Gibt die Reservierung f\u00fcr diesen Citizen frei.
     */
    public void releaseReservation() {
        // Releasing does nothing unless isReserved is true, so a stale local flag is cleared by
        // isReserved itself without calling release.
        if (this.isReserved()) {
            CitizenReservationManager.release(this.getUUID());
            this.setReserved(false);
            LOGGER.info("Reservierung f\u00fcr Citizen {} freigegeben", this.getCitizenName());
        }
    }

    // ==================== DANCE API ====================

    /**
     * Prüft ob dieser Citizen gerade tanzt.
     */
    public boolean isDancing() {
        return this.entityData.get(DATA_DANCING);
    }

    /**
     * Gibt die aktuelle Dance-ID zurück (nur sinnvoll wenn isDancing() == true).
     */
    public int getDanceId() {
        return this.entityData.get(DATA_DANCE_ID);
    }

    /**
     * Gibt die Position des zugewiesenen Radios zurück (null wenn nicht tanzt).
     */
    public BlockPos getDanceRadioPos() {
        return danceRadioPos;
    }

    /**
     * Startet Tanz-Runde für diesen Citizen.
     * 
     * @param danceId      Die Dance-ID für die Animation
     * @param radioPos     Die Position des zugewiesenen Radios
     */
    public void startDancing(int danceId, BlockPos radioPos) {
        if (this.level().isClientSide)
            return;

        // The synced fields and the packet are both set; only players within 64 blocks get the
        // packet, while the synced data reaches every tracking client.
        this.entityData.set(DATA_DANCING, true);
        this.entityData.set(DATA_DANCE_ID, danceId);
        this.danceRadioPos = radioPos;

        // Broadcast dance start to nearby clients
        if (this.level() instanceof ServerLevel serverLevel) {
            CitizenDanceS2C packet = new CitizenDanceS2C(this.getId(), true, danceId);
            for (net.minecraft.server.level.ServerPlayer player : serverLevel.players()) {
                if (player.distanceTo(this) <= 64.0F) {
                    net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player, packet);
                }
            }
            LOGGER.info("Citizen {} started dancing (dance {})", this.getCitizenName(), danceId);
        }
    }

    /**
     * Stoppt den Tanz und gibt die Radio-Position frei.
     */
    public void stopDancing() {
        if (this.level().isClientSide)
            return;
        // Returns early when not dancing, so repeated calls send no stop packets.
        if (!isDancing())
            return; // Nicht am tanzen

        this.entityData.set(DATA_DANCING, false);
        this.entityData.set(DATA_DANCE_ID, 0);
        this.danceRadioPos = null;

        // Broadcast dance end to nearby clients
        if (this.level() instanceof ServerLevel serverLevel) {
            CitizenDanceS2C packet = new CitizenDanceS2C(this.getId(), false, 0);
            for (net.minecraft.server.level.ServerPlayer player : serverLevel.players()) {
                if (player.distanceTo(this) <= 64.0F) {
                    net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player, packet);
                }
            }
            LOGGER.info("Citizen {} stopped dancing", this.getCitizenName());
        }
    }

    // Owner accessors
    @Override
    public void setOwnerUUID(UUID uuid) {
        this.ownerUUID = uuid;
        // Update registry with owner
        var registry = CitizenNameRegistry.getInstance();
        if (registry != null) {
            registry.setOwner(this.getId(), uuid);
        }
    }

    @Override
    public UUID getOwnerUUID() {
        return this.ownerUUID;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("CitizenName", this.getCitizenName());
        tag.putString("CitizenJob", this.getCitizenJob());
        tag.putBoolean("IsFollowing", this.isFollowing());
        tag.putBoolean("IsInBuildPhase", this.isInBuildPhase);
        if (this.ownerUUID != null) {
            tag.putUUID("OwnerUUID", this.ownerUUID);
        }
        if (this.allianceId != null) {
            tag.putUUID("AllianceId", this.allianceId);
        }
        // Save needs
        if (citizenNeeds != null) {
            net.minecraft.nbt.CompoundTag needsTag = new net.minecraft.nbt.CompoundTag();
            citizenNeeds.save(needsTag);
            tag.put("Needs", needsTag);
        }
        // Save SimpleContainer inventory
        if (this.inventory != null && this.level() != null) {
            net.minecraft.nbt.ListTag inventoryTag = new net.minecraft.nbt.ListTag();
            for (int i = 0; i < this.inventory.getContainerSize(); i++) {
                net.minecraft.world.item.ItemStack stack = this.inventory.getItem(i);
                if (!stack.isEmpty()) {
                    net.minecraft.nbt.CompoundTag itemTag = new net.minecraft.nbt.CompoundTag();
                    // The slot index is stored as a byte and read back with & 0xFF, so slots 0 to
                    // 255 survive the round trip.
                    itemTag.putByte("Slot", (byte) i);
                    inventoryTag.add(stack.save(this.registryAccess(), itemTag));
                }
            }
            tag.put("Inventory", inventoryTag);

            // Save job block position and workplace type
            if (this.jobBlockPosition != null) {
                // Positions are packed into one long via asLong and unpacked with BlockPos.of on
                // load.
                tag.putLong("JobBlockPos", this.jobBlockPosition.asLong());
            }
            tag.putString("WorkplaceType", this.workplaceType);
        }

        // Save assigned TownHall for restoration on load
        if (this.registeredTownHallPos != null) {
            tag.putLong("RegisteredTownHall", this.registeredTownHallPos.asLong());
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("CitizenName")) {
            this.setCitizenName(tag.getString("CitizenName"));
        }
        if (tag.contains("CitizenJob")) {
            this.setCitizenJob(tag.getString("CitizenJob"));
        }
        this.setFollowing(tag.getBoolean("IsFollowing"));
        this.isInBuildPhase = tag.getBoolean("IsInBuildPhase");
        if (tag.hasUUID("OwnerUUID")) {
            this.setOwnerUUID(tag.getUUID("OwnerUUID"));
        }
        if (tag.hasUUID("AllianceId")) {
            // Set through setAllianceId so the registry is updated here, as for owner and job.
            this.setAllianceId(tag.getUUID("AllianceId"));
        }
        // Load needs
        if (tag.contains("Needs")) {
            citizenNeeds.load(tag.getCompound("Needs"));
        }
        // Ensure actionExecutor exists
        if (this.actionExecutor == null) {
            this.actionExecutor = new CitizenActionExecutor(this);
        }
        // Load SimpleContainer inventory
        if (tag.contains("Inventory", 9) && this.inventory != null) {
            net.minecraft.nbt.ListTag inventoryTag = tag.getList("Inventory", 10);
            for (int i = 0; i < inventoryTag.size(); i++) {
                net.minecraft.nbt.CompoundTag itemTag = inventoryTag.getCompound(i);
                int slot = itemTag.getByte("Slot") & 0xFF;
                // Slots beyond the current container size are dropped, and an entry that fails to
                // parse becomes an empty stack.
                if (slot >= 0 && slot < this.inventory.getContainerSize()) {
                    this.inventory.setItem(slot, net.minecraft.world.item.ItemStack
                            .parse(this.registryAccess(), itemTag)
                            .orElse(net.minecraft.world.item.ItemStack.EMPTY));
                }
            }
        }

        // Load job block position
        if (tag.contains("JobBlockPos", 4)) { // TAG_LONG = 4
            this.jobBlockPosition = BlockPos.of(tag.getLong("JobBlockPos"));
        }

        // Load workplace type
        this.workplaceType = tag.getString("WorkplaceType");
        if (this.workplaceType.isEmpty()) {
            this.workplaceType = "GENERAL";
        }

        // Load assigned TownHall
        if (tag.contains("RegisteredTownHall", 4)) { // TAG_LONG = 4
            this.registeredTownHallPos = BlockPos.of(tag.getLong("RegisteredTownHall"));
            // Let the registration tick re-establish this registration
            this.townHallRegistrationPending = true;
        }
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.28);
    }

    @Override
    public Component getDisplayName() {
        // Use registry for full name if available
        var registry = CitizenNameRegistry.getInstance();
        if (registry == null) {
            return Component.literal(getCitizenName().isEmpty() ? "Citizen" : getCitizenName());
        }
        String fullName = registry.getFullDisplayName(this.getId());
        return Component.literal(fullName.isEmpty() ? "Citizen" : fullName);
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new CitizenMenu(id, inventory, this.getId());
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (!level().isClientSide && player instanceof ServerPlayer serverPlayer) {
            // Verify server-authoritative ownership for the inventory interaction.
            if (this.getOwnerUUID() != null && !this.getOwnerUUID().equals(serverPlayer.getUUID())) {
                serverPlayer.displayClientMessage(
                        Component.translatable("citizen.error.not_owner"),
                        true);
                return InteractionResult.FAIL;
            }
            com.fenravan.iv.compat.CompatUtil.openScreen(serverPlayer, this, buf -> buf.writeVarInt(this.getId()));
        }
        // Success is also returned on the client so the hand swing plays, while the screen is only
        // opened server-side.
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    @Override
    public Component getCustomName() {
        var registry = CitizenNameRegistry.getInstance();
        if (registry == null) {
            String name = getCitizenName();
            return name.isEmpty() ? null : Component.literal(name);
        }
        String fullName = registry.getFullDisplayName(this.getId());
        // An empty full name yields null, so no name tag is shown.
        return fullName.isEmpty() ? null : Component.literal(fullName);
    }

    @Override
    public boolean hasCustomName() {
        // This checks the synced name rather than the registry, so it stays true on the client
        // too.
        return !getCitizenName().isEmpty();
    }

    // ==================== AI System Integration ====================

    /**
     * Gibt den CitizenActionExecutor zurück.
     */
    public CitizenActionExecutor getActionExecutor() {
        if (actionExecutor == null) {
            this.actionExecutor = new CitizenActionExecutor(this);
        }
        return actionExecutor;
    }

    /**
     * Gibt das CitizenNeeds System zurück.
     */
    public com.fenravan.iv.citizen.needs.CitizenNeeds getNeeds() {
        return citizenNeeds;
    }

    /**
     * Gibt den BuildPlanner zurück.
     */
    public com.fenravan.iv.citizen.blueprint.BuildPlanner getBuildPlanner() {
        if (buildPlanner == null && level() instanceof ServerLevel serverLevel) {
            buildPlanner = new com.fenravan.iv.citizen.blueprint.BuildPlanner(this, serverLevel);
        }
        return buildPlanner;
    }

    /**
     * Sendet eine einfache Nachricht an alle Spieler in der Nähe.
     * Format: "[CitizenName]: [Message]"
     */
    public void sendMessage(String message) {
        if (!level().isClientSide) {
            Component msg = Component.literal(getCitizenName() + ": " + message);
            // The cast is safe because only the server branch runs it; players within 64 blocks
            // receive the chat line.
            for (ServerPlayer player : ((ServerLevel) level()).players()) {
                if (player.distanceTo(this) <= 64.0F) {
                    player.displayClientMessage(msg, false);
                }
            }
        }
    }

    /**
     * Sendet eine übersetzte Nachricht an alle Spieler in der Nähe.
     */
    public void sendTranslatedMessage(String translationKey, Object... args) {
        if (!level().isClientSide) {
            Component translated = Component.translatable(translationKey, args);
            Component msg = Component.literal(getCitizenName() + ": ").append(translated);
            for (ServerPlayer player : ((ServerLevel) level()).players()) {
                if (player.distanceTo(this) <= 64.0F) {
                    player.displayClientMessage(msg, false);
                }
            }
        }
    }

    /**
     * Sets the citizen's build phase state.
     */
    public void setInBuildPhase(boolean inBuildPhase) {
        this.isInBuildPhase = inBuildPhase;
        LOGGER.info("[{}] Build phase set to: {}", getCitizenName(), inBuildPhase);
    }

    /**
     * Returns whether the citizen is currently in the build phase.
     */
    public boolean isInBuildPhase() {
        return isInBuildPhase;
    }

    /**
     * Cleanup when this citizen is removed from the world.
     * Block entity changes are deferred via server.execute().
     * 
     * Tasks:
     * - Remove citizen from VillagersHome bed allocations (free the bed)
     * - Mark TownHall as needing rescan
     * - Unregister from CitizenNameRegistry
     * - Clear pending chat sessions
     */
    public void cleanupOnRemoval() {
        if (level().isClientSide) {
            return;
        }

        // Capture values before entity is fully removed
        final UUID citizenUUID = this.getUUID();
        final String citizenName = this.getCitizenName();
        final int entityId = this.getId();
        final BlockPos lastPos = this.blockPosition();

        // Unregister from CitizenNameRegistry immediately (no block entity access)
        CitizenNameRegistry registry = CitizenNameRegistry.getInstance();
        if (registry != null) {
            registry.unregisterCitizen(entityId);
        }

        // Clear any pending chat sessions immediately
        ChatSessionManager chatManager = ChatSessionManager.getInstance();
        if (chatManager != null) {
            chatManager.clearCitizenSessions(entityId);
        }

        // Defer block entity modifications
        if (level() instanceof ServerLevel serverLevel) {
            // Block entity changes run later on the server thread; only the values captured above
            // are used inside, not the entity's own state, which may be gone by then.
            serverLevel.getServer().execute(() -> {
                // Remove from VillagersHome allocations (frees the bed)
                try {
                    removeCitizenFromAllHomesDeferred(serverLevel, citizenUUID, lastPos);
                } catch (Exception e) {
                    LOGGER.error("Error removing citizen from homes: {}", e.getMessage());
                }

                // Update TownHall citizen tracking
                try {
                    updateTownHallTrackingDeferred(serverLevel, citizenUUID, lastPos);
                } catch (Exception e) {
                    LOGGER.error("Error updating TownHall tracking: {}", e.getMessage());
                }

                LOGGER.info("Citizen {} ({}) cleanup completed - bed freed, TownHall updated",
                        citizenName, entityId);
            });
        }

        LOGGER.info("Citizen {} ({}) was removed - deferred cleanup scheduled",
                citizenName, entityId);
    }

    /**
     * Searches for VillagersHomeBlockEntity instances within a radius and removes
     * this citizen from their bed allocations.
     * Runs deferred from cleanupOnRemoval().
     */
    private static void removeCitizenFromAllHomesDeferred(ServerLevel serverLevel, UUID citizenUUID,
            BlockPos centerPos) {
        // Search within chunk radius (256 blocks = 16 chunks)
        int searchRadius = 256;
        // Shifting by 4 converts block coordinates to chunk coordinates and floors negatives
        // correctly, e.g. x = -300 gives (-556)>>4 = -35; a 256 radius covers a 33 by 33 chunk
        // square.
        int minChunkX = (centerPos.getX() - searchRadius) >> 4;
        int maxChunkX = (centerPos.getX() + searchRadius) >> 4;
        int minChunkZ = (centerPos.getZ() - searchRadius) >> 4;
        int maxChunkZ = (centerPos.getZ() + searchRadius) >> 4;

        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                // Use getChunkNow to only look at loaded chunks
                net.minecraft.world.level.chunk.LevelChunk chunk = serverLevel.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null)
                    continue;

                // Create a copy to avoid any iteration issues
                java.util.List<BlockEntity> blockEntities = new java.util.ArrayList<>(chunk.getBlockEntities().values());
                for (BlockEntity be : blockEntities) {
                    if (be instanceof VillagersHomeBlockEntity home) {
                        if (home.removeBed(citizenUUID)) {
                            LOGGER.info("Citizen {} removed from VillagersHome at {}", citizenUUID, home.getBlockPos());
                        }
                    }
                }
            }
        }
    }

    /**
     * Notifies nearby TownHall entities to rescan their citizen list.
     * Runs deferred from cleanupOnRemoval().
     */
    private static void updateTownHallTrackingDeferred(ServerLevel serverLevel, UUID citizenUUID, BlockPos centerPos) {
        // Search for TownHall blocks nearby
        int searchRadius = 256;
        int minChunkX = (centerPos.getX() - searchRadius) >> 4;
        int maxChunkX = (centerPos.getX() + searchRadius) >> 4;
        int minChunkZ = (centerPos.getZ() - searchRadius) >> 4;
        int maxChunkZ = (centerPos.getZ() + searchRadius) >> 4;

        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                net.minecraft.world.level.chunk.LevelChunk chunk = serverLevel.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null)
                    continue;

                java.util.List<BlockEntity> blockEntities = new java.util.ArrayList<>(chunk.getBlockEntities().values());
                for (BlockEntity be : blockEntities) {
                    // Every TownHall in range is told to rescan, not only the one this citizen was
                    // registered at, since the registered position may already be cleared or
                    // stale.
                    if (be instanceof com.fenravan.iv.world.level.block.entity.TownHallBlockEntity townHall) {
                        townHall.triggerRescan();
                        LOGGER.info("TownHall at {} notified of citizen {} removal",
                                townHall.getBlockPos(), citizenUUID);
                    }
                }
            }
        }
    }

    /**
     * Goal that follows the owner while the 'isFollowing' flag is set.
     */
    private static class FollowOwnerGoal extends Goal {
        private final CitizenEntity citizen;
        private final double speedModifier;
        private final float stopDistance;
        private final float startDistance;
        private net.minecraft.world.entity.player.Player owner;

        public FollowOwnerGoal(CitizenEntity citizen, double speed, float startDistance, float stopDistance) {
            this.citizen = citizen;
            this.speedModifier = speed;
            this.startDistance = startDistance;
            this.stopDistance = stopDistance;
            this.setFlags(java.util.EnumSet.of(Goal.Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            if (!citizen.isFollowing())
                return false;
            // Yields to needs so hunger and hygiene goals are not blocked while following.
            if (citizen.shouldYieldForNeeds())
                return false;
            if (citizen.getOwnerUUID() == null)
                return false;
            net.minecraft.world.entity.player.Player owner = citizen.level().getPlayerByUUID(citizen.getOwnerUUID());
            if (owner == null)
                return false;
            if (owner.isSpectator())
                return false;
            // The goal only starts once the owner is at least startDistance (10) away, and stops
            // within stopDistance (2); the gap keeps it from toggling every tick.
            if (citizen.distanceToSqr(owner) < (startDistance * startDistance))
                return false;

            this.owner = owner;
            return true;
        }

        @Override
        public boolean canContinueToUse() {
            if (owner == null)
                return false;
            if (citizen.distanceToSqr(owner) <= (stopDistance * stopDistance))
                return false;
            // Also stops once the path is done, so an unreachable owner ends the goal until canUse
            // fires again.
            return !citizen.getNavigation().isDone();
        }

        @Override
        public void start() {
            if (owner != null) {
                com.fenravan.iv.pathfinding.NavigationCommandRouter.moveToEntity(citizen, owner, speedModifier);
            }
        }

        @Override
        public void stop() {
            // Both the router and the vanilla navigation are stopped so neither keeps an old path
            // toward the owner.
            com.fenravan.iv.pathfinding.NavigationCommandRouter.stop(citizen);
            citizen.getNavigation().stop();
            this.owner = null;
        }

        @Override
        public void tick() {
            if (owner != null) {
                citizen.getLookControl().setLookAt(owner, 10.0F, citizen.getMaxHeadXRot());
                // The path is re-issued each tick while farther than stopDistance so it tracks a
                // moving owner.
                if (citizen.distanceToSqr(owner) > stopDistance * stopDistance) {
                    com.fenravan.iv.pathfinding.NavigationCommandRouter.moveToEntity(citizen, owner, speedModifier);
                }
            }
        }
    }

    // Workplace position accessors
    public void setJobBlockPosition(BlockPos pos) {
        this.jobBlockPosition = pos;
    }

    public BlockPos getJobBlockPosition() {
        return this.jobBlockPosition;
    }

    // Workplace type accessors
    public void setWorkplaceType(String type) {
        this.workplaceType = type;
    }

    public String getWorkplaceType() {
        return this.workplaceType;
    }

    public boolean getIsFollowing() {
        return this.entityData.get(IS_FOLLOWING);
    }

    public void setIsFollowing(boolean following) {
        this.entityData.set(IS_FOLLOWING, following);
    }

    /**
     * Finds the nearest registered fridge within the specified horizontal radius
     * and at most 4 blocks above or below.
     */
    public BlockPos findNearbyFridge(BlockPos origin, int radius) {
        // Returns null off the server, for a null origin or a negative radius, and also when no
        // loaded fridge lies in range.
        if (!(level() instanceof ServerLevel serverLevel) || origin == null || radius < 0) {
            return null;
        }

        // Rounds the block radius up to whole chunks for the registry query, e.g. radius 20 gives
        // (20+15)>>4 = 2 chunks, radius 0 gives 0 and radius 16 gives 1; the exact circle test
        // below then trims the wider square.
        int chunkRadius = Math.max(0, (radius + 15) >> 4);
        BlockPos nearestFridge = null;
        long radiusSq = (long) radius * radius;
        double nearestDistSq = Double.MAX_VALUE;

        // Fridges are tracked in a registry, so only loaded candidates are checked.
        for (BlockPos candidate : com.fenravan.iv.registry.FridgeRegistry.get(serverLevel)
                .getAllLoadedInRadius(serverLevel, origin, chunkRadius)) {
            // Offsets are widened to long before squaring so large coordinates cannot overflow
            // int; the horizontal check uses this circle while the vertical band is a fixed 4
            // blocks either way.
            long dx = (long) candidate.getX() - origin.getX();
            long dz = (long) candidate.getZ() - origin.getZ();
            if ((dx * dx) + (dz * dz) <= radiusSq && Math.abs(candidate.getY() - origin.getY()) <= 4) {
                // The nearest pick uses full 3D distance, so of two candidates at equal horizontal
                // range the one closer in height wins.
                double dSq = origin.distSqr(candidate);
                if (dSq < nearestDistSq) {
                    nearestDistSq = dSq;
                    nearestFridge = candidate;
                }
            }
        }

        return nearestFridge;
    }
}
