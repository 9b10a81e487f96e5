/*
 * Runs a police officer mob that hunts players with arrest warrants, arrests them and walks them
 * to its station, where they are booked into custody against a city court case.
 * ChaseArrestWarrantGoal picks a target and calls arrestEntity once the player is within two
 * blocks. performArrest then sets the escort fields, which tick() reads on each server tick to run
 * tickEscortPlayer and, every 60 ticks, tryUsePoliceCarForTransport. When the officer comes within
 * five blocks of stationPos, bookPlayerIntoCustody runs and the escort ends. targetCriminalUUID is
 * shared by the chase goal, reinforcement calls, arrests and post-load validation, and state is
 * kept through NBT and synced entity data.
 */
package com.fenravan.iv.world.entity;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.citycourt.CityCourtCase;
import com.fenravan.iv.citycourt.CityCourtManager;
import com.fenravan.iv.citycourt.CityJurisdiction;
import com.fenravan.iv.compat.CompatUtil;
import com.fenravan.iv.court.CourtCase;
import com.fenravan.iv.court.CourtManager;
import com.fenravan.iv.crime.CrimeManager;
import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.prison.HandcuffedPlayerManager;
import com.fenravan.iv.registry.WorkerRegistry;
import com.fenravan.iv.world.entity.goal.ArrestCitizenGoal;
import com.fenravan.iv.world.entity.goal.GoToPoliceStationGoal;
import com.fenravan.iv.world.entity.goal.PoliceCarPatrolGoal;
import com.fenravan.iv.world.entity.goal.PolicePatrolAreaGoal;
import com.fenravan.iv.world.entity.goal.TransportToCourtGoal;
import com.fenravan.iv.world.entity.goal.TransportToPoliceStationGoal;
import com.fenravan.iv.world.entity.vehicle.PoliceCarEntity;
import com.fenravan.iv.world.inventory.GenericWorkerMenu;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * Serves as its own MenuProvider, so right-clicking opens a worker screen for this entity. The
 * inventory, anchor and needs checks used here are inherited.
 */
public class PoliceOfficerEntity extends BaseWorkerEntity implements MenuProvider {
    /**
     * Name, duty flag and arrest count are synced entity data, so clients can read them, for
     * example in getDisplayName. They are also written to NBT separately on save.
     */
    private static final EntityDataAccessor<String> DATA_OFFICER_NAME =
            SynchedEntityData.defineId(PoliceOfficerEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Boolean> DATA_ON_DUTY =
            SynchedEntityData.defineId(PoliceOfficerEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_ARRESTS_MADE =
            SynchedEntityData.defineId(PoliceOfficerEntity.class, EntityDataSerializers.INT);

    /**
     * While this is null, tickEscortPlayer neither paths anywhere nor books anyone, because both
     * steps require a station.
     */
    private BlockPos stationPos = null;
    /**
     * Set by the chase goal or by another officer's callReinforcements. Cleared by performArrest,
     * and by validateTargetAfterLoad when the entity is gone.
     */
    private UUID targetCriminalUUID = null;
    private UUID assignedPoliceCarUUID = null;
    /**
     * Cycles from 0 to 199 while on duty. Warrant scans fire whenever it is a multiple of 40,
     * which happens five times per cycle.
     */
    private int patrolTicks = 0;
    /**
     * Raised by 25 per taser arrest and read by getRank. It is not synced, only saved to NBT.
     */
    private int experiencePoints = 0;
    // Escort state: officer walks beside handcuffed player to jail
    private UUID escortedPlayerUUID = null;
    /**
     * True from performArrest until the player arrives, dies or is no longer online. While it is
     * true, the chase goal refuses to start.
     */
    private boolean escortingToPrison = false;
    /**
     * Counts consecutive ticks in which the escorted player is 30 or more blocks away
     * horizontally. It resets whenever the player is closer.
     */
    private int escortStuckTicks = 0;

    public PoliceOfficerEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // These defaults apply until a name, duty flag or count is set or loaded from NBT.
        builder.define(DATA_OFFICER_NAME, "Officer");
        builder.define(DATA_ON_DUTY, true);
        builder.define(DATA_ARRESTS_MADE, 0);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 30.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.ATTACK_DAMAGE, 4.0);
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        // Lower numbers win in the vanilla goal selector. Station return, arrests and transports
        // therefore outrank the warrant chase at 11, which in turn outranks car patrols, area
        // patrols and the station-centred PatrolGoal; looking around and strolling fill idle time.
        this.goalSelector.addGoal(7, new GoToPoliceStationGoal(this));
        this.goalSelector.addGoal(8, new ArrestCitizenGoal(this));
        this.goalSelector.addGoal(9, new TransportToPoliceStationGoal(this));
        this.goalSelector.addGoal(10, new TransportToCourtGoal(this));
        this.goalSelector.addGoal(11, new ChaseArrestWarrantGoal());
        this.goalSelector.addGoal(12, new PoliceCarPatrolGoal(this));
        this.goalSelector.addGoal(13, new PolicePatrolAreaGoal(this));
        this.goalSelector.addGoal(14, new PatrolGoal());
        this.goalSelector.addGoal(15, new LookAtPlayerGoal(this, Player.class, 8.0f));
        this.goalSelector.addGoal(16, new RandomLookAroundGoal(this));
        this.goalSelector.addGoal(17, new RandomStrollGoal(this, 0.6D));
    }

    @Override
    public void tick() {
        super.tick();
        // All police logic runs server-side; clients only see the synced fields.
        if (!this.level().isClientSide) {
            // Acts only on the first tick after a load, dropping a restored suspect that no longer
            // exists.
            validateTargetAfterLoad();
            // Escort tick: officer walks player to station (highest priority after validation)
            if (escortingToPrison && escortedPlayerUUID != null) {
                tickEscortPlayer();
            }
            // Try to use police car for transport periodically
            if (escortingToPrison && escortedPlayerUUID != null && this.tickCount % 60 == 0) {
                tryUsePoliceCarForTransport();
            }
            // Patrol duty logic
            if (isOnDuty()) {
                patrolTicks++;
                // 200 is a multiple of 40, so after the wrap the scan below still fires at 0, 40,
                // 80, 120 and 160.
                if (patrolTicks >= 200) { // Wrap the counter every 10 seconds
                    patrolTicks = 0;
                }
                // Check for criminals with warrants nearby
                if (patrolTicks % 40 == 0 && this.level() instanceof ServerLevel serverLevel) {
                    checkForCitizensWithWarrants(serverLevel);
                }
            }
        }
    }

    /** Officer walks the arrested player to the station, then books the player into custody. */
    private void tickEscortPlayer() {
        // The escorted player is looked up server-wide by UUID on each tick. A player who is
        // offline or dead ends the escort without being booked.
        if (!(this.level() instanceof ServerLevel serverLevel)) return;
        net.minecraft.server.level.ServerPlayer player = serverLevel.getServer()
                .getPlayerList().getPlayer(escortedPlayerUUID);
        if (player == null || !player.isAlive()) {
            escortedPlayerUUID = null;
            escortingToPrison = false;
            return;
        }

        // Officer walks toward station
        if (stationPos != null && !this.getNavigation().isInProgress()) {
            NavigationCommandRouter.moveToAnchor(this, stationPos, 1.0);
        }

        // Player must walk behind officer
        double dx = this.getX() - player.getX();
        double dz = this.getZ() - player.getZ();
        double distSq = dx * dx + dz * dz;
        // The squared bounds 9 and 900 mean 3 to 30 blocks. The pull grows by 0.01 per block and
        // caps at 0.15 from 15 blocks on. At 10 blocks, for example, the player gains 0.1 velocity
        // per tick along the unit vector toward the officer.
        if (distSq > 9.0 && distSq < 900.0) {
            // Smoothly pull player toward officer
            double dist = Math.sqrt(distSq);
            double pullStrength = Math.min(0.15, dist * 0.01);
            player.setDeltaMovement(player.getDeltaMovement().add(
                    dx / dist * pullStrength, 0, dz / dist * pullStrength));
            // Slowness IV for three seconds is only added when no slowness is active, so it tops
            // the effect up only after the arrest slowdowns have run out.
            if (!player.hasEffect(MobEffects.MOVEMENT_SLOWDOWN)) {
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 3));
            }
            escortStuckTicks = 0;
        } else if (distSq >= 900.0) {
            // Player too far away - count stuck ticks
            escortStuckTicks++;
            // A teleport needs 101 consecutive far ticks, about five seconds. Any tick inside 30
            // blocks resets the count.
            if (escortStuckTicks > 100) {
                // 5 seconds stuck - teleport player to officer as last resort
                player.teleportTo(this.getX(), this.getY(), this.getZ());
                escortStuckTicks = 0;
            }
        } else {
            // Player within 3 blocks - no pull, clear stuck counter
            escortStuckTicks = 0;
        }

        // Check if arrived at station
        if (stationPos != null && this.blockPosition().closerThan(stationPos, 5)) {
            // Release handcuff freeze (position management no longer needed, we handle movement)
            HandcuffedPlayerManager hcMgr = HandcuffedPlayerManager.get(serverLevel);
            // The handcuff hold is released before booking. The escort fields are cleared
            // afterwards so the next tick cannot book the same player again.
            hcMgr.releasePlayer(player);

            // Book player into custody
            bookPlayerIntoCustody(serverLevel, player);

            // Clear escort state
            escortedPlayerUUID = null;
            escortingToPrison = false;
            escortStuckTicks = 0;
        }
    }

    private void bookPlayerIntoCustody(ServerLevel serverLevel, net.minecraft.server.level.ServerPlayer player) {
        CrimeManager crimeManager = CrimeManager.get(serverLevel);
        CrimeManager.PlayerWarrant warrant = crimeManager.getPlayerWarrant(player.getUUID());

        // The station is preferred both for the city-owner lookup and for the case location; the
        // officer's own block is used only when no station is set.
        BlockPos origin = stationPos != null ? stationPos : this.blockPosition();
        java.util.UUID cityOwner = CityJurisdiction.resolveCityOwnerAt(origin);

        // Get-or-create court case. If an open case already exists for the
        // defendant, reuse it so the player sees ONE case.
        CityCourtManager courtManager = CityCourtManager.get(serverLevel);
        CityCourtCase courtCase = null;
        // Takes the first case for this defendant whose status is not CLOSED, in the order
        // getCasesForDefendant returns them. A new case is filed only when none is found.
        for (CityCourtCase existing : courtManager.getCasesForDefendant(player.getUUID())) {
            if (existing.getStatus() != CityCourtCase.CaseStatus.CLOSED) {
                courtCase = existing;
                break;
            }
        }
        if (courtCase == null) {
            // New cases are filed as THEFT with the origin's short coordinate string. The court
            // position falls back to the origin when no court block is loaded within 64 blocks.
            BlockPos courtPos = findCityCourt(serverLevel, origin);
            courtCase = courtManager.fileCaseAgainstPlayer(serverLevel,
                player.getUUID(),
                player.getGameProfile().getName(),
                CityCourtCase.CrimeType.THEFT,
                origin.toShortString(),
                courtPos != null ? courtPos : origin);
            // The warrant reason becomes the crime description only when it contains text. A blank
            // or missing reason leaves the description as filing set it.
            if (warrant != null && warrant.reason() != null && !warrant.reason().isBlank()) {
                courtCase.setCrimeDescription(warrant.reason());
            }
            if (cityOwner != null) {
                courtCase.setCityOwnerUUID(cityOwner);
            }
            // Marks the court data as changed after the edits made directly on the case object.
            courtManager.setDirty();
        }

        // Book the player into custody at the station for this case
        com.fenravan.iv.event.PlayerPrisonHandler.bookIntoStation(player, serverLevel, stationPos,
            courtCase.getCaseId(), 3);

        // Both kinds of warrant are cleared only after booking. A player whose escort ended by
        // death or logout keeps the warrant and can be chased again.
        crimeManager.clearWarrantByUUID(player.getUUID());
        crimeManager.clearArrestWarrant(player.getUUID());

        // The case number shown is the first 8 characters of the case UUID string.
        player.sendSystemMessage(Component.literal(
            "\u00a7e[Polizei] Sie wurden in Gewahrsam genommen. Fall \u00a77#"
                + courtCase.getCaseId().toString().substring(0, 8)));

        // Notify the city owner if online.
        if (cityOwner != null) {
            // The city owner is only messaged when online; nothing is sent otherwise.
            net.minecraft.server.level.ServerPlayer owner = serverLevel.getServer()
                .getPlayerList().getPlayer(cityOwner);
            if (owner != null) {
                owner.sendSystemMessage(Component.literal(
                    "\u00a7e[Wache] \u00a7f" + player.getGameProfile().getName()
                    + "\u00a7e sitzt in Gewahrsam. Entscheide am Revier ueber das weitere Vorgehen."));
            }
        }
    }

    /** Finds the nearest loaded city court within 64 blocks of the origin, or null. */
    private BlockPos findCityCourt(ServerLevel serverLevel, BlockPos origin) {
        com.fenravan.iv.world.level.block.entity.CityCourtBlockEntity court =
            com.fenravan.iv.world.level.block.entity.CityCourtBlockEntity.findNearestLoaded(serverLevel, origin, 64);
        return court != null ? court.getBlockPos().immutable() : null;
    }

    private void checkForCitizensWithWarrants(ServerLevel serverLevel) {
        CrimeManager crimeManager = CrimeManager.get(serverLevel);
        // Candidates are the registered workers within 2 chunks of the officer's chunk. They are
        // then narrowed to a 20-block 3D radius, which is 400 when squared.
        double detectRadius = 20.0;
        double detectRadiusSq = detectRadius * detectRadius;
        List<BaseWorkerEntity> nearbyEntities = WorkerRegistry.getInstance()
            .getWorkersInChunkRadius(serverLevel, new ChunkPos(this.blockPosition()), 2)
            .stream()
            .filter(w -> w.distanceToSqr(this) < detectRadiusSq)
            .toList();

        for (BaseWorkerEntity entity : nearbyEntities) {
            // Workers without a warrant are skipped, and the first wanted worker ends the scan.
            if (!crimeManager.hasArrestWarrant(entity)) {
                continue;
            }

            // Found citizen with warrant - only logged
            if (patrolTicks == 0) {
                IntelligentVillagers.LOGGER.debug("Police {} detected wanted criminal {} nearby", this.getId(), entity.getId());
            }
            break;
        }
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // The menu opens only on the server and only for a real player. The entity id written to
        // the buffer is the same id that createMenu passes to GenericWorkerMenu.
        if (!this.level().isClientSide && player instanceof net.minecraft.server.level.ServerPlayer sp) {
            CompatUtil.openScreen(sp, this, buf -> buf.writeVarInt(this.getId()));
        }
        return InteractionResult.sidedSuccess(this.level().isClientSide);
    }

    @Override
    public net.minecraft.network.chat.Component getDisplayName() {
        // Built from the synced name, so it gives the same text on client and server.
        return net.minecraft.network.chat.Component.literal(this.getOfficerName() + " (Polizist)");
    }

    @Override
    public net.minecraft.world.inventory.AbstractContainerMenu createMenu(
            int id, net.minecraft.world.entity.player.Inventory inv, net.minecraft.world.entity.player.Player p) {
        return new GenericWorkerMenu(id, inv, this.getId());
    }

    /**
     * Only server players are handled; any other living entity passed in is ignored. Taser and
     * handcuffs are only checked for, never removed from the inventory.
     */
    public void arrestEntity(LivingEntity target) {
        if (!(this.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        if (target instanceof net.minecraft.server.level.ServerPlayer player) {
            // Check for Taser
            boolean hasTaser = hasItem(com.fenravan.iv.registry.ModItems.TASER.get());
            boolean hasHandcuffs = hasItem(com.fenravan.iv.registry.ModItems.HANDCUFFS.get());

            // Arresting requires both items. Lacking either one sends the officer to the
            // escalation branch, with no escort.
            if (hasTaser && hasHandcuffs) {
                // Taser deployment sequence
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100, 4));
                player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 2));
                player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 40, 0));

                String taserMsg = com.fenravan.iv.tts.CitizenSpeechSystem.isGerman()
                    ? "Taser eingesetzt! Stehen bleiben!"
                    : "Taser deployed! Stay down!";
                com.fenravan.iv.tts.CitizenSpeechSystem.speakToPlayer(this, this.getOfficerName(), taserMsg, player);

                // Apply handcuffs and escort
                performArrest(player);

                // Call for reinforcements
                callReinforcements(serverLevel, player);
            } else {
                // ESCALATION: resistance or missing gear → call backup, attack
                this.setTarget(player);
                String msg = com.fenravan.iv.tts.CitizenSpeechSystem.isGerman()
                    ? "Widerstand! Verstärkung angefordert!"
                    : "Resistance! Backup requested!";
                com.fenravan.iv.tts.CitizenSpeechSystem.speakToPlayer(this, this.getOfficerName(), msg, player);
                callReinforcements(serverLevel, player);
            }
        }
    }

    /**
     * The search box reaches 50 blocks past this officer's block on every side, making a cube 101
     * blocks wide.
     */
    private void callReinforcements(ServerLevel level, net.minecraft.server.level.ServerPlayer target) {
        // Find other police officers within 50 blocks
        var nearbyOfficers = level.getEntitiesOfClass(PoliceOfficerEntity.class,
                new net.minecraft.world.phys.AABB(blockPosition()).inflate(50));
        for (PoliceOfficerEntity officer : nearbyOfficers) {
            // Only on-duty officers without a suspect are recruited, so backup never replaces
            // another officer's pursuit. Each recruit gets the target UUID and a path to the
            // player.
            if (officer != this && officer.isOnDuty() && officer.targetCriminalUUID == null) {
                officer.targetCriminalUUID = target.getUUID();
                NavigationCommandRouter.moveToEntity(officer, target, 1.0);

                String msg = com.fenravan.iv.tts.CitizenSpeechSystem.isGerman()
                    ? "Verstärkung im Anmarsch!"
                    : "Backup on the way!";
                com.fenravan.iv.tts.CitizenSpeechSystem.speakToPlayer(officer,
                    officer.getOfficerName(), msg, target);
            }
        }
    }

    private boolean hasItem(net.minecraft.world.item.Item item) {
        // Checks every inventory slot in order and returns true on the first stack of the item,
        // whatever its count.
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            if (inventory.getItem(i).is(item)) {
                return true;
            }
        }
        return false;
    }

    private void performArrest(net.minecraft.server.level.ServerPlayer player) {
        // Track arrest and gain experience
        incrementArrestsMade();
        // Four arrests give 100 XP, which getRank turns into rank 2.
        experiencePoints += 25; // MECHANIC: Each arrest grants 25 experience points toward rank promotion

        String msg = com.fenravan.iv.tts.CitizenSpeechSystem.isGerman()
            ? "Sie sind unter Schock! Handschellen werden angelegt!"
            : "You are being tased! Applying handcuffs!";
        com.fenravan.iv.tts.CitizenSpeechSystem.speakToPlayer(this, this.getOfficerName(), msg, player);

        // Heavy tase: blindness + severe slowdown + mining slowdown
        player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 100, 1)); // 5s blindness
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 200, 5)); // 10s deep slowdown
        player.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 200, 10)); // can't mine effectively
        // Lingering handcuff slowdown for the escort walk
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 600, 5)); // 30s residual

        // Start escort: officer walks player to station
        escortedPlayerUUID = player.getUUID();
        escortingToPrison = true;

        player.sendSystemMessage(Component.literal(
            "\u00a7c[Polizei] Sie wurden von " + this.getOfficerName() + " verhaftet! Sie werden zum Gef\u00e4ngnis eskortiert."));
        // Clearing the suspect makes this officer eligible again as backup in other officers'
        // callReinforcements.
        targetCriminalUUID = null;
    }

    public void setTargetCriminal(UUID criminalId) {
        this.targetCriminalUUID = criminalId;
    }

    public UUID getTargetCriminal() {
        return this.targetCriminalUUID;
    }

    public String getOfficerName() {
        return this.entityData.get(DATA_OFFICER_NAME);
    }

    public void setOfficerName(String name) {
        this.entityData.set(DATA_OFFICER_NAME, name);
    }

    public boolean isOnDuty() {
        return this.entityData.get(DATA_ON_DUTY);
    }

    public void setOnDuty(boolean onDuty) {
        this.entityData.set(DATA_ON_DUTY, onDuty);
    }

    public int getArrestsMade() {
        return this.entityData.get(DATA_ARRESTS_MADE);
    }

    public void incrementArrestsMade() {
        // Writes through the synced value, so clients see the new count.
        this.entityData.set(DATA_ARRESTS_MADE, getArrestsMade() + 1);
    }

    public void setStationPos(BlockPos pos) {
        this.stationPos = pos;
        // Keep the worker anchor in sync with the station
        if (pos != null) {
            // A null station leaves the previous anchor in place instead of clearing it.
            this.setAnchor(pos);
        }
    }

    public BlockPos getStationPos() {
        return this.stationPos;
    }

    public UUID getAssignedPoliceCarUUID() {
        return this.assignedPoliceCarUUID;
    }

    public void setAssignedPoliceCarUUID(UUID uuid) {
        this.assignedPoliceCarUUID = uuid;
    }

    public int getExperiencePoints() {
        return experiencePoints;
    }

    /**
     * Get police rank based on experience points.
     *
     * Rank thresholds:
     * - Rank 1 (Rookie): 0 XP - starting rank
     * - Rank 2 (Officer): 100 XP
     * - Rank 3 (Sergeant): 200 XP
     * - Rank 4 (Lieutenant): 300 XP
     * - Rank 5 (Captain): 400 XP
     * - Rank 6 (Chief): 500+ XP
     *
     * @return Rank level, starting at 1
     */
    public int getRank() {
        // This is integer division: 250 XP gives 1 + 2 = 3, Sergeant. There is no cap, so 600 XP
        // gives 7, which getRankName maps to Chief.
        return 1 + (experiencePoints / 100);
    }

    /**
     * Get rank name for display
     */
    public String getRankName() {
        int rank = getRank();
        return switch (rank) {
            case 1 -> "Rookie";
            case 2 -> "Officer";
            case 3 -> "Sergeant";
            case 4 -> "Lieutenant";
            case 5 -> "Captain";
            // Every rank from 6 upward lands here.
            default -> "Chief";
        };
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("OfficerName", getOfficerName());
        tag.putBoolean("OnDuty", isOnDuty());
        tag.putInt("ArrestsMade", getArrestsMade());
        tag.putInt("ExperiencePoints", experiencePoints);
        // The station is stored as three ints, and only when it is set. readAdditionalSaveData
        // keys its presence on StationX alone.
        if (stationPos != null) {
            tag.putInt("StationX", stationPos.getX());
            tag.putInt("StationY", stationPos.getY());
            tag.putInt("StationZ", stationPos.getZ());
        }
        if (targetCriminalUUID != null) {
            tag.putUUID("TargetCriminal", targetCriminalUUID);
        }
        if (assignedPoliceCarUUID != null) {
            tag.putUUID("AssignedPoliceCar", assignedPoliceCarUUID);
        }
        if (escortedPlayerUUID != null) {
            tag.putUUID("EscortedPlayer", escortedPlayerUUID);
        }
        // Unlike the UUID fields, this flag is written unconditionally.
        tag.putBoolean("EscortingToPrison", escortingToPrison);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("OfficerName")) {
            setOfficerName(tag.getString("OfficerName"));
        }
        if (tag.contains("OnDuty")) {
            setOnDuty(tag.getBoolean("OnDuty"));
        }
        if (tag.contains("ArrestsMade")) {
            // Sets the synced counter directly, because the only public mutator adds one.
            this.entityData.set(DATA_ARRESTS_MADE, tag.getInt("ArrestsMade"));
        }
        if (tag.contains("ExperiencePoints")) {
            experiencePoints = tag.getInt("ExperiencePoints");
        }
        if (tag.contains("StationX")) {
            // If StationY or StationZ were missing, they would read as 0, since CompoundTag.getInt
            // returns 0 for absent keys.
            stationPos = new BlockPos(tag.getInt("StationX"), tag.getInt("StationY"), tag.getInt("StationZ"));
            // Keep the worker anchor in sync with the station
            this.setAnchor(stationPos);
        }
        // The suspect UUID is restored here but only checked on the next server tick, by
        // validateTargetAfterLoad.
        if (tag.contains("TargetCriminal")) {
            targetCriminalUUID = tag.getUUID("TargetCriminal");
            // Defer validation to the next server tick
            this.needsTargetValidation = true;
        }
        if (tag.contains("AssignedPoliceCar")) {
            assignedPoliceCarUUID = tag.getUUID("AssignedPoliceCar");
        }
        if (tag.contains("EscortedPlayer")) {
            escortedPlayerUUID = tag.getUUID("EscortedPlayer");
        }
        // getBoolean yields false for an absent key, so a save without this tag loads as not
        // escorting.
        escortingToPrison = tag.getBoolean("EscortingToPrison");
    }

    /**
     * Try to use police car for faster transport to jail.
     * Called periodically when escorting a criminal.
     */
    private void tryUsePoliceCarForTransport() {
        if (!(this.level() instanceof ServerLevel serverLevel)) return;
        // Without an assigned car, walking is the only way the prisoner is moved.
        if (assignedPoliceCarUUID == null) return;

        net.minecraft.world.entity.Entity carEntity = serverLevel.getEntity(assignedPoliceCarUUID);
        // ServerLevel.getEntity only finds a car loaded in this level. Otherwise nothing happens
        // until the next 60-tick call.
        if (!(carEntity instanceof PoliceCarEntity car) || car.isRemoved()) return;

        // Check if car is close enough (within 64 blocks)
        double distToCar = this.distanceToSqr(car);
        // 64 * 64 is 4096, so a car farther than 64 blocks is ignored and the officer keeps
        // walking.
        if (distToCar > 64 * 64) return; // Too far away

        // If close enough, mount the car
        if (distToCar <= 4.0) { // Within 2 blocks
            // Mounting forces the ride. The car's target is then set again on every 60-tick call
            // while the officer stays close, even when already riding.
            if (!this.isPassenger()) {
                this.startRiding(car, true);
            }

            // Set destination to station
            if (this.stationPos != null) {
                car.setTargetPos(this.stationPos);
            }

            // Pull criminal toward car so they stay nearby during transport.
            net.minecraft.server.level.ServerPlayer player = serverLevel.getServer()
                    .getPlayerList().getPlayer(escortedPlayerUUID);
            // This pull only happens on the 60-tick calls, so it is a periodic nudge rather than a
            // steady force. At 10 blocks it adds 0.2, and it caps at 0.3 from 15 blocks on.
            // Players under 3 blocks or 50 or more blocks from the car are left alone.
            if (player != null && player.isAlive()) {
                double dx = car.getX() - player.getX();
                double dz = car.getZ() - player.getZ();
                double dist = Math.sqrt(dx * dx + dz * dz);
                if (dist > 3.0 && dist < 50.0) {
                    double pull = Math.min(0.3, dist * 0.02);
                    player.setDeltaMovement(player.getDeltaMovement().add(
                            dx / dist * pull, 0, dz / dist * pull));
                }
            }
        } else {
            // Move toward car
            if (this.getNavigation().isDone()) {
                NavigationCommandRouter.moveToEntity(this, car, 1.2);
            }
        }
    }

    /**
     * Flag to indicate target validation is needed after data loading.
     */
    private boolean needsTargetValidation = false;

    /**
     * Validate restored targetCriminalUUID after entity has been added to the world.
     * Called from tick(); only acts once after a load (server-side only).
     */
    private void validateTargetAfterLoad() {
        // The flag is cleared before any other check, so validation runs at most once per load.
        if (!needsTargetValidation) return;
        needsTargetValidation = false;

        if (targetCriminalUUID == null) return;
        if (!(this.level() instanceof ServerLevel serverLevel)) return;

        // A player is an entity too, so a suspect who is online in this level survives; one who is
        // offline or in another level is dropped.
        Entity targetEntity = serverLevel.getEntity(targetCriminalUUID);
        // Only clear if target doesn't exist or is dead.
        if (targetEntity == null || !targetEntity.isAlive()) {
            IntelligentVillagers.LOGGER.info("PoliceOfficer {} target cancelled: criminal {} no longer exists",
                this.getId(), targetCriminalUUID);
            targetCriminalUUID = null;
        }
    }

    /**
     * Chases players wanted either by CrimeManager or by an active CourtCase warrant, starting
     * within 50 blocks, following up to 60 and arresting at under 2. The cached ServerPlayer lives
     * only in this goal, while its UUID is shared with the officer.
     */
    private class ChaseArrestWarrantGoal extends Goal {
        private net.minecraft.server.level.ServerPlayer targetPlayer = null;
        /**
         * Starts at 0, so the first canUse call decrements it to -1 and runs a full check at once.
         */
        private int checkCooldown = 0;

        private ChaseArrestWarrantGoal() {
            this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            if (!isOnDuty()) return false;
            if (PoliceOfficerEntity.this.isSleeping()) return false; // No police work while sleeping
            if (escortingToPrison) return false; // Busy escorting an arrested player to the station
            if (shouldYieldForNeeds()) return false;
            if (!(PoliceOfficerEntity.this.level() instanceof ServerLevel serverLevel)) return false;

            // Check for arrest warrants nearby - but not too frequently
            checkCooldown--;
            // Between full checks, canUse just reports whether a player is cached from the last
            // check, without testing distance or warrants again.
            if (checkCooldown > 0) return targetPlayer != null;
            checkCooldown = 40; // Check every 2 seconds instead of every tick

            // First check existing targetCriminalUUID
            if (targetCriminalUUID != null) {
                targetPlayer = serverLevel.getServer().getPlayerList().getPlayer(targetCriminalUUID);
                if (targetPlayer != null && targetPlayer.distanceToSqr(PoliceOfficerEntity.this) < 2500) { // 50 block radius
                    return true;
                }
            }

            // Check for arrest warrants in CrimeManager
            CrimeManager crimeManager = CrimeManager.get(serverLevel);
            // Only players in the officer's own level are scanned here.
            for (net.minecraft.server.level.ServerPlayer sp : serverLevel.getPlayers(p -> true)) {
                if (crimeManager.hasArrestWarrantByUUID(sp.getUUID())) {
                    if (sp.distanceToSqr(PoliceOfficerEntity.this) < 2500) { // 50 block radius
                        targetPlayer = sp;
                        targetCriminalUUID = sp.getUUID();
                        return true;
                    }
                }
            }

            // Check for arrest warrants in active court cases
            CourtManager courtManager = CourtManager.get(serverLevel);
            for (CourtCase courtCase : courtManager.getActiveCases()) {
                if (courtCase.hasArrestWarrant() && courtCase.getArrestWarrantTarget() != null) {
                    // Court warrant targets are looked up server-wide and then filtered by
                    // distance.
                    net.minecraft.server.level.ServerPlayer wanted = serverLevel.getServer()
                        .getPlayerList().getPlayer(courtCase.getArrestWarrantTarget());
                    if (wanted != null && wanted.distanceToSqr(PoliceOfficerEntity.this) < 2500) {
                        targetPlayer = wanted;
                        targetCriminalUUID = wanted.getUUID();
                        return true;
                    }
                }
            }

            return false;
        }

        @Override
        public void start() {
            if (targetPlayer != null) {
                NavigationCommandRouter.moveToEntity(PoliceOfficerEntity.this, targetPlayer, 1.0);
                // The shout is spoken once when the chase starts, not on each re-path.
                String pursuitMsg = com.fenravan.iv.tts.CitizenSpeechSystem.isGerman()
                    ? "Stehenbleiben! Polizei!"
                    : "Stop! Police!";
                com.fenravan.iv.tts.CitizenSpeechSystem.speakToPlayer(PoliceOfficerEntity.this,
                    getOfficerName(), pursuitMsg, targetPlayer);
            }
        }

        @Override
        public boolean canContinueToUse() {
            if (PoliceOfficerEntity.this.isSleeping()) return false; // Stop while sleeping
            // The 60-block limit (3600 squared) is wider than the 50-block start range, so a
            // player slipping just past 50 blocks is still followed.
            return targetPlayer != null && targetPlayer.isAlive() &&
                   targetPlayer.distanceToSqr(PoliceOfficerEntity.this) <= 3600; // 60 block max chase
        }

        @Override
        public void tick() {
            if (targetPlayer == null) return;

            double distSq = targetPlayer.distanceToSqr(PoliceOfficerEntity.this);

            // Update navigation periodically
            if (PoliceOfficerEntity.this.level().getGameTime() % 10 == 0) {
                NavigationCommandRouter.moveToEntity(PoliceOfficerEntity.this, targetPlayer, 1.0);
            }

            // Arrest when close
            if (distSq < 4) {
                arrestEntity(targetPlayer);
                targetPlayer = null; // Reset after arrest
            }
        }

        @Override
        public void stop() {
            // Clears the route through the router and also stops vanilla navigation directly.
            NavigationCommandRouter.stop(PoliceOfficerEntity.this);
            targetPlayer = null;
            PoliceOfficerEntity.this.getNavigation().stop();
        }
    }

    /**
     * Wanders to random points around the station while the officer is on duty. It ranks below
     * every other police goal registered here.
     */
    private class PatrolGoal extends Goal {
        private BlockPos targetPos = null;
        private int patrolRadius = 20;

        private PatrolGoal() {
            this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            if (!isOnDuty()) return false;
            if (PoliceOfficerEntity.this.isSleeping()) return false; // No patrolling while sleeping
            if (shouldStopWorking()) return false;
            if (shouldYieldForNeeds()) return false;
            if (stationPos == null) return false;
            // Checked each time the selector polls canUse, so it starts on average once per 50
            // polls.
            return PoliceOfficerEntity.this.level().getRandom().nextFloat() < 0.02f; // 2% chance
        }

        @Override
        public void start() {
            // Random patrol point near station
            int dx = PoliceOfficerEntity.this.level().getRandom().nextInt(patrolRadius * 2) - patrolRadius;
            int dz = PoliceOfficerEntity.this.level().getRandom().nextInt(patrolRadius * 2) - patrolRadius;
            targetPos = stationPos.offset(dx, 0, dz);
            NavigationCommandRouter.moveToExact(PoliceOfficerEntity.this, targetPos, 0.6);
        }

        @Override
        public boolean canContinueToUse() {
            if (PoliceOfficerEntity.this.isSleeping()) return false; // Stop patrolling while sleeping
            if (shouldStopWorking()) return false;
            if (shouldYieldForNeeds()) return false;
            // The patrol ends as soon as navigation reports done, whether the point was reached or
            // no path was found.
            return !getNavigation().isDone();
        }

        @Override
        public void stop() {
            // targetPos is cleared so the next start picks a fresh point.
            NavigationCommandRouter.stop(PoliceOfficerEntity.this);
            targetPos = null;
        }
    }
}
